/*
 * Maps each navigation action to an optional icon resource, a title resource and a click handler.
 * It is the single place where the main menu decides what each choice does. Section headers such
 * as MY_REAL_ESTATE have a title only, and LISTING_DETAILS, SHOW_ON_MAP and HYPERLINK_SEARCH have
 * no icon or title resource (-1). Most handlers either swap the BaseActivity content, through
 * setNextFragment or setContentToViewPager, or start another activity, and then post events to the
 * activity's bus. Those events include a GoogleAnalyticEvent labelled with the menu choice. A
 * handler's boolean result says whether the action went ahead.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obdaro.ads.calculator.calculate.CalculateActivity;
import com.obdaro.ads.calculator.calculate.Constants;
import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.LogoutRequestEvent;
import com.obdaro.android.data.events.SearchFavoritesRequestEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.SomethingBrokeEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.ui.NavDrawerMenuItem.NavigationMenuItemClicked;
import com.obdaro.android.util.ShareUtil;

import java.io.Serializable;

public enum NavActionEnum {
    /**
     * Section header: it uses the title-only constructor, so it has no handler and onClick returns
     * false for it.
     */
    MY_REAL_ESTATE(R.string.menu_item_section_real_estate),
    /**
     * HOME_ASSIST and MESSAGES open the same ChatFragment with the caller's arguments, which may
     * be null; they differ only in the analytics label.
     */
    HOME_ASSIST(R.drawable.ic_action_homeassist, R.string.menu_item_homeassist, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(final AppState state, BaseActivity acty, Bundle arguments) {
            final Fragment frag = new ChatFragment();
            frag.setArguments(arguments);
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu agent communications"));
            return true;
        }
    }),
    MESSAGES(R.drawable.ic_action_messages, R.string.menu_item_messages, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(final AppState state, BaseActivity acty, Bundle arguments) {
            final Fragment frag = new ChatFragment();
            frag.setArguments(arguments);
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu consumer communications"));
            return true;
        }
    }),
    LOGIN(R.drawable.ic_action_login, R.string.menu_item_login, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(final AppState state, BaseActivity acty, Bundle arguments) {
            // The session manager is fetched but its result is not used; the login pager is built
            // from acty.getState() instead of the state parameter.
            state.getSessionManager();
            LoginDummyFragment frag = new LoginDummyFragment();
            // The login screen is a view pager; the LoginDummyFragment is handed over with the
            // adapter as the fragment that hosts it.
            acty.setContentToViewPager(new LoginViewPagerAdapter(acty, acty.getState(),
                            acty.getSupportFragmentManager(), null),
                    frag);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu login"));
            return true;
        }
    }),
    SEARCH(R.drawable.ic_action_search, R.string.menu_item_search, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // Set default map view
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putBoolean("ARG_SHOW_FILTERS", true);
            // The same Bundle feeds both the pager adapter and the map-view argument for the dummy
            // fragment, so both see ARG_SHOW_FILTERS.
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForMapView(arguments)));

            acty.postToBus(new SearchMapFragment.MapGnosticSearchStartEvent());
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu new search"));
            return true;
        }
    }),
    NEAR_ME(R.drawable.ic_action_navigate, R.string.menu_item_nearme, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // Unlike SEARCH, the arguments are passed through unchanged and may be null.
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForMapView(arguments)));
            // Chip filters are cleared before the near-me request is posted, so that request is
            // not narrowed by filters left from an earlier search.
            state.getFiltersManager().unsetAllChipFilterValues();
            acty.postToBus(new SearchMapFragment.MapNearMeSearchRequestEvent());
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu near me"));
            return true;
        }
    }),
    OPEN_HOUSES(R.drawable.ic_action_openhouse, R.string.menu_item_openhouses, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // The arguments go to getSearchDummyFragment without a map or list view argument being
            // built from them.
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(arguments));
            // Open houses reuse the near-me search request; only the open-house filter set here
            // tells it apart from NEAR_ME.
            state.getFiltersManager().setOpenHouseFilter();
            acty.postToBus(new SearchMapFragment.MapNearMeSearchRequestEvent());
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu open houses"));
            return true;
        }
    }),
    FAVORITES(R.drawable.ic_action_favorites, R.string.menu_item_favorites, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {


            // Favorites need an authorized user. If not authorized, nothing changes on screen, the
            // favorites manager's unauthorized object is posted instead, and onClick returns
            // false.
            boolean result = state.getFavoritesManager().isAuthorized();
            if (result) {
                acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForListView(arguments)));
                acty.postToBus(new SearchMapFragment.MapAgnosticSearchStartEvent());
                acty.postToBus(new SearchFavoritesRequestEvent());
                acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu favorites"));
            } else {
                acty.postToBus(state.getFavoritesManager().getUnauthorizedExceptionFavorite());
            }
            return result;
        }
    }),
    SAVED_SEARCHES(R.drawable.ic_action_savedsearches, R.string.menu_item_savedsearches , new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // Same authorization gate as FAVORITES, with the saved-search variant of the
            // unauthorized object posted when it fails.
            boolean result = state.getFavoritesManager().isAuthorized();
            if (result) {
                SavedSearchDummyFragment frag = new SavedSearchDummyFragment();
                frag.setArguments(arguments);
                // Unlike the search entries, this pager adapter takes the AppState and no
                // arguments; the arguments go only to the dummy fragment.
                acty.setContentToViewPager(new SavedSearchViewPagerAdapter(acty, state, acty.getSupportFragmentManager()), frag);
                acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu saved searches"));
            } else {
                acty.postToBus(state.getFavoritesManager().getUnauthorizedExceptionSavedSearch());
            }
            return result;
        }
    }),
    MY_LISTINGS(R.drawable.ic_action_mylistings, R.string.menu_item_mylistings, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForListView(arguments)));
            // Old listings are cleared first and the search start is announced. Only then is the
            // request for the user's own listings posted. That request's query is built by ExtList
            // from the session manager.
            acty.postToBus(new ClearListingsRequestEvent(false));
            acty.postToBus(new SearchMapFragment.MapAgnosticSearchStartEvent());
            acty.postToBus(SearchRequestEvent.createFromQuery(state.getExtList().getMyListingQuery(state.getSessionManager())));
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu my listings"));
            return true;
        }
    }),
    FEATURED_LISTINGS(R.drawable.ic_action_featured, R.string.menu_item_featured, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // The featured query is a JSON string stored in ExtList. When it is missing, only an
            // error event is posted and the view stays as it was. The method still returns true,
            // and no analytics event is sent on either path.
            String query = state.getExtList().getString(ExtListEnum.SEARCH_FOR_ME_QUERY_JSON);
            if (query == null) {
                acty.postToBus(new SomethingBrokeEvent(R.string.generic_error_search));
            } else {
                acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForListView(arguments)));
                acty.postToBus(SearchRequestEvent.createFromQuery(query));
            }
            return true;
        }
    }),
    HOT_SHEET(R.drawable.ic_action_hotsheet, R.string.menu_item_hotsheet, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {

            // The hot-sheet property type is set on the filters before the search view is shown,
            // which is the reverse of the order used by OPEN_HOUSES.
            state.getFiltersManager().setHotSheetPropertyType();
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(arguments));
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu hotsheet"));
            return true;
        }
    }),
    DIRECTORY(R.drawable.ic_action_directory, R.string.menu_item_directory, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            final Fragment frag = new AgentDirectorySearchFragment();
            frag.setArguments(arguments);
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu agent directory"));
            return true;
        }
    }),
    MY_CONTACTS(R.drawable.ic_action_contacts, R.string.menu_item_mycontacts, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // The same directory fragment as DIRECTORY, but ARG_REPOSITORY is set to CONTACT so it
            // searches the user's contacts. A null Bundle is replaced first, and a caller's Bundle
            // is changed in place.
            final Fragment frag = new AgentDirectorySearchFragment();
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putSerializable("ARG_REPOSITORY", AgentSearchData.AgentRepository.CONTACT);
            frag.setArguments(arguments);
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu my contacts"));
            return true;
        }
    }),
    MY_PHOTOS(R.drawable.ic_action_photos, R.string.menu_item_myphotos, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            MyPhotosFragment frag = new MyPhotosFragment();
            frag.setArguments(arguments);
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu my photos"));
            return true;
        }
    }),
    SHARE_MY_APP(R.drawable.ic_action_share, R.string.menu_item_sharesubbrandedapp, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {

            // The share intent is built from the three branding messages held by the session
            // manager (short, long, HTML), together with a subject string from the resources.
            SessionManager sessionMgr = state.getSessionManager();
            Intent sharingIntent =
                    ShareUtil.createShareBrandedApp(acty,
                            state.getExtList(),
                            acty.getResources().getString(R.string.share_branded_app_subject),
                            sessionMgr.getBrandingShareMessageShort(),
                            sessionMgr.getBrandingShareMessageLong(),
                            sessionMgr.getBrandingShareMessageHtml()
                    );
            acty.startActivity(sharingIntent);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu branded share"));
            // A second analytics event records the share under the sub-brand category and carries
            // the agent id from the subbranding manager.
            acty.postToBus(new GoogleAnalyticEvent("Sub-Brand App Share", "manual subbrand app share", state.getSubbrandingManager().getAgentId()));
            return true;
        }
    }),
    MORTGAGE_CALCULATOR(R.drawable.ic_action_calculator, R.string.menu_item_mortgage_calculator, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // The calculator is a separate activity; its extras are filled by
            // launchMortgageCalculator below.
            launchMortgageCalculator(acty);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu calculator"));
            return true;
        }
    }),
    LOGOUT(R.drawable.ic_action_login, R.string.menu_item_logout, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // Logout only posts a request event; this handler changes no screen itself.
            acty.postToBus(LogoutRequestEvent.createLogoutRequest());
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu logout"));
            return true;
        }
    }),
    /**
     * Second section header; like MY_REAL_ESTATE, it has no handler.
     */
    ABOUT_APP_AND_HELP(R.string.menu_item_section_about),
    SETTINGS(R.drawable.ic_action_settings, R.string.menu_item_settings, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // Settings, and likewise Feedback and About below, ignore the arguments Bundle and
            // open their fragment without arguments.
            acty.setNextFragment(new SettingsFragment(), false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu settings"));
            return true;
        }
    }),
    FEEDBACK(R.drawable.ic_action_feedback, R.string.menu_item_feedback, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            final Fragment frag = new FeedbackFragment();
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu feedback"));
            return true;
        }
    }),
    HELP(R.drawable.ic_action_help, R.string.menu_item_help, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            // The support URL from ExtList is passed to the web loader activity under
            // WebLoaderFragment.EXTRA_URL, whether or not it is null.
            String url = state.getExtList().getSupportUrl();
            Intent intent = new Intent(acty, WebLoaderFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(WebLoaderFragment.EXTRA_URL, url);
            intent.putExtras(bundle);
            acty.startActivity(intent);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu help"));
            return true;
        }
    }),
    ABOUT(R.drawable.ic_action_about, R.string.menu_item_about, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            final Fragment frag = new AboutFragment();
            acty.setNextFragment(frag, false);
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu about page"));
            return true;
        }
    }),
    /**
     * This action is not a drawer item (no icon or title). The arguments are copied into the
     * intent, and MLS_ID is then read back from the intent. The activity starts only if that value
     * is a KeySearchData. For example, a Bundle with no MLS_ID, or a null Bundle, posts an error
     * event and returns false.
     */
    LISTING_DETAILS(-1, -1, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            boolean result = false;
            final Intent intent = new Intent(acty, ListingDetailsFragmentActivity.class);
            if (arguments != null) {
                intent.putExtras(arguments);
            }
            Serializable data = intent.getSerializableExtra(DefaultListingDetailsActivity.MLS_ID);
            if (data != null && data instanceof KeySearchData) {
                acty.startActivity(intent);
                result = true;
            } else {
                acty.postToBus(new SomethingBrokeEvent("Listing Details requires a KeySearchData to be passed in! (DefaultListingDetailsActivity.MLS_ID)"));
            }
            return result;
        }
    }),
    SHOW_ON_MAP(-1, -1, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            boolean result = false;
            // The map is shown only when the listings manager holds at least one listing. With
            // zero listings, nothing starts, no error is posted, and the result is false.
            int size = state.getListingsManager().getListings().size();
            if (size > 0) {
                result = true;
                final Intent intent = new Intent(acty, SingleFragmentActivity.class);
                intent.putExtras(arguments);
                // SingleFragmentActivity receives the fragment to host by its canonical class name
                // in EXTRA_FRAGMENT_CLASS.
                intent.putExtra("EXTRA_FRAGMENT_CLASS", ShowOnMapFragment.class.getCanonicalName());
                acty.startActivity(intent);
            }
            return result;
        }
    }),
    /**
     * This works like SEARCH, but the filters are hidden (ARG_SHOW_FILTERS false), the list view
     * is used and old listings are cleared. No search request is posted here, and the analytics
     * label is the same one SEARCH uses.
     */
    HYPERLINK_SEARCH(-1, -1, new NavigationMenuItemClicked() {
        @Override
        public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putBoolean("ARG_SHOW_FILTERS", false);
            acty.setContentToViewPager(new SearchViewPagerAdapter(acty, acty.getSupportFragmentManager(), arguments), FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForListView(arguments)));

            acty.postToBus(new ClearListingsRequestEvent(false));
            acty.postToBus(new SearchMapFragment.MapAgnosticSearchStartEvent());
            acty.postToBus(new GoogleAnalyticEvent("Main Menu", "main menu new search"));
            return true;
        }
    });

    /**
     * The value is -1 for section headers and for actions not shown in the drawer.
     */
    private final int icon;
    /**
     * The value is -1 for the actions not shown in the drawer.
     */
    private final int title;
    /**
     * The value is null only for section headers, which onClick treats as "do nothing".
     */
    private final NavigationMenuItemClicked click;

    /**
     * Section-header constructor: no icon (-1) and no handler.
     */
    NavActionEnum(int title) {
        this(-1, title, null);
    }

    NavActionEnum(int icon, int title, NavigationMenuItemClicked click) {
        this.icon = icon;
        this.title = title;
        this.click = click;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Delegates to the handler if there is one. Constants without a handler return false, so a
     * caller can tell that nothing happened.
     */
    public boolean onClick(AppState state, BaseActivity acty, Bundle arguments) {
        boolean result = false;
        if (click != null) {
            result = click.onClick(state, acty, arguments);
        }
        return result;
    }

    /**
     * Returns null for section headers, so callers using the raw handler must check for null.
     */
    public NavigationMenuItemClicked getOnClick() {
        return click;
    }

    /**
     * Reads the calculator's settings from the ExtList reached through activity.getState(), not
     * from a passed-in AppState.
     */
    private static void launchMortgageCalculator(BaseActivity activity) {
        ExtList extList = activity.getState().getExtList();
        // The starting house price is a fixed value, passed as a String under BUNDLE_HOUSEPRICE
        // and not as a number.
        String housePrice = "100000";
        String serviceMailId = extList.getCalculatorPrequalifyEmail();
        String shopRatesLink = extList.getCalculatorShopRatesUrl();
        String creditCheckLink = extList.getCalculatorCreditCheckUrl();

        // The prequalify email and the two URLs are put under the calculator's own Constants keys,
        // even when ExtList returns null for them.
        Intent intent = new Intent(activity, CalculateActivity.class);
        intent.putExtra(Constants.BUNDLE_HOUSEPRICE, housePrice);
        intent.putExtra(Constants.BUNDLE_SERVICEEMAILID, serviceMailId);
        intent.putExtra(Constants.BUNDLE_SHOPRATESLINK, shopRatesLink);
        intent.putExtra(Constants.BUNDLE_CREDITCHECKLINK, creditCheckLink);

        activity.startActivity(intent);
    }
}
