/*
 * Hosts the app's main screen: a toolbar, a left navigation drawer with a sub-branding header and
 * a menu list, and a content area filled by fragments or view pagers. Bus events drive most of it:
 * two subscriber objects registered in onResume and removed in onPause forward drawer,
 * sub-branding, loading, connectivity and exception events to this class's public handlers. When
 * loading completes, setDefaultContent picks the first screen from login, EULA and session state,
 * and the rate-app and update prompts are checked against values kept in private activity
 * preferences. Back, menu-key and home-button handling all depend on the drawer's lock mode and on
 * whether the current fragment is modal.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.Status;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ConnectivityChangedEvent;
import com.obdaro.android.data.events.DebugModeChangedEvent;
import com.obdaro.android.data.events.DrawerChangeEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.events.UncaughtExceptionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.subbranding.SubbrandedAgentContactInformation;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.squareup.otto.Subscribe;

/**
 * Abstract, so only subclasses are instantiated. The view fields are set in onCreate through
 * initNavDrawer; the bus handlers only run once onResume registers the subscribers, which comes
 * after onCreate.
 */
public abstract class NavDrawerActivity extends BaseActivity {

    /**
     * Used as the log tag and as the prefix of both preference keys below. Changing it renames the
     * keys, so values already stored under the old names would no longer be read.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Preference flag, read with a default of true; set to false when the user picks never-again
     * in the update dialog.
     */
    public static final String SHOW_UPDATE_AVAILABLE = TAG + "_SHOW_UPDATE_AVAILABLE";
    /**
     * Preference holding the rate-prompt reference time in epoch milliseconds: -1 (absent) means
     * not yet recorded, Long.MAX_VALUE means never prompt again, and any other value restarts the
     * waiting interval from that moment.
     */
    public static final String APP_FIRST_START_TIME = TAG + "_APP_FIRST_START_TIME";

    public static final int REQUEST_MODIFY_FILTER = 1001;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavDrawerAdapter mDrawerListAdapter;
    private ActionBarDrawerToggle mDrawerToggleListener;
    private RelativeLayout mDrawerMenu;
    /**
     * Bus listener for drawer events only; kept in a field so the same instance can be
     * unregistered in onPause.
     */
    private Object uiSubscriber;

    /**
     * Bus listener for sub-branding, loading, uncaught-exception and connectivity events.
     */
    private Object subbrandingSubscriber;
    private Toolbar mToolbar;

    /**
     * Whether the login pager has been offered in this activity instance. setDefaultContent shows
     * it at most once while the user is logged out, after which search is shown instead; onCreate
     * rebuilds it from the current fragment on restore.
     */
    private boolean hasShownLogin = false;

    /**
     * runOnUiThread makes BaseActivity's global handler run on the UI thread whichever thread
     * posted the event.
     */
    public void onUncaughtException(final UncaughtExceptionEvent event) {
        runOnUiThread(new Runnable() {
            public void run() {
                BaseActivity.handleGlobalException(NavDrawerActivity.this, event.getException());
            }
        });
    }

    /**
     * Applies a DrawerChangeEvent: open or close the drawer, then lock it in that state or unlock
     * it. Example: an open-and-lock event on an unlocked drawer opens it and sets
     * LOCK_MODE_LOCKED_OPEN; the same event on a drawer already locked closed skips the open call
     * and only changes the lock.
     */
    public void onDrawerChangedEvent(final DrawerChangeEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read before any change, so openDrawer and closeDrawer are only called while the
                // drawer is unlocked.
                final int lockMode = mDrawerLayout.getDrawerLockMode(mDrawerMenu);
                if (event.shouldOpen()) {
                    if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
                        mDrawerLayout.openDrawer(mDrawerMenu);
                    }
                    if (event.shouldLock()) {
                        // This overload applies the lock to every drawer edge of the layout, not
                        // only to mDrawerMenu.
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                    } else {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        // Re-syncs the toolbar toggle icon with the drawer's state after
                        // unlocking.
                        mDrawerToggleListener.syncState();
                    }
                } else {
                    if (lockMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
                        mDrawerLayout.closeDrawer(mDrawerMenu);
                    }
                    if (event.shouldLock()) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mDrawerToggleListener.syncState();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the drawer header from the sub-branding state, then refreshes the menu list. Three
     * cases: a subbranded agent shows photo, name, title and contact and opens the contact screen
     * when tapped; an ExtList flag hides the header; otherwise a prompt leads to agent selection.
     * Unlike the other handlers it does not post itself to the UI thread.
     */
    public void onSubbrandingChanged(final SubbrandingEvent event) {
        final SubbrandingManager sbm = getState().getSubbrandingManager();
        final ExtList extList = getState().getExtList();

        View subBrandingLayout = (View) findViewById(R.id.drawer_subbranding_layout);
        final View subBrandingPhotoLayout = (View) findViewById(R.id.drawer_subbranding_photo_layout);
        final View subBrandingInfoLayout = (View) findViewById(R.id.drawer_subbranding_info_layout);
        TextView name = (TextView) findViewById(R.id.drawer_subbranding_info_name);
        TextView title = (TextView) findViewById(R.id.drawer_subbranding_info_title);
        TextView contact = (TextView) findViewById(R.id.drawer_subbranding_info_subtitle);
        // These LayoutParams objects are mutated and reassigned below, so margins set by one
        // branch stay in place until another branch overwrites them.
        final LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        final LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) name.getLayoutParams();

        final ImageView photo = (ImageView)findViewById(R.id.drawer_subbranding_photo);
        final ImageView photoMask = (ImageView)findViewById(R.id.drawer_subbranding_photo_mask);
        final ImageView photoCircle = (ImageView)findViewById(R.id.drawer_subbranding_photo_circle);

        if (sbm != null && sbm.isSubbranded()) {
            final ListingAgent agent = sbm.getSelectedAgent();
            // Supplies the business name, title and primary contact shown in the header.
            final SubbrandedAgentContactInformation info = new SubbrandedAgentContactInformation(agent);

            // Tapping the header queues ContactAgentFragment with setNextFragment and asks for the
            // drawer to close; onDrawerClosed in initNavDrawer then calls transitionToNextFragment
            // once the slide ends.
            subBrandingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle args = new Bundle();
                    args.putSerializable(ContactAgentFragment.EXTRA_LISTING_AGENT, agent);
                    ContactAgentFragment frag = new ContactAgentFragment();
                    frag.setArguments(args);
                    setNextFragment(frag, false);
                    postToBusForUi(DrawerChangeEvent.closeDrawer());
                    // Analytics label; stays empty when no agent is selected.
                    String pcp = "";
                    if (agent != null) {
                        pcp = agent.getPrimaryContactPoint();
                    }
                    postToBus(new GoogleAnalyticEvent("Main Menu", "main menu contact agent", pcp));
                }
            });

            // A null, empty or whitespace-only URL counts as no photo and hides all photo views;
            // otherwise their visibility waits on the image loader's result.
            if (agent.getImageUrl() != null && agent.getImageUrl().trim().length() > 0) {
                ImageLoader.getInstance().displayImage(agent.getImageUrl(), photo, new ImageLoadingCompleteListener() {
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        photo.setVisibility(View.GONE);
                        photoMask.setVisibility(View.GONE);
                        photoCircle.setVisibility(View.GONE);
                        subBrandingPhotoLayout.setVisibility(View.GONE);
                    }

                    // On success the bitmap is also stored on the SubbrandingManager reached
                    // through the app state.
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        photo.setVisibility(View.VISIBLE);
                        photoMask.setVisibility(View.VISIBLE);
                        photoCircle.setVisibility(View.VISIBLE);
                        subBrandingPhotoLayout.setVisibility(View.VISIBLE);
                        getApp().getState().getSubbrandingManager().setSelectedAgentImage(bitmap);
                    }
                });
            } else {
                photo.setVisibility(View.GONE);
                photoMask.setVisibility(View.GONE);
                photoCircle.setVisibility(View.GONE);
                subBrandingPhotoLayout.setVisibility(View.GONE);
            }

            String ownerName = info.getBusinessName();
            name.setText(ownerName);
            name.setVisibility(View.VISIBLE);

            String ownerTitle = info.getOwnerTitle();

            // Only a null title hides the title view; an empty string still shows it.
            if (ownerTitle != null) {
                title.setText(ownerTitle);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            Pair<ListingAgent.ContactItemType, String> mainContactPoint = info.getPrimaryContactPoint();
            // The contact line is hidden when there is no primary contact point or when its value
            // is null or empty.
            if (mainContactPoint == null || mainContactPoint.second == null || mainContactPoint.second.length() == 0) {
                contact.setVisibility(View.GONE);
            } else {
                contact.setText(mainContactPoint.second);
                contact.setVisibility(View.VISIBLE);
            }

            // When ExtList asks for equal-size names, name and title share one size, chosen by
            // whether the title fits the room beside the photo.
            if (extList.isSubbrandingNamesEqualSize()) {

                int menuWidth;
                // 170 with a photo, 270 without. They are compared with Paint.measureText, which
                // returns pixels at the paint's text size, so these are pixel widths, not dp.
                if (agent.getImageUrl() != null && agent.getImageUrl().trim().length() > 0) {
                    menuWidth = 170;
                }
                else{
                    menuWidth = 270;
                }

                // A fresh Paint at size 18 measures the title as it would render at the larger
                // size. Example: a title measuring 200 keeps both views at 18 without a photo (200
                // < 270) but drops both to 14 with one (200 >= 170). A null title measures 0 and
                // always gets 18.
                final Paint p = new Paint();
                p.setTextSize(18);
                final float titleWidth = ownerTitle != null ? p.measureText(ownerTitle) : 0;

                if(titleWidth < menuWidth){
                    name.setTextSize(18);
                    title.setTextSize(18);
                }else {
                    name.setTextSize(14);
                    title.setTextSize(14);
                }

            } else {
                // Without the equal-size flag the name is always larger than the title.
                name.setTextSize(18);
                title.setTextSize(14);
            }

            // Margins are given in dp and converted to pixels with Utils.dpToPx; the prompt branch
            // below uses 4 dp for every margin instead.
            nameParams.leftMargin = (int) Utils.dpToPx(10, this);
            nameParams.bottomMargin = (int) Utils.dpToPx(4, this);
            name.setLayoutParams(nameParams);

            titleParams.leftMargin = (int) Utils.dpToPx(12, this);
            titleParams.bottomMargin = (int) Utils.dpToPx(4, this);
            title.setLayoutParams(titleParams);

            subBrandingInfoLayout.setVisibility(View.VISIBLE);
            subBrandingLayout.setVisibility(View.VISIBLE);

            // Logged on every call that finds the app subbranded, not only the first.
            postToBus(new GoogleAnalyticEvent("Sub-Brand App", "sub-branding by agent login success", sbm.getAgentId()));
        } else if (extList.disableAddMyAgentText()) {
            subBrandingLayout.setVisibility(View.GONE);
        } else {
            // The prompt leads either to the agent directory search in sub-branding mode or to
            // SubbrandAppFragment, depending on ExtList, and then closes the drawer.
            subBrandingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (extList.addMyAgentByName()) {
                        final Bundle args = new Bundle();
                        args.putBoolean("ARG_SUBBRANDING", true);
                        Fragment agentDirectorySearchFragment = new AgentDirectorySearchFragment();
                        agentDirectorySearchFragment.setArguments(args);

                        setNextFragment(agentDirectorySearchFragment, false);
                    } else {
                        setNextFragment(new SubbrandAppFragment(), false);
                    }
                    postToBusForUi(DrawerChangeEvent.closeDrawer());
                    postToBus(new GoogleAnalyticEvent("Main Menu", "main menu manually brand"));
                }
            });

            name.setText(getString(R.string.branding_title));
            title.setText(getString(R.string.branding_hint));
            title.setVisibility(View.VISIBLE);

            // The prompt styling resets sizes, margins and the title typeface that an earlier
            // subbranded rebuild may have set, since the same views are reused.
            name.setTextSize(24);
            nameParams.leftMargin = (int)Utils.dpToPx(4, this);
            nameParams.bottomMargin = (int)Utils.dpToPx(4, this);
            name.setLayoutParams(nameParams);

            title.setTextSize(14);
            // Passing the current typeface with NORMAL asks for the same family in normal style.
            title.setTypeface(title.getTypeface(), Typeface.NORMAL);
            titleParams.leftMargin = (int)Utils.dpToPx(4, this);
            titleParams.bottomMargin = (int)Utils.dpToPx(4, this);
            title.setLayoutParams(titleParams);

            contact.setVisibility(View.GONE);
            subBrandingPhotoLayout.setVisibility(View.GONE);
            subBrandingInfoLayout.setVisibility(View.VISIBLE);
            subBrandingLayout.setVisibility(View.VISIBLE);

            // Logged on every call that reaches this branch, with Status.FAIL as the label.
            postToBus(new GoogleAnalyticEvent("Sub-Brand App", "sub-branding by agent login fail", Status.FAIL.toString()));
        }

        // Redraws the menu list after the header has changed.
        mDrawerListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread. Only a COMPLETE event with an initialized state picks the first
     * screen and then checks the rate-app and update prompts, in that order, so both dialogs can
     * appear after the same completion.
     */
    public void onContentLoadingEvent(final LoadingEvent event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(LoadingEvent.Type.COMPLETE.equals(event.getType())
                        && getState().isInitialized()){
                    setDefaultContent();
                    checkForRateApp();
                    checkForAppUpdate();
                }
            }
        });
    }

    /**
     * Inflates the layout, sets up the toolbar and drawer, and creates the bus subscribers;
     * registering them is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Handle Main Navigation Setup
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before initNavDrawer, which reads getSupportActionBar and binds the toggle to
        // mToolbar.
        setSupportActionBar(mToolbar);
        initNavDrawer();

        // Setup Debug Easter Egg
        ImageView banner = (ImageView) findViewById(R.id.menu_branding_banner);
        banner.setSoundEffectsEnabled(false); // Disable Button Click noise
        // Rapid taps on the banner are counted by DebugModeTapListener.
        banner.setOnClickListener(new DebugModeTapListener());

        // Keep neighbouring pages alive
        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Two pages on each side of the current one are kept in memory rather than destroyed.
        mViewPager.setOffscreenPageLimit(2);

        // Anonymous subscriber objects whose @Subscribe methods Otto finds by annotation; each
        // method only forwards to the matching public handler of this activity.
        uiSubscriber = new Object(){
            @Subscribe public void onDrawerChangedEvent(DrawerChangeEvent event){
                NavDrawerActivity.this.onDrawerChangedEvent(event);
            }
        };
        subbrandingSubscriber = new Object(){
            @Subscribe public void onSubbrandingChanged(SubbrandingEvent event){
                NavDrawerActivity.this.onSubbrandingChanged(event);
            }
            @Subscribe public void onUncaughtException(UncaughtExceptionEvent event){
                NavDrawerActivity.this.onUncaughtException(event);
            }
            @Subscribe public void onContentLoadingEvent(LoadingEvent event){
                NavDrawerActivity.this.onContentLoadingEvent(event);
            }
            @Subscribe
            public void onConnectivityChangeEvent(ConnectivityChangedEvent event) {
                NavDrawerActivity.this.onConnectivityChangedEvent(event);
            }
        };

        // On a restore with initialized state, the fragment already showing tells whether login
        // was still up: a LoginDummyFragment clears hasShownLogin so setDefaultContent can show
        // the login pager again, anything else leads to search. A fresh start waits for a COMPLETE
        // loading event instead.
        if (savedInstanceState != null
                && getState().isInitialized()) { // Only if we have previously been running
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (f instanceof LoginDummyFragment) {
                hasShownLogin = false;
            } else {
                hasShownLogin = true;
            }
            setDefaultContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribers are only registered between onResume and onPause, so events posted while
        // paused reach neither of them.
        register(uiSubscriber);
        register(subbrandingSubscriber);
    }

    @Override
    protected void onPause(){
        // Unregistered before super.onPause runs.
        unregister(uiSubscriber);
        unregister(subbrandingSubscriber);
        super.onPause();
    }

    @Override
    public void setDefaultContent() {
        final ExtList extList = getState().getExtList();
        final SessionManager sessionManager = getState().getSessionManager();

        // The EULA is due when it applies to the kind of user that is logged in and no acceptance
        // date is stored.
        boolean isShowAgentEula = extList.isShowEULAForAgentLogin() && sessionManager.isAgentLoggedIn();
        boolean isShowEveryoneEula = extList.isShowEULAForEveryoneLogin() && sessionManager.isLoggedIn();

        if (extList.isForceLogin() && !sessionManager.isAgentLoggedIn()) {    // Only Show Login Screen
            setFragment(new LoginAgentFragment());
        } else if ((isShowAgentEula || isShowEveryoneEula)
                && sessionManager.getEulaAcceptedDate() == null) {
            setFragment(new EulaFragment());
        } else if (!hasShownLogin
                && !sessionManager.isLoggedIn()) {
            // Set before showing the pager so that a later call, such as after another COMPLETE
            // event, moves on to search.
            hasShownLogin = true;
            LoginDummyFragment frag = new LoginDummyFragment();
            setContentToViewPager(new LoginViewPagerAdapter(this, getState(), getSupportFragmentManager(), null),
                    frag);
        } else { // Have Shown Login at least once before
            hasShownLogin = true;
            // Search opens on the map view with no extra arguments.
            setContentToViewPager(new SearchViewPagerAdapter(this, getSupportFragmentManager(), new Bundle()),
                    FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForMapView(null)));
        }
    }

    /**
     * Shows the feedback screen inside a search pager; the send-feedback button of the rate prompt
     * calls it.
     */
    public final void sendFeedback() {
        FeedbackFragment frag = new FeedbackFragment();
        setContentToViewPager(new SearchViewPagerAdapter(this, getSupportFragmentManager(), new Bundle()), frag);
    }

    @Override
    public final void setFragment(Fragment fragment) {
        // Default transition: fade in, slide out downward, no back-stack entry.
        setFragment(fragment, R.anim.abc_fade_in, R.anim.abc_slide_out_bottom, false);
    }

    @Override
    public final void setFragment(Fragment fragment, int inAnimation, int outAnimation, boolean addToBackStack) {
        // Modal fragments hide the home and up controls and lock the drawer closed, which
        // onOptionsItemSelected and onBackPressed rely on; every other fragment restores both.
        // This runs before the base class swaps the fragment.
        if (fragment instanceof DoAppFragmentInterface && ((DoAppFragmentInterface) fragment).isModal()) {
            // Change Status of ActionBar
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // Change Drawer State
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // Change Status of ActionBar
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Change Drawer State
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        super.setFragment(fragment, inAnimation, outAnimation, addToBackStack);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the drawer views, attaches the menu adapter and builds the toolbar toggle. It needs
     * mToolbar and the support action bar, so onCreate calls it after setSupportActionBar.
     */
    private void initNavDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerMenu = (RelativeLayout) findViewById(R.id.menu);
        mDrawerList = (ListView) findViewById(R.id.drawer_list_view);

        ImageView photo = (ImageView) findViewById(R.id.drawer_subbranding_photo);
        // The header photo gets a fade-in animation that plays when it is next drawn.
        photo.setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));

        mDrawerListAdapter = new NavDrawerAdapter(getApp(), this);
        mDrawerList.setAdapter(mDrawerListAdapter);

        // Drawer toggle bound to the toolbar
        mDrawerToggleListener = new ActionBarDrawerToggle(/* host Activity */
        this,
        /* DrawerLayout object */
        mDrawerLayout,
        /* nav drawer icon to replace 'Up' caret */
        mToolbar,
        /* "open drawer" description */
        R.string.menu_drawer_open,
        /* "close drawer" description */
        R.string.menu_drawer_close) {

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Taps on the home button are logged before the toggle handles them.
                if(item.getItemId() == android.R.id.home) {
                    postToBus(new GoogleAnalyticEvent("Main Nav Controls", "main menu tapped"));
                }
                return super.onOptionsItemSelected(item);
            }

            @Override
            public void onDrawerClosed(View view) {
                // Called only after closing has finished. The header click handlers call
                // setNextFragment and then close the drawer, so transitionToNextFragment runs
                // after the slide ends.
                supportInvalidateOptionsMenu();
                transitionToNextFragment();
                syncState();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                syncState();
                postToBus(new GoogleAnalyticEvent("Menu Screen"));
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int state) {
                super.onDrawerStateChanged(state);

                // State 0 is DrawerLayout.STATE_IDLE. When the drawer comes to rest closed, the
                // current fragment's action-bar info is posted again so the toolbar matches that
                // fragment; a null event posts nothing.
                switch (state) {
                    case 0: // 0 = Idle
                        if (!isDrawerOpen()) {
                            Fragment fragment = getCurrentFragment();
                            if (fragment != null && fragment instanceof DoAppFragmentInterface) {
                                ActionBarInfoChangeEvent event =
                                        ((DoAppFragmentInterface) fragment).getActionBarInfo(NavDrawerActivity.this, false);
                                if (event != null) {
                                    postToBus(event);
                                }
                            }
                        }
                        break;
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggleListener);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START); // START not left
        mDrawerLayout.setFocusable(false);


        // Enables the home button that the toggle uses as the drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * For a modal fragment the toggle is bypassed, so the home button goes to the base class
     * instead of toggling the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean forceUp = false;
        Fragment fragment = getCurrentFragment();
        if (fragment != null &&
                fragment instanceof DoAppFragmentInterface) {
            forceUp = ((DoAppFragmentInterface) fragment).isModal();
        }

        // Creates drag and toggle behavior of drawer
        if (!forceUp &&
                mDrawerToggleListener.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the drawer through the bus, so the unlocked check in
        // onDrawerChangedEvent still applies.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            postToBus(DrawerChangeEvent.openDrawer());
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Back is tried in order: navigation inside ChatFragment, then closing the search filters,
     * then drawer handling at the root of the back stack, then the base behaviour.
     */
    @Override
    public void onBackPressed() {

        Fragment f = getCurrentFragment();

        // Will allow chat fragment to handle back
        if (f instanceof ChatFragment) {
            ChatFragment.BackButtonEnum action = ((ChatFragment) f).getBackAction();

            // Only the BACK action is consumed here; any other action falls through to the checks
            // below.
            if (action == ChatFragment.BackButtonEnum.BACK) {
                ((ChatFragment) f).goBack();
                return;
            }
        }
        // Is Modal Filter View Being Displayed?
        if (f instanceof SearchDummyFragment) {
            // Requires the search fragment's view to exist and to contain filters_view.
            final View filters = f.getView().findViewById(R.id.filters_view);
            if (filters.getVisibility() == View.VISIBLE) {
                ((SearchDummyFragment) f).hideFilters();
                postToBus(new GoogleAnalyticEvent("Search Control", "search control cancel"));
                return;
            }
        }

        // Run default back operations
        if (mDrawerLayout != null && mDrawerMenu != null) {
            // At the root back never pops: a forced-login screen without an agent finishes the
            // activity; a drawer locked closed, as on a modal screen, resets to the default
            // content and opens the drawer; a closed drawer opens; an open drawer sends the task
            // to the background instead of finishing.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SessionManager session = getState().getSessionManager();
                boolean forceLogin = getState().getExtList().isForceLogin();
                if ((forceLogin && !session.isAgentLoggedIn())) {
                    finish();
                } else {
                    if (DrawerLayout.LOCK_MODE_LOCKED_CLOSED == mDrawerLayout.getDrawerLockMode(Gravity.START)) {
                        setDefaultContent();
                        mDrawerLayout.openDrawer(mDrawerMenu);
                    } else if (!mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                        mDrawerLayout.openDrawer(mDrawerMenu);
                    } else {
                        moveTaskToBack(true);
                    }
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggleListener.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggleListener.onConfigurationChanged(newConfig);
    }

    /**
     * Requires initNavDrawer to have run.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerMenu);
    }

    /**
     * Offers the store page when ExtList's LATEST_VERSION_CODE is above this build's versionCode,
     * unless the user chose never-again or the app has a non-empty external sub-branding client
     * id. A missing key gives -1, which a non-negative versionCode is never below. Example:
     * versionCode 40 with latest 42 shows the dialog; latest 40 does not.
     */
    private void checkForAppUpdate() {
        // getPreferences uses a file named after this activity's runtime class, so each subclass
        // keeps its own copy of these keys.
        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String subbrandingId = getApp().getExternalSubbrandingClientId();

            if (pref.getBoolean(SHOW_UPDATE_AVAILABLE, true) &&
                    info.versionCode < getState().getExtList().getInt(ExtListEnum.LATEST_VERSION_CODE, -1) &&
                    (subbrandingId == null || subbrandingId.length() == 0)) {
                AlertDialog d = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.update_dialog_title)
                    .setMessage(R.string.update_dialog_message)
                    .setPositiveButton(R.string.update_dialog_update_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getApp().getMarketUrl()));
                            startActivity(intent);
                            postToBus(new GoogleAnalyticEvent("Notifications", "update app notification update"));
                        }
                    })
                    .setNegativeButton(R.string.update_dialog_never_again_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editPref = pref.edit();
                            editPref.putBoolean(SHOW_UPDATE_AVAILABLE, false);
                            // commit writes synchronously, so the choice is on disk before the
                            // handler returns.
                            editPref.commit();
                            postToBus(new GoogleAnalyticEvent("Notifications", "update app notification don't ask"));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Backing out only logs; the flag is untouched, so the dialog is offered
                        // again after the next completed load.
                        public void onCancel(DialogInterface dialog) {
                            postToBus(new GoogleAnalyticEvent("Notifications", "update app notification cancel", "cancel"));
                        }
                    })
                    .create();
                d.show();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer doing update check", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Invalid package info.  Cannot send user to get updated version.", e);
        }
    }

    /**
     * Prompts for a rating or feedback once the configured interval has passed since the stored
     * reference time; the first call records now as that time. The first dialog asks whether the
     * user likes the app: yes leads to a rate dialog, no to a feedback dialog. Rate and each
     * never-again store Long.MAX_VALUE; send-feedback and the neutral buttons store the current
     * check time, restarting the wait.
     */
    private void checkForRateApp() {
        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        long firstRun = pref.getLong(APP_FIRST_START_TIME, -1);

        if (firstRun == -1) {
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putLong(APP_FIRST_START_TIME, now);
            editPref.commit();

            firstRun = now;
        }

        ExtList extList = getState().getExtList();
        // Interval in seconds; -1, which a missing key also gives, turns the prompt off.
        final int rateAppWaitInterval = extList.getInt(ExtListEnum.RATE_THIS_APP_WAIT_INTERVAL_SECS, -1);

        if (rateAppWaitInterval > -1) {
            // Elapsed milliseconds are cut to whole seconds. Example: interval 86400 and a
            // reference time 90,000,000 ms ago gives 90000 > 86400, so the prompt shows. With
            // Long.MAX_VALUE stored the difference is negative and never exceeds a non-negative
            // interval.
            if ((now - firstRun) / 1000 > rateAppWaitInterval) {

                // Posted to the UI thread; the button handlers below capture pref and now from
                // this call.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        AlertDialog dcf = new AlertDialog.Builder(NavDrawerActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setCancelable(true)
                                .setTitle(R.string.app_check_feedback_dialog_title)
                                .setMessage(R.string.app_check_feedback_dialog_message)
                                .setPositiveButton(R.string.app_check_feedback_dialog_yes_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog dr = new AlertDialog.Builder(NavDrawerActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                .setCancelable(true)
                                                .setTitle(R.string.rate_app_dialog_title)
                                                .setMessage(R.string.rate_app_dialog_message)
                                                .setPositiveButton(R.string.rate_app_dialog_rate_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // Don't ever ask to rate after the user clicks it.
                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        editPref.putLong(APP_FIRST_START_TIME, Long.MAX_VALUE);
                                                        editPref.commit();

                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse(getApp().getMarketUrl()));
                                                        startActivity(intent);

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "rate app notification rate"));
                                                    }
                                                })
                                                .setNegativeButton(R.string.rate_app_dialog_never_again_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Don't ask again after the user clicks it
                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        editPref.putLong(APP_FIRST_START_TIME, Long.MAX_VALUE);
                                                        editPref.commit();

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "rate app notification don't ask"));
                                                    }
                                                })
                                                .setNeutralButton(R.string.rate_app_dialog_cancel_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel the dialog and set start time to now
                                                        // such that we need to wait another
                                                        // 'rateAppWaitInterval' number of seconds
                                                        // before asking again

                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        // now is the time checkForRateApp ran, not the
                                                        // moment of the click.
                                                        editPref.putLong(APP_FIRST_START_TIME, now);
                                                        editPref.commit();

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "rate app notification cancel"));
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    // Backing out of the rate dialog only logs and keeps
                                                    // the stored time, so the prompt returns after the
                                                    // next completed load.
                                                    public void onCancel(DialogInterface dialog) {
                                                        postToBus(new GoogleAnalyticEvent("Notifications", "rate app notification cancel"));
                                                    }
                                                })
                                                .create();
                                        dr.show();
                                    }
                                })
                                .setNegativeButton(R.string.app_check_feedback_dialog_no_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog dsf = new AlertDialog.Builder(NavDrawerActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                                .setCancelable(true)
                                                .setTitle(R.string.app_send_feedback_dialog_title)
                                                .setMessage(R.string.app_send_feedback_dialog_message)
                                                .setPositiveButton(R.string.app_send_feedback_dialog_send_feedback_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        editPref.putLong(APP_FIRST_START_TIME, now);
                                                        editPref.commit();

                                                        // Replaces the content with the feedback screen.
                                                        sendFeedback();

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "feedback notification send"));
                                                    }
                                                })
                                                .setNegativeButton(R.string.app_send_feedback_dialog_never_again_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Don't ask again after the user clicks it
                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        editPref.putLong(APP_FIRST_START_TIME, Long.MAX_VALUE);
                                                        editPref.commit();

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "feedback notification don't ask"));
                                                    }
                                                })
                                                .setNeutralButton(R.string.app_send_feedback_dialog_cancel_text, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Cancel the dialog and set start time to now
                                                        // such that we need to wait another
                                                        // 'rateAppWaitInterval' number of seconds
                                                        // before asking again

                                                        SharedPreferences.Editor editPref = pref.edit();
                                                        editPref.putLong(APP_FIRST_START_TIME, now);
                                                        editPref.commit();

                                                        postToBus(new GoogleAnalyticEvent("Notifications", "feedback notification cancel"));
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialog) {
                                                        // Backing out of the feedback dialog only logs and
                                                        // keeps the stored time.
                                                        postToBus(new GoogleAnalyticEvent("Notifications", "feedback notification cancel"));
                                                    }
                                                })
                                                .create();
                                        dsf.show();
                                    }
                                })
                                .create();
                        dcf.show();
                    }
                });
            }
        }
    }

    /**
     * Counts rapid taps on the banner. Once more than ten taps come each under 500 ms after the
     * previous, it asks for the debug password from ExtList and turns debug mode on when the text
     * matches. Any slower tap restarts the count at 1 and also turns debug mode off.
     */
    private class DebugModeTapListener implements View.OnClickListener {

        /**
         * Length of the current run of rapid taps.
         */
        private int tapCount;
        /**
         * Time of the previous tap; starts at construction, so a first tap within 500 ms of it
         * counts up from 0.
         */
        private long lastTap;

        public DebugModeTapListener() {
            tapCount = 0;
            lastTap = System.currentTimeMillis();
        }

        @Override public void onClick(View v) {
            final Context context = NavDrawerActivity.this.getApplicationContext();
            final long currentTap = System.currentTimeMillis();
            // Example: taps at 0, 300 and 900 ms give counts 1, 2, then 1 again, because 600 ms
            // passed between the last two.
            if (currentTap - lastTap < 500) {
                ++tapCount;
            } else {
                tapCount = 1;
                Settings.setDebugPref(context, false);
                postToBus(new DebugModeChangedEvent(false));
            }

            lastTap = currentTap;
            // While the run continues past 10, every further rapid tap opens another dialog until
            // a correct password resets the count.
            if (tapCount > 10) {
                final String password = getState().getExtList().getDebugPassword();
                ContextThemeWrapper theme = new ContextThemeWrapper(NavDrawerActivity.this, R.style.Theme_LollipopTheme_Light);
                final EditText input = new EditText(theme);
                // Single-line text input with password masking.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setHint(R.string.settings_debug_password);
                input.setPadding(50, 50, 50, 50);

                AlertDialog.Builder alert = new AlertDialog.Builder(theme);
                alert.setTitle(R.string.settings_debug_title);
                alert.setIcon(R.drawable.ic_action_rooster);
                alert.setView(input);
                alert.setCancelable(false);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Compared exactly, so case matters.
                        if (password.equals(input.getText().toString())) {
                            Toast.makeText(context, R.string.settings_debug_activated, Toast.LENGTH_SHORT).show();
                            // Make the rooster sound...
                            MediaPlayer rooster = MediaPlayer.create(context, R.raw.rooster);
                            // The player releases itself when the sound finishes.
                            rooster.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            rooster.start();
                            Settings.setDebugPref(context, true);
                            postToBus(new DebugModeChangedEvent(true));
                            // Resetting to 1 means another run of rapid taps is needed before the
                            // dialog returns.
                            tapCount = 1;
                        }
                    }
                });

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = alert.create();
                // Shows the soft keyboard with the dialog so the password can be typed at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        }
    }

}
