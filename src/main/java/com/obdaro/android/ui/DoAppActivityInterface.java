/*
 * Lists what a host activity offers its fragments: loading indicators, putting a fragment into a
 * container view, posting to a bus, toasts and alerts from resource ids or strings, and access to
 * the application and support action bar.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.obdaro.android.DoAppApplication;

public interface DoAppActivityInterface {
    void setLoading(int loadFlags, int delayInMilli);

    void setLoading(int delayInMilli);

    void setLoading(boolean isLoad);

    void setDefaultContent();

    void setFragment(Fragment fragment, int containerViewId, int enterAnimId, boolean tagFragment);

    void postToBus(Object object);

    void toast(final int content, final int toastType);

    void toast(final int content);

    void alert(final int msg, final int title);

    void alert(final int content);

    /**
     * Only the string form of alert hands back the dialog, so callers can keep a reference to it.
     */
    AlertDialog alert(final String msg, final String title);

    void toast(final String msg, final int toastType);

    void toast(final String msg);

    DoAppApplication getApp();

    ActionBar getSupportActionBar();
}
