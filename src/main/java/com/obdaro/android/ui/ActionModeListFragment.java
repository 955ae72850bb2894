/*
 * Adds long-press multi-select to a list fragment. A long click starts a support action mode whose
 * callback inflates the constructor's menu resource and stores the mode. While the mode is active,
 * plain clicks toggle entries in two parallel sets, one of positions and one of row views, mark or
 * unmark the view and update the title count, and menu items are passed with both sets to the
 * subclass. Ending the mode, by the user, by a second long click, or from onStop or onDetach,
 * clears every mark and both sets. Outside the mode, clicks go to the subclass's onItemClick.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdaro.android.R;
import com.obdaro.android.util.compat.CompatUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles multi-select ActionMode (i.e., Long-click to select and menu options
 * to perform operations on those selections). To use, override
 * onItemClickActionMode to determine how list items will respond during
 * ActionMode selection. Override onActionItemClicked to perform actions when
 * one of the menuResource items is clicked.
 */
public abstract class ActionModeListFragment extends BaseListFragment {

    private static final String                TAG              =
                                                                    ActionModeListFragment.class.getSimpleName();
    /**
     * Menu inflated into each new action mode. It is fixed per subclass through the constructor.
     */
    private final int                          menuResource;
    /**
     * The mode is non-null only between onCreateActionMode and onDestroyActionMode, and
     * isActionMode reads that as the flag for whether selection is active.
     */
    private ActionMode                         actionMode       = null;
    /**
     * Positions are kept beside their views so the subclass gets both, and membership here decides
     * whether a click adds or removes an item.
     */
    private Set<Integer>                       selectedIndices  =
                                                                    new HashSet<Integer>();
    /**
     * These views are the ones un-marked when the mode ends, so any view marked must also be added
     * here or it would stay highlighted.
     */
    private Set<View>                          selectedViews    =
                                                                    new HashSet<View>();

    /**
     * @param iMenuResource
     *            Menu resource inflated into the action mode when it starts.
     */
    public ActionModeListFragment(final int iMenuResource)
    {
        menuResource = iMenuResource;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final ActionMode.Callback longClickCallback = new ActionMode.Callback()
        {

            @Override
            public boolean onCreateActionMode(final ActionMode mode,
                                              final Menu menu)
            {
                // addToActionModeSelection calls setTitle right after startSupportActionMode, so
                // the mode must be stored here before that first selection is added.
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(menuResource, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode)
            {
                actionMode = null;
                // We still need to go through and de-activate items
                if (CompatUtils.isAtLeast(11)) {
                    for (View view : selectedViews) {
                        view.setActivated(false);
                    }
                } else {
                    // Use older api.
                    for (View view : selectedViews) {
                        view.setSelected(false);
                    }
                }
                // Both sets are emptied after the views are un-marked, so the next mode starts
                // with no selection and no stale highlights.
                selectedIndices.clear();
                selectedViews.clear();
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode,
                                               final Menu menu)
            {
                // Returning true with no change keeps the inflated menu as is each time the mode
                // is refreshed.
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode,
                                               final MenuItem item)
            {
                // The callback passes the live sets, so the subclass sees the selection as it is
                // at the moment of the click.
                return ActionModeListFragment.this
                    .onActionItemClicked(item, selectedIndices, selectedViews);
            }
        };
        // Multiple choice mode lets the list track several checked rows at once alongside this
        // fragment's own sets.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent,
                                           final View view,
                                           final int position,
                                           final long id)
            {
                // A second long press ends the mode instead of toggling the pressed row, so it
                // works as an exit gesture.
                if (isActionMode()) {
                    finishActionMode();
                } else {
                    ActionBarActivity activity = (ActionBarActivity) getActivity();
                    activity.startSupportActionMode(longClickCallback);
                    // The pressed row becomes the first selection, giving a title count of 1
                    // straight away.
                    addToActionModeSelection(position, view);
                }
                // Returning true consumes the long press, so the list does not also deliver an
                // ordinary click for the same touch.
                return true;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int position,
                                    final long id)
            {
                if (isActionMode()) {
                    // The int position is boxed to Integer for the lookup, so membership is by
                    // value. A second click on a selected row removes it.
                    if (selectedIndices.contains(position)) {
                        removeFromActionModeSelection(position, view);
                    } else {
                        addToActionModeSelection(position, view);
                    }
                    // The subclass hook runs after the selection has been updated, so it sees the
                    // new state.
                    onItemClickActionMode(parent, view, position, id);
                } else {
                    // Clicks outside the mode are sent straight to the subclass, since
                    // onListItemClick is sealed.
                    ActionModeListFragment.this.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // finishActionMode does nothing when no mode is active, so calling it from both onStop and
        // onDetach is harmless.
        finishActionMode();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Ending the mode when the fragment stops makes onDestroyActionMode clear the marks and
        // sets before the list is shown again.
        finishActionMode();
    }

    private void addToActionModeSelection(final int iPosition,
                                          final View iView)
    {
        selectedIndices.add(iPosition);
        selectedViews.add(iView);
        // The title is rebuilt from the set size on every change, for example to the
        // actionmode_selection text formatted with 3 after a third row is added.
        actionMode.setTitle(
            getString(R.string.actionmode_selection, selectedIndices.size()));
        if (CompatUtils.isAtLeast(11)) {
            iView.setActivated(true);
        } else {
            iView.setSelected(true);
        }
    }

    private void removeFromActionModeSelection(final int iPosition,
                                               final View iView)
    {
        // Set has only remove(Object), so the int is boxed and the matching position value is
        // removed, not the element at that index.
        selectedIndices.remove(iPosition);
        selectedViews.remove(iView);
        actionMode.setTitle(
            getString(R.string.actionmode_selection, selectedIndices.size()));
        if (CompatUtils.isAtLeast(11)) {
            iView.setActivated(false);
        } else {
            iView.setSelected(false);
        }
    }

    protected abstract void onItemClick(AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id);

    protected abstract void onItemClickActionMode(AdapterView<?> parent,
                                                  View view,
                                                  int position,
                                                  long id);

    /**
     * Receives both selection sets read-only as Iterables. The boolean result is returned from the
     * action mode callback to say whether the item was handled.
     */
    protected abstract boolean onActionItemClicked(MenuItem menuItem,
                                                   Iterable<Integer> iSelectedIndices,
                                                   final Iterable<View> iSelectedViews);

    public boolean isActionMode()
    {
        return actionMode != null;
    }

    public void finishActionMode()
    {
        if (isActionMode()) {
            // finish leads to onDestroyActionMode, which resets actionMode to null and clears the
            // selection.
            actionMode.finish();
        }
    }

    // Final so subclasses handle clicks through onItemClick and
    // onItemClickActionMode instead.
    @Override
    public final void onListItemClick(final ListView l,
                                      final View v,
                                      final int position,
                                      final long id)
    {
        super.onListItemClick(l, v, position, id);
    }
}
