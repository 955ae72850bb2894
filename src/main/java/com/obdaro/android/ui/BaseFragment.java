/*
 * Base for the app's fragments. It requires the host activity to implement DoAppActivityInterface
 * and reaches the application, its AppState, the event bus and fragment navigation through that
 * activity. Most helpers return null or do nothing when no activity is attached. RunnableFragment
 * lets work posted to the UI thread use the activity that posted it.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.util.Log;

public abstract class BaseFragment extends Fragment implements DoAppFragmentInterface {

	protected static final int TWO_SECONDS = 2000;

	protected static final int THREE_SECONDS = 3000;

	private static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * Runnable that carries an activity; runOnUiThread sets it before posting, and the getString
	 * helpers need it set.
	 */
	public abstract static class RunnableFragment implements Runnable {
		private Activity activity;

		public Activity getActivity() {
			return activity;
		}

		public String getString(int stringId) {
			return activity.getString(stringId);
		}

		public String getString(int stringId, Object... args) {
			return activity.getString(stringId, args);
		}

		/**
		 * Returns the {@link AppState} object associated with the attached activity,
		 * if it is an instance of {@link BaseActivity}, otherwise null
		 */
		public AppState getState() {
			AppState state = null;

			if (activity instanceof BaseActivity) {
				state = ((BaseActivity) activity).getState();
			}
			return state;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Throws an Error unless the activity implements DoAppActivityInterface; a null activity
		// also fails this check.
		if (getActivity() == null) Log.e(TAG, "ACTIVITY IS NULL ON CREATE VIEW!");
		if (!(getActivity() instanceof DoAppActivityInterface)) {
			throw new UnsupportedClassVersionError("BaseFragment requires DoAppApplication to be the application container");
		}
		getActivity().setTheme(R.style.Theme_LollipopTheme_Light);
		// The fragment instance is kept across configuration changes, so fields like cached
		// results survive rotation.
		setRetainInstance(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean isModal() {
		return false;
	}

	/**
	 * Returns false and drops the runnable when no activity is attached; otherwise it binds that
	 * activity to the runnable and queues it.
	 */
	protected boolean runOnUiThread(final RunnableFragment runnable) {
		boolean ret = false;

		Activity mActivity = getActivity();
		if (mActivity != null) {
			ret = true;
			runnable.setActivity(mActivity);
			mActivity.runOnUiThread(runnable);
		}

		return ret;
	}

	protected void setActionBarInfo(int resId) {
		postToBus(ActionBarInfoChangeEvent.create(resId));
	}

	protected void setActionBarInfo(String title, String subTitle) {
		postToBus(ActionBarInfoChangeEvent.create(title, subTitle));
	}

	/**
	 * Needs an attached activity, since the bus is reached through getApp, whereas unregister just
	 * skips when detached.
	 */
	public void register(BaseFragment fragment) {
		getApp().getBus().register(fragment);
	}

	public void unregister(BaseFragment fragment) {
		if (getActivity() != null) {
			getApp().getBus().unregister(fragment);
		}
	}

	/**
	 * Posts a fragment onto the activity view stack.
	 *
	 * @param fragment      Fragment to post to the stack
	 * @param addToBackStack Whether this fragment gets added to the navigation back stack
	 */
	public void setFragment(final Fragment fragment, boolean addToBackStack) {
		// Every fragment is shown with the same fade-in and slide-out-bottom animations.
		getDoAppActivity().setFragment(
				fragment,
				R.anim.abc_fade_in, R.anim.abc_slide_out_bottom,
				addToBackStack);
	}

	@Override
	public final void postToBus(Object object) {
		DoAppActivityInterface activity = getDoAppActivity();
		if (activity != null) {
			activity.postToBus(object);
		}
	}

	@Override
	public DoAppActivityInterface getDoAppActivity() {
		return (DoAppActivityInterface) getActivity();
	}

	@Override
	public DoAppApplication getApp() {
		// Null when detached, and getState then returns null too.
		DoAppActivityInterface activity = (DoAppActivityInterface)getActivity();
		return activity!=null ? activity.getApp():null;
	}

	@Override
	public AppState getState() {
		return getApp() == null ? null : getApp().getState();
	}

	/**
	 * Hides the soft keyboard if it is showing
	 */
	@Override
	public void hideSoftKeyboard(){
		hideSoftKeyboard(getView());
	}

	/**
	 * Does nothing for a null view, for example before the fragment's view exists.
	 */
	public void hideSoftKeyboard(View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view){
		// A null view falls back to the fragment's root view; if that is also null, nothing
		// happens.
		if (view == null) view = getView();
		if(view!=null) {
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(view,0);
		}

	}
}
