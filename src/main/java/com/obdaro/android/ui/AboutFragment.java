/*
 * Shows the about page through the static-file loading of its parent class, adds a menu whose
 * terms item opens the terms screen, and posts an analytics event each time the screen resumes.
 * The page path comes from app state, and the loaded HTML has its first "%s" replaced by the
 * version name and build code before display.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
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

public class AboutFragment extends StaticFileFragment {

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        // The menu flag is set here, before the parent builds the view, so that
        // onCreateOptionsMenu is called and the terms item appears.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
        postToBus(new GoogleAnalyticEvent("About Screen"));
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case R.id.aboutTermsButton:
                setFragment(new TermsFragment(), true);
                success = true;
                break;
            // Any item other than the terms button goes to the parent handler, which decides
            // whether it was consumed.
            default: success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override public void onCreateOptionsMenu(Menu menu,
                                              MenuInflater inflater) {
        inflater.inflate(R.menu.about, menu);
    }

    @Override public ActionBarInfoChangeEvent getActionBarInfo(
        DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create(R.string.menu_item_about);
    }

    @Override
    protected String getStaticFilePath() {
        return getState().getAboutPagePath();
    }

    @Override
    protected String getStaticFileBackupAssetName() {
        return "about.html";
    }

    @Override
    protected String manipulateContent(final String iContent) {
        final String versionName = Utils.getAppVersion();
        final int versionCode = Utils.getAppVersionCode();
        // replaceFirst reads "%s" as a regex, but it holds no special characters, so only the
        // first literal "%s" is replaced; for example, "Version %s" with name 2.1 and code 40
        // becomes "Version 2.1<br>(build 40)", and content without "%s" comes back unchanged.
        return iContent.replaceFirst("%s", versionName + "<br>(build "
                + versionCode + ")");
    }
}
