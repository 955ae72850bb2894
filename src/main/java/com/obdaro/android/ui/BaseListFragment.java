/*
 * Base list screen that ties a support ListFragment to its hosting activity, which must implement
 * DoAppActivityInterface, since the app, its state and the event bus are all reached by casting
 * getActivity(). Error dialogs, action bar title changes and fragment swaps are routed through
 * that activity, and bus posts are dropped while the fragment is detached.
 * setOnScrollChangeListener tracks the list's scroll offset and, on a downward scroll with the
 * last item visible or an upward scroll with the first item visible, reports that listing and its
 * server index to a caller-supplied listener. The instance is retained across activity
 * re-creation.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.util.Log;

public abstract class BaseListFragment extends ListFragment implements DoAppFragmentInterface {

    private static final String TAG = BaseListFragment.class.getSimpleName();

    /**
     * Resolves the string resource through the activity, so this must only be called while the
     * fragment is attached.
     */
    protected String showErrorDialog(int errorMessage) {
        return showErrorDialog(getActivity().getString(errorMessage), null);
    }

    protected String showErrorDialog(String errorMessage) {
        return showErrorDialog(errorMessage, null);
    }

    /**
     * Gives the runnable the activity before posting it, so it can use that activity on the UI
     * thread; when detached nothing runs and false is returned.
     */
    protected boolean runOnUiThread(BaseFragment.RunnableFragment runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            runnable.setActivity(activity);
            activity.runOnUiThread(runnable);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (getActivity() == null) {
            Log.e(TAG, "ACTIVITY IS NULL ON CREATE VIEW!");
        }

        // A null activity also fails this instanceof check, so the logged null case above ends in
        // this error as well.
        if (!(getActivity() instanceof DoAppActivityInterface)) {
            throw new UnsupportedClassVersionError("BaseFragment requires DoAppApplication to be the application container");
        }
        getActivity().setTheme(R.style.Theme_LollipopTheme_Light);
        // Keeps this fragment instance when the activity is re-created, so its fields survive
        // configuration changes such as rotation.
        setRetainInstance(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Shows a non-cancelable dialog whose OK button dismisses it and then runs onClose if one was
     * given; a null message shows nothing. The message is returned unchanged either way, so a
     * caller can show it and keep it in one expression.
     */
    protected String showErrorDialog(String errorMessage, final Runnable onClose) {
        if (errorMessage != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.generic_error_title))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (onClose != null) {
                                onClose.run();
                            }
                        }
                    }).show();
        }
        return errorMessage;
    }

    public void register(BaseListFragment fragment) {
        getApp().getBus().register(fragment);
    }

    /**
     * Unlike register, this skips the bus call when the fragment has no activity.
     */
    public void unregister(BaseListFragment fragment) {
        if (getActivity() != null) {
            getApp().getBus().unregister(fragment);
        }
    }

    /**
     * Delegates the transaction to the host activity with a fade-in enter animation and a
     * slide-out-bottom exit animation.
     */
    public void setFragment(final Fragment fragment, boolean addToBackStack) {
        getDoAppActivity().setFragment(fragment,
                R.anim.abc_fade_in, R.anim.abc_slide_out_bottom, addToBackStack);
    }

    /**
     * Final so subclasses cannot bypass the detached check; with no activity the event is silently
     * dropped.
     */
    @Override
    public final void postToBus(final Object object) {
        DoAppActivityInterface activity = getDoAppActivity();
        if (activity != null) {
            activity.postToBus(object);
        }
    }

    protected void setActionBarInfo(int title) {
        postToBus(ActionBarInfoChangeEvent.create(title));
    }

    protected void setActionBarInfo(String title, String subTitle) {
        postToBus(ActionBarInfoChangeEvent.create(title, subTitle));
    }

    @Override
    public DoAppActivityInterface getDoAppActivity() {
        return (DoAppActivityInterface) getActivity();
    }

    @Override
    public DoAppApplication getApp() {
        return ((DoAppActivityInterface) getActivity()).getApp();
    }

    @Override
    public AppState getState() {
        return getApp().getState();
    }

    @Override
    public void hideSoftKeyboard() {
        // Without a view there is no window token to hide the keyboard from, so nothing is done.
        final View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }


    /**
     * Expects v to contain a ListView with id android.R.id.list. The anonymous listener keeps the
     * previous offset between callbacks to tell which way the list moved.
     */
    public void setOnScrollChangeListener(View v, final OnScrollChangeListener listener) {
        ListView l = (ListView) v.findViewById(android.R.id.list);
        l.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean scrollDirectionDown = false;
            private int lastYOffset = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //Do Nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int newYOffset;
                View c = view.getChildAt(0);
                // An empty list has no first child and counts as offset 0.
                if (c == null) {
                    newYOffset = 0;
                } else {
                    // Approximates the absolute scroll position by counting each item above as one
                    // list height, plus how far the first child has scrolled off. For example,
                    // first visible item 2 with top -30 in an 800 px list gives 30 + 1600 = 1630.
                    newYOffset = -c.getTop() + (view.getHeight() * firstVisibleItem);
                }

                // Equal offsets match neither branch, so no callback fires without movement.
                if (newYOffset > lastYOffset) {
                    this.scrollDirectionDown = true;
                    // True only when the last adapter item is on screen.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        try {
                            // Adapter items are cast to Listing; an out-of-range index is caught
                            // and ignored, and then no callback fires.
                            Listing l = (Listing) getListAdapter().getItem(totalItemCount - 1);
                            int i = BaseListFragment.this.getState().getListingsManager().getServerIndex(l);
                            // Pixel top of the last visible child, or 0 when there is none.
                            View lastView = view.getChildAt(visibleItemCount - 1);
                            int top = 0;
                            if (lastView != null) {
                                top = lastView.getTop();
                            }
                            listener.onBottomOfListReached(i, l, top);
                        } catch (IndexOutOfBoundsException ioob) {
                        }
                    }
                } else if (lastYOffset > newYOffset) {
                    this.scrollDirectionDown = false;
                    // Fires only when the first adapter item is visible; the reported pixel
                    // position is always 0.
                    if (firstVisibleItem == 0) {
                        try {
                            Listing l = (Listing) getListAdapter().getItem(firstVisibleItem);
                            int i = BaseListFragment.this.getState().getListingsManager().getServerIndex(l);
                            listener.onTopOfListReached(i, l, 0);
                        } catch (IndexOutOfBoundsException ioob) {
                        }
                    }
                }
                // Saved after both branches so the next callback compares against this frame.
                lastYOffset = newYOffset;
            }
        });
    }

    /**
     * Both callbacks get the index from getServerIndex, the listing at that edge and a pixel
     * position.
     */
    public interface OnScrollChangeListener {
        void onTopOfListReached(int indexInResults, Listing listingAtTopOfScreen, int topOfListingPositionInPixels);

        void onBottomOfListReached(int indexInResults, Listing listingAtBottomOfScreen, int topOfListingPositionInPixels);
    }

}
