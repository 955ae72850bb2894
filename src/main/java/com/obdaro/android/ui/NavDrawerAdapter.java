/*
 * Backs the navigation drawer list: a fixed, ordered table of menu items is filtered into a
 * visible list each time notifyDataSetChanged runs, using each item's visibility rule against the
 * shared AppState. Bus events drive the refreshes. Loading events swap the whole list for one
 * full-height loading row, a map-ready event unlocks map-dependent items and starts the first
 * search, and chat events update a badge count. getItem and getCount read the filtered list rather
 * than the array handed to ArrayAdapter, so positions refer to visible items. Clicking an item
 * posts a NavigationActionEvent instead of navigating directly.
 */
package com.obdaro.android.ui;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ChatNotificationEvent;
import com.obdaro.android.data.events.DebugModeChangedEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerMenuItem> {
  private static final String TAG = NavDrawerAdapter.class.getSimpleName();
  private NavDrawerActivity activity;
  /**
   * Filtered copy of DEFAULT_NAVIGATION; it is null until the first notifyDataSetChanged, and
   * until then getCount reports 0.
   */
  private List<NavDrawerMenuItem> visibleItems;
  /**
   * While true, the list shows a single loading row in place of every menu item.
   */
  private boolean isLoading;

  private AppState state;

  /**
   * View type ids; they must stay within 0 to getViewTypeCount() minus 1 for ListView recycling to
   * work.
   */
  private static final int TYPE_LOADING = 0;
  private static final int TYPE_LABEL = 1;
  private static final int TYPE_NAV_ITEM = 2;
  /**
   * Static, so it is shared by every adapter instance and stays true once any instance has seen a
   * map-ready event; the NEAR_ME and OPEN_HOUSES rules read it.
   */
  private static boolean isMapReady = false;

  /**
   * Order here is the display order. Items built with a boolean first argument have no
   * requirement, so they show whenever state is non-null, and they use the subtle style; true
   * marks a section title drawn with the label layout. Items built with a requirement show only
   * when state is initialized and the rule passes.
   */
  private static final NavDrawerMenuItem[] DEFAULT_NAVIGATION = {
      /* User info (loading, login/logout) */
      new NavDrawerMenuItem(true, NavActionEnum.MY_REAL_ESTATE),

      /* Messages */
      // NOTE: see onChatNotificationEvent below
      new NavDrawerMenuItem(NavActionEnum.HOME_ASSIST, NavDrawerMenuItem.HOME_ASSIST_AGENT_REQ),
      new NavDrawerMenuItem(NavActionEnum.MESSAGES, NavDrawerMenuItem.HOME_ASSIST_CLIENT_REQ),
      new NavDrawerMenuItem(NavActionEnum.LOGIN, NavDrawerMenuItem.LOGGED_OUT),

      /* Search/Browse */
      new NavDrawerMenuItem(false, NavActionEnum.SEARCH),
      new NavDrawerMenuItem(NavActionEnum.NEAR_ME, new NavDrawerMenuItem.LoadingRequirement() {
        @Override
        public boolean isVisible(AppState state) {
          return isMapReady;
        }
      }),
      new NavDrawerMenuItem(NavActionEnum.OPEN_HOUSES, new NavDrawerMenuItem.LoadingRequirement() {
        @Override
        public boolean isVisible(AppState state) {
          return isMapReady && NavDrawerMenuItem.createExtList(ExtListEnum.ENABLE_OPEN_HOUSE_ACTION_ON_HOME_SCREEN).isVisible(state);

        }
      }),
      new NavDrawerMenuItem(false, NavActionEnum.FAVORITES),
      new NavDrawerMenuItem(false, NavActionEnum.SAVED_SEARCHES),

      /* Agent Reports/Specials/Hotlists/etc. */
      new NavDrawerMenuItem(NavActionEnum.MY_LISTINGS, NavDrawerMenuItem.createLoggedInAgent(ExtListEnum.MY_LISTINGS_SEARCH)),
      new NavDrawerMenuItem(NavActionEnum.FEATURED_LISTINGS, NavDrawerMenuItem.createExtListString(ExtListEnum.SEARCH_FOR_ME_QUERY_JSON)),
      new NavDrawerMenuItem(NavActionEnum.HOT_SHEET, NavDrawerMenuItem.createLoggedInAgent(ExtListEnum.HOTSHEET_PROP_TYPE_SHORT_NAME)),

      /* Directory */
      new NavDrawerMenuItem(NavActionEnum.DIRECTORY, NavDrawerMenuItem.DIRECTORY_REQ),
      new NavDrawerMenuItem(NavActionEnum.MY_CONTACTS, NavDrawerMenuItem.createLoggedInAgent(ExtListEnum.ENABLE_MY_CONTACTS_MAINPAGE)),

      /* My Photos */
      new NavDrawerMenuItem(NavActionEnum.MY_PHOTOS, NavDrawerMenuItem.MY_PHOTOS_REQ),

      /* Share my app */
      new NavDrawerMenuItem(NavActionEnum.SHARE_MY_APP, NavDrawerMenuItem.SHAREABLE_APP_REQ),

      /* Loan Calculator */
      new NavDrawerMenuItem(NavActionEnum.MORTGAGE_CALCULATOR, NavDrawerMenuItem.CALCULATOR_REQ),

      /* Logout */
      new NavDrawerMenuItem(NavActionEnum.LOGOUT, NavDrawerMenuItem.LOGGED_IN),

      /* About/Help */
      new NavDrawerMenuItem(true, NavActionEnum.ABOUT_APP_AND_HELP),
      new NavDrawerMenuItem(false, NavActionEnum.SETTINGS),
      new NavDrawerMenuItem(NavActionEnum.FEEDBACK, NavDrawerMenuItem.createExtList(ExtListEnum.ENABLE_FEEDBACK_MAINPAGE)),
      new NavDrawerMenuItem(false, NavActionEnum.HELP), new NavDrawerMenuItem(false, NavActionEnum.ABOUT) };

  /**
   * COMPLETE ends loading and NONE starts it; any other type leaves the list unchanged. Either
   * branch rebuilds the visible list before redrawing.
   */
  @Subscribe
  public void onLoadingEvent(LoadingEvent loading) {
    if (LoadingEvent.Type.COMPLETE.equals(loading.getType())) {
      setLoading(false);
      notifyDataSetChanged();
    } else if (LoadingEvent.Type.NONE.equals(loading.getType())) {
      setLoading(true);
      notifyDataSetChanged();
    }

  }

  /**
   * Marks the map ready and refreshes on the UI thread so map-dependent items can appear. The
   * AppState flag is set before the search runs, so the initial search happens at most once per
   * state. A persisted search is restored if one exists; otherwise the filters take the bounds
   * carried by the event.
   */
  @Subscribe
  public void onMapReadyEvent(SearchMapFragment.MapReadyEvent mapReadyEvent) {
    isMapReady = true;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });

    if (!activity.getState().isHaveRunInitialSearch()) {
      activity.getState().setHaveRunInitialSearch();
      if (activity.getState().getSearchManager().hasPersistedSearch()) {
        activity.getState().getSearchManager().restorePersistedSearch();
      } else {
        activity.getState().getFiltersManager().setCurrentBounds(mapReadyEvent.getBounds(), true);
      }
    }
  }

  /**
   * Writes the unread count onto whichever item sits at visible position 1 and redraws; a count of
   * 0 hides the badge in getView.
   */
  @Subscribe
  public void onChatNotificationEvent(final ChatNotificationEvent chatEvent) {
    Log.d(TAG, "Received ChatNotificationEvent");
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        NavDrawerMenuItem messages = getItem(1);
        messages.setCount(String.valueOf(chatEvent.getUnreadCount()));
        notifyDataSetChanged();
      }
    });
  }

  /**
   * Only redraws, which rebuilds the visible list so the visibility rules are evaluated again
   * after the debug setting changes.
   */
  @Subscribe
  public void onDebugModeChangedEvent(DebugModeChangedEvent debugModeChangedEvent) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }

  public NavDrawerAdapter(DoAppApplication application, NavDrawerActivity activity) {
    super(application.getApplicationContext(), android.R.layout.simple_list_item_1, DEFAULT_NAVIGATION);
    this.state = application.getState();
    this.activity = activity;
    this.isLoading = false;
    activity.register(this);
  }

  /**
   * A new view is inflated when there is nothing to recycle, while loading, or when the recycled
   * view is a ProgressBar, so a view is not reused across the loading and menu states.
   */
  @TargetApi(16)
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NavDrawerMenuItem menuItem = getItem(position);

    View view;
    if (convertView == null || isLoading || convertView instanceof ProgressBar) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      switch (getItemViewType(position)) {
      case TYPE_LOADING:
        view = inflater.inflate(R.layout.menu_item_loading, parent, false);
        break;
      case TYPE_LABEL:
        view = inflater.inflate(R.layout.menu_item_label, parent, false);
        break;
      case TYPE_NAV_ITEM:
      default:
        view = inflater.inflate(R.layout.menu_item, parent, false);
        break;
      }
    } else {
      view = convertView;
    }
    view.setVisibility(View.VISIBLE);
    if (!isLoading) {
      TextView text = (TextView) view.findViewById(R.id.menu_item_text);
      text.setText(menuItem.getText());
      // Actions without a drawable report -1 and get their icon cleared, since a recycled view may
      // still carry another item's icon.
      if (menuItem.getIcon() != -1) {
        text.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon(), 0, 0, 0);
      } else {
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      }
      
      // Items whose action has no click handler get no listener here; a click only posts the
      // item's action for other code to handle.
      if (menuItem.getOnClick() != null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            activity.postToBus(new NavigationActionEvent(menuItem.getNavigationAction()));
          }
        });
      }

      // Label layouts may lack the count view, hence the null checks. Empty or "0" counts hide the
      // badge; for example, an unread count of 3 on a non-subtle item shows a white 3 on the
      // message badge background.
      TextView count = (TextView) view.findViewById(R.id.menu_item_count);
      if (count != null && (menuItem.getCount().length() == 0 || menuItem.getCount().equals("0"))) {
        count.setVisibility(View.GONE);
      } else if (count != null) {
        count.setVisibility(View.VISIBLE);
        count.setText(menuItem.getCount());
        // Subtle counts are plain grey text with no background or padding; setBackground needs API
        // 16, so it sits behind a version check.
        if (menuItem.isSubtle()) {
          count.setTextColor(Color.rgb(106, 106, 106));
          if (CompatUtils.isNewerThan(Build.VERSION_CODES.JELLY_BEAN)) {
            count.setBackground(null);
          }
          count.setPadding(0, 0, 0, 0);
        } else {
          count.setTextColor(Color.WHITE);
          count.setBackgroundResource(R.drawable.menu_item_count_messages_bg);

          //padding
          int verPadding = (int) Utils.dpToPx(4, getContext());
          int horPadding = (int) Utils.dpToPx(8, getContext());
          count.setPadding(horPadding, verPadding, horPadding, verPadding);
        }
      }
    } else {
      // Stretches the single loading row to the full height of the list.
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      layoutParams.height = parent.getHeight();
      view.setLayoutParams(layoutParams);
    }
    return view;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    // While loading, every position uses the loading type, matching the one-row count from
    // getCount.
    if (isLoading) {
      return TYPE_LOADING;
    } else {
      return getItem(position).isSectionTitle() ? TYPE_LABEL : TYPE_NAV_ITEM;
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // Rebuilt from the full table on every call so the visibility rules see the current state;
    // getItem and getCount read this list.
    visibleItems = new ArrayList<NavDrawerMenuItem>();
    for (NavDrawerMenuItem navItem : DEFAULT_NAVIGATION) {
      if (navItem.isVisible(state)) {
        visibleItems.add(navItem);
      }
    }
    super.notifyDataSetChanged();
  }

  @Override
  public NavDrawerMenuItem getItem(int position) {
    return visibleItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public int getCount() {
    // For example, loading gives 1 row; otherwise the count is 0 before the first refresh and the
    // number of visible items after it.
    return isLoading ? 1 : visibleItems == null ? 0 : visibleItems.size();
  }

  /**
   * Only stores the flag; callers must call notifyDataSetChanged afterwards for the list to
   * change.
   */
  public void setLoading(boolean isLoading) {
    this.isLoading = isLoading;
  }
}
