/*
 * Shows the end-user license as a modal static-file page, using the path from app state and naming
 * eula.html as the backup asset. The content is shown without changes. The options menu adds an
 * agree item. Tapping it stores the acceptance time in the session manager on a background thread.
 * Back on the main thread, it then asks the hosting activity to rebuild its default content.
 */
package com.obdaro.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.util.Utils;

public class EulaFragment extends StaticFileFragment {

    @Override
    protected String getStaticFilePath() {
        return getState().getEulaPagePath();
    }

    @Override
    protected String manipulateContent(final String iContent) {
        // Returns the license content as is, with no rewriting.
        return iContent;
    }

    @Override
    protected String getStaticFileBackupAssetName() {
        return "eula.html";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is not called and the agree item never
        // appears.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        postToBus(new GoogleAnalyticEvent("EULA License Screen"));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.eula_agree_button:
                Utils.execute(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        // Stores wall-clock milliseconds, off the main thread.
                        getState().getSessionManager().setEulaAcceptedDate(System.currentTimeMillis());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void aVoid) {
                        // The fragment may be detached by the time the task ends, so getActivity()
                        // can be null; only a BaseActivity host is asked to refresh.
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof BaseActivity) {
                            ((BaseActivity) activity).setDefaultContent();
                        }
                    }
                }, new Void[0]);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.eula, menu);
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(final DoAppActivityInterface activity, final boolean initialRequest) {
        return ActionBarInfoChangeEvent.create(R.string.eula_title);
    }

    @Override
    public boolean isModal() {
        return true;
    }

}
