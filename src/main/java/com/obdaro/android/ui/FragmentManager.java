/*
 * Static factories for the search screen and chat fragments, each creating a new instance and
 * attaching its argument bundle. The map, list and gallery Pair overloads convert their pairs with
 * Utils.createArguments and pass the Bundle to the matching Bundle overload, while the dummy
 * fragment's Pair overload sets the converted Bundle directly.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.util.Pair;

import com.obdaro.android.AppState;
import com.obdaro.android.util.Utils;

public class FragmentManager {

    public static final SearchMapFragment getMapFragment(Pair<String, ?>... arguments)
    {
        return getMapFragment(Utils.createArguments(arguments));
    }


    public static SearchListFragment getListFragment(Pair<String, ?>... arguments)
    {
        return getListFragment(Utils.createArguments(arguments));
    }

    public static SearchGalleryFragment getGalleryFragment(Pair<String, ?>... arguments)
    {
        return getGalleryFragment(Utils.createArguments(arguments));
    }

    public static final SearchMapFragment getMapFragment(Bundle arguments)
    {
        SearchMapFragment frag = new SearchMapFragment();
        frag.setArguments(arguments);
        return frag;
    }

    public static SearchListFragment getListFragment(Bundle arguments)
    {
        SearchListFragment frag = new SearchListFragment();
        frag.setArguments(arguments);
        return frag;
    }

    public static SearchGalleryFragment getGalleryFragment(Bundle arguments)
    {
        SearchGalleryFragment frag = new SearchGalleryFragment();
        frag.setArguments(arguments);
        return frag;
    }

    public static SearchDummyFragment getSearchDummyFragment(Pair<String, ?>... arguments) {
        SearchDummyFragment frag = new SearchDummyFragment();
        frag.setArguments(Utils.createArguments(arguments));
        return frag;
    }

    public static SearchDummyFragment getSearchDummyFragment(Bundle arguments) {
        SearchDummyFragment frag = new SearchDummyFragment();
        frag.setArguments(arguments);
        return frag;
    }

    /**
     * The listing id to share is added only when it has non-whitespace text, so null, "" and "  "
     * all leave that key absent; the communication service URL from the ext list is set in every
     * case.
     */
    public static final ChatFragment getChatFragment(AppState appState, String encodedMlsId) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle b = new Bundle();
        if(encodedMlsId != null && encodedMlsId.trim().length() > 0)
        {
            b.putString(ChatFragment.EXTRA_MLS_ID_TO_SHARE, encodedMlsId);
        }
        b.putString(ChatFragment.EXTRA_URL, appState.getExtList().getCommunicationWebServiceUrl());
        chatFragment.setArguments(b);
        return chatFragment;
    }

    /**
     * Same as the two-argument form with no listing to share.
     */
    public static ChatFragment getChatFragment(AppState appState) {
        return getChatFragment(appState, null);
    }
}
