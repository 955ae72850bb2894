package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows a PreferenceScreen, inflated from an XML resource, in a ListView.
 * The PreferenceManager calls it needs are not public in the SDK, so they go through reflection.
 * The hosting activity, if it is an OnPreferenceAttachedListener, hears of each screen set.
 */
public class PreferenceListFragment extends Fragment {

    private static final String TAG = PreferenceListFragment.class.getSimpleName();

    /**
     * Request codes from here up are left to the preferences.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }

    private PreferenceManager mPreferenceManager;
    private ListView mListView;
    private int mXmlId;

    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            Log.e(TAG, "PreferenceManager." + name + " failed", e);
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            ctor.setAccessible(true);
            mPreferenceManager = ctor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Could not create the PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setId(android.R.id.list);
        bindPreferences();
        return mListView;
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callManager("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the XML into the current screen (a new one if there is none yet) and shows it.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        mXmlId = preferencesResId;
        PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        Boolean changed = (Boolean) callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        if (Boolean.TRUE.equals(changed) && screen != null) {
            bindPreferences();
            if (getActivity() instanceof OnPreferenceAttachedListener) {
                ((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(screen, mXmlId);
            }
        }
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mListView != null) {
            screen.bind(mListView);
        }
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
    }

    public ListView getListView() {
        return mListView;
    }

    // The app services, as BaseFragment and BaseActivity give them.

    public DoAppApplication getApp() {
        DoAppActivityInterface activity = (DoAppActivityInterface) getActivity();
        return activity != null ? activity.getApp() : null;
    }

    public void postToBus(Object object) {
        DoAppActivityInterface activity = (DoAppActivityInterface) getActivity();
        if (activity != null) {
            activity.postToBus(object);
        }
    }

    public void postToBusForUi(Object object) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.postToBusForUi(object);
        }
    }

    public void register(PreferenceListFragment fragment) {
        getApp().getBus().register(fragment);
    }

    public void unregister(PreferenceListFragment fragment) {
        // Skipped when detached, because getApp would return null.
        if (getActivity() != null) {
            getApp().getBus().unregister(fragment);
        }
    }
}
