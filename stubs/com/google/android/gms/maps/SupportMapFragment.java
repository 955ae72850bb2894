// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment). The one
// maps library served here (17.0.0) builds this fragment on androidx and has no getMap(); the code
// uses it as a support-library Fragment and calls getMap(), and the real renderer needs the Google
// Play services app. This fragment's view is the stand-in map (see GoogleMap).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.getView();
    }

    /** A map whose view is gone calls back no pending camera animation. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.dropPendingCallback();
        }
    }

    /** The map of the view onCreateView made last; null before that. */
    public GoogleMap getMap() {
        return map;
    }
}
