/*
 * Holds application-wide state: device and link identifiers, cached manifest values, page paths,
 * and the manager objects that subscribe to the app's Otto event bus. The constructor fills in the
 * identifiers, and init starts a background worker that creates and registers the managers. The
 * worker then runs cache setup, static files, subbranding, authentication and contacts in that
 * order, posting LoadingEvents as it goes and checking for interruption between steps.
 * uninitialize interrupts that worker, unregisters every existing manager and clears the state.
 * All bus posts go through the application's UI handler, so subscribers run on that handler's
 * thread and not on the worker.
 */
package com.obdaro.android;

import android.os.Build;
import android.provider.Settings;

import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.events.ConnectivityChangedEvent;
import com.obdaro.android.data.events.LinkIdChangeEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.publishers.ContactsManager;
import com.obdaro.android.publishers.FavoritesManager;
import com.obdaro.android.publishers.FeedbackManager;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.publishers.ListingsManager;
import com.obdaro.android.publishers.LocationManager;
import com.obdaro.android.publishers.MetricManager;
import com.obdaro.android.publishers.SearchManager;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.StaticFileUtil;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.download.DownloadManager;
import com.obdaro.android.util.static_file.AboutStaticParser;
import com.obdaro.android.util.static_file.ChipFiltersStaticParser;
import com.obdaro.android.util.static_file.EulaStaticParser;
import com.obdaro.android.util.static_file.LicenseStaticParser;
import com.obdaro.android.util.static_file.RegLicenseStaticParser;
import com.obdaro.android.util.static_file.StaticFileParser;
import com.squareup.otto.Bus;

import java.util.Locale;

public class AppState {

    private static final String TAG = AppState.class.getSimpleName();

    // Instance Variables.
    private DoAppApplication app;

    /**
     * Starts as the manifest link id and can be overridden by setRuntimeLinkId; resetRuntimeLinkId
     * restores the manifest value.
     */
    private String runtimeLinkId;
    private String uniqueId;
    private String aboutPagePath;
    private String licensePagePath;
    private String regLicensePagePath;
    private String eulaPagePath;

    /**
     * The worker started by fullInitialize; it is cleared by uninitialize or by the worker itself
     * when it finishes.
     */
    private Thread initializationThread;
    private boolean isInitializationStarted;
    private boolean isInitialized;
    /**
     * Set by init; it lets initializeAuthentication log in even when login is forced or the EULA
     * has not been accepted.
     */
    private boolean hasCrashed = false;

    /**
     * Doubles as the marker for whether the managers exist: the worker creates all of them only
     * while this is null, and uninitialize clears it together with them.
     */
    private ExtList extList;
    private Utils.Distribution distribution;

    private SessionManager sessionManager;
    private SearchManager searchManager;
    private FiltersManager filtersManager;
    private FavoritesManager favoritesManager;
    private SubbrandingManager subbrandingManager;
    private ListingsManager listingsManager;
    private LocationManager locationManager;
    private MetricManager metricManager;
    private FeedbackManager feedbackManager;
    private ContactsManager contactsManager;
    private boolean haveRunInitialSearch;

    public AppState(DoAppApplication iApp) {
        app = iApp;
        // No manager exists yet, so this only resets flags and paths; app must already be assigned
        // because uninitialize reads the bus from it.
        uninitialize();

        // Get the id of the device.
        uniqueId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Set the initial runtime link id from the manifest.
        resetRuntimeLinkId();

        // Cache the distribution.
        distribution = app.getDistributionFromManifest();

        // Cache phone properties.
        Utils.cachePhoneProperties(app.getApplicationContext());
    }

    /**
     * Returns at once; initialization continues on a background thread, and callers learn of
     * progress through LoadingEvents and isInitialized.
     */
    public void init(boolean crashed) {
        hasCrashed = crashed;
        fullInitialize();
    }

    public void uninitialize() {
        // Copied to a local so the worker clearing the field when it finishes cannot make it null
        // between the check and the interrupt.
        Thread thread = initializationThread;
        if (thread != null) {
            synchronized (thread) {
                // Interrupting only sets a flag: the worker finishes its current step and stops at
                // its next isInterrupted check.
                thread.interrupt();
            }
        }

        isInitializationStarted = false;
        initializationThread = null;
        isInitialized = false;
        aboutPagePath = null;
        licensePagePath = null;
        regLicensePagePath = null;
        eulaPagePath = null;
        extList = null;

        // Each manager the worker registered is unregistered here; a null field means that manager
        // was never created.
        Bus bus = app.getBus();

        if (sessionManager != null) {
            bus.unregister(sessionManager);
        }

        if (searchManager != null) {
            bus.unregister(searchManager);
        }

        if (filtersManager != null) {
            bus.unregister(filtersManager);
        }

        if (favoritesManager != null) {
            bus.unregister(favoritesManager);
        }

        if (subbrandingManager != null) {
            bus.unregister(subbrandingManager);
        }

        if (listingsManager != null) {
            bus.unregister(listingsManager);
        }

        if (feedbackManager != null) {
            bus.unregister(feedbackManager);
        }

        if (locationManager != null) {
            bus.unregister(locationManager);
        }

        if (metricManager != null) {
            // Ends the metric session started at the end of a successful initialization, before
            // unregistering.
            metricManager.endSession();
            bus.unregister(metricManager);
        }

        if (contactsManager != null) {
            bus.unregister(contactsManager);
        }

        // Clearing the managers together with extList lets the next fullInitialize create a fresh
        // set.
        sessionManager = null;
        searchManager = null;
        favoritesManager = null;
        filtersManager = null;
        subbrandingManager = null;
        listingsManager = null;
        locationManager = null;
        metricManager = null;
        feedbackManager = null;
        contactsManager = null;
        haveRunInitialSearch = false;
    }

    private void fullInitialize() {

        isInitializationStarted = true;

        initializationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Posts are queued on the UI handler, so this returns at once and the events reach
                // subscribers later, in posting order.
                postToBus(R.string.loading_started, LoadingEvent.Type.NONE);

                // Initialize tracked properties.
                if (extList == null) {
                    extList = new ExtList(app);

                    Bus bus = app.getBus();

                    sessionManager = new SessionManager(app);
                    searchManager = new SearchManager(app);
                    filtersManager = new FiltersManager(app);
                    favoritesManager = new FavoritesManager(app);
                    subbrandingManager = new SubbrandingManager(app);
                    listingsManager = new ListingsManager(app);
                    metricManager = new MetricManager(app);
                    feedbackManager = new FeedbackManager(app);
                    locationManager = new LocationManager(app);
                    contactsManager = new ContactsManager(app);

                    // Registration starts only after every manager is constructed, so no manager
                    // receives bus events before its peers exist.
                    bus.register(sessionManager);
                    bus.register(searchManager);
                    bus.register(filtersManager);
                    bus.register(favoritesManager);
                    bus.register(subbrandingManager);
                    bus.register(listingsManager);
                    bus.register(feedbackManager);
                    bus.register(locationManager);
                    bus.register(metricManager);
                    bus.register(contactsManager);
                }

                Log.d(TAG, "Initializing App...");

                try {
                    // Each step is preceded by this check; the thrown exception lands in the catch
                    // below, so a cancellation is logged and reported with a
                    // ConnectivityChangedEvent just like a failed step.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    postToBus(R.string.loading_cache, LoadingEvent.Type.LOCATION);

                    // Setup the cache.
                    if (!DownloadManager.isCacheSet()) {
                        DownloadManager.setCache(app.getCacheDir());
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    // Each LoadingEvent pairs the text of the step about to run with the type of
                    // the step just finished: here the static-files text goes out with CACHE.
                    postToBus(R.string.loading_static_files, LoadingEvent.Type.CACHE);

                    // Fetch/load the Static Files.
                    StaticFileUtil.updateStaticFiles(app);

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    postToBus(R.string.loading_branding, LoadingEvent.Type.STATIC_FILES);

                    // See if we need to subbrand.
                    if (!subbrandingManager.isSubbranded()) {
                        subbrandingManager.doSubbranding();
                    } else {
                        // When already subbranded, subscribers still receive a SubbrandingEvent,
                        // built with true and a null second argument.
                        postToBus(new SubbrandingEvent(subbrandingManager.isSubbranded(), null));
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    postToBus(R.string.loading_authentication, LoadingEvent.Type.SUBBRANDING);

                    // See if we need to login.
                    if (!sessionManager.isLoggedIn()) {
                        initializeAuthentication();
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    postToBus(R.string.loading_contacts, LoadingEvent.Type.AUTHENTICATION);

                    if (!contactsManager.hasContacts()) {
                        contactsManager.loadContacts();
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Initialization Canceled");
                    }

                    postToBus(R.string.loading_complete, LoadingEvent.Type.CONTACTS);

                    // Set App State now that we are done initializing.
                    isInitialized = true;
                    isInitializationStarted = false;

                    postToBus(R.string.loading_complete, LoadingEvent.Type.COMPLETE);

                    // Start the metric Manager
                    metricManager.startSession();
                } catch (Exception ex) {
                    // Any exception from a step, including the cancellation above, skips the
                    // remaining steps, leaves isInitialized false and posts a disconnected
                    // ConnectivityChangedEvent.
                    Log.e(TAG, "Initialization Failed.", ex);
                    postToBus(new ConnectivityChangedEvent(app, false));
                }

                // After uninitialize and a new init, a newer worker may own the field; only the
                // current worker clears it, so that newer reference is kept.
                if (initializationThread == Thread.currentThread()) {
                    initializationThread = null;
                }
            }
        });

        initializationThread.start();
    }

    public void resetRuntimeLinkId() {
        runtimeLinkId = app.getLinkIdFromManifest();
        // Only this path posts a LinkIdChangeEvent; setRuntimeLinkId changes the id without
        // notifying anyone.
        postToBus(new LinkIdChangeEvent(runtimeLinkId));
    }

    public void setRuntimeLinkId(String iLinkId) {
        runtimeLinkId = iLinkId;
    }

    public DoAppApplication getApp() {
        return app;
    }

    public synchronized boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Decides whether to auto-login and with which credential type. Without a crash, it returns
     * when login is forced, or when the EULA is required but has no accepted date. Otherwise it
     * logs in as agent if the last login was agent and agent credentials were saved or the app
     * crashed. If the last login was not agent and consumer credentials were saved, it logs in
     * with the last login type. Every credential value comes from stored preferences.
     */
    private void initializeAuthentication() {

        boolean eulaHandled;

        // Example: the EULA is required for agents, there is no accepted date and no crash;
        // eulaHandled is false and the method returns before any login.
        if (extList.isShowEULAForAgentLogin() || extList.isShowEULAForEveryoneLogin()) {
            // If the Eula was accepted, check that the date was captured in preferences.
            eulaHandled = sessionManager.getEulaAcceptedDate() != null;
        } else {
            eulaHandled = true;
        }

        boolean forceLogin;

        if (extList.isForceLogin() && (!sessionManager
                .hasPersistedAgentCredentials()) || sessionManager.shouldForceLogin()) {
            // Force login is on without saved agent credentials,
            // OR
            // the session manager asks for a forced login.
            forceLogin = true;
        } else {
            forceLogin = false;
        }

        /*	Should we login according to the following EULA Logic?
            *  	1. If we have crashed, log in again.
			*	2. If login is forced, or the EULA needs to be handled for the
			*	   current user type and is not handled (eulaAcceptedDate == null), just return.
			*/
        if (!hasCrashed && (forceLogin || !eulaHandled)) {
            // Only auto-login if we crashed, or login is not forced and the EULA is handled.
            return;
        }

        // We should now decide if we're going to use consumer or agent credentials
        // for login.
        //
        //   Rules:
        //    1. If last login type was agent and agent credentials were saved
        //       or we crashed, login as agent.
        if (sessionManager.getLastLoginType() == LoginType.AGENT) {
            //   Persisted agent credentials exist or we crashed. Log in using agent credentials.
            if (sessionManager.hasPersistedAgentCredentials() || hasCrashed) {
                // Log in using agent credentials.
                sessionManager.login(
                        LoginType.AGENT,
                        sessionManager.getUserNamePreference(),
                        sessionManager.getPasswordPreference(),
                        sessionManager.getPinPreference(),
                        sessionManager.getRetsAuthServerKeyPreference());
            }
            // 	  Otherwise do nothing, we need agent credentials for the app to work.
        }
        //    2. If last login type was consumer and consumer credentials were saved,
        //       login as consumer.
        else if (sessionManager.hasPersistedConsumerCredentials()) {
            // Log in using previous consumer type and credentials.
            sessionManager.login(
                    sessionManager.getLastLoginType(),
                    sessionManager.getUserNamePreference(),
                    sessionManager.getPasswordPreference(),
                    sessionManager.getPinPreference(),
                    sessionManager.getRetsAuthServerKeyPreference());
        }
        //    3. Otherwise do nothing, there are no consumer credentials to log with.
    }

    /**
     * Any manager that is still null, as before initialization or after uninitialize, is replaced
     * by an empty agent id and code and by 0.0 for latitude and longitude.
     */
    private AppMetaData createMetaData(AppMetaDataAction iAction) {
        return new AppMetaData(getUniqueId(), getLinkId(), Utils.getAppVersion(),
                               Utils.getAppVersionCode(),
                               // Android Specific.
                               "Android API " + Build.VERSION.SDK_INT, "Android " + Build.VERSION.RELEASE,
                               Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BRAND + ")",
                               //  end Android Specific
                               subbrandingManager == null ? "" : subbrandingManager.getAgentId(),
                               subbrandingManager == null ? "" : subbrandingManager.getAgentCode(),
                               Locale.getDefault().toString(),
                               locationManager == null ? 0.0 : locationManager.getCurrentLocation()
                                       .getLatitude(),
                               locationManager == null ? 0.0 : locationManager.getCurrentLocation()
                                       .getLongitude(), iAction
        );
    }

    /**
     * extList, filtersManager and sessionManager are null until the worker creates them, so an
     * earlier call yields null entries; the five parsers built here are new on every call.
     */
    public StaticFileParser[] getStaticFileParsers() {
        return new StaticFileParser[] {
                extList,
                filtersManager,
                sessionManager,
                new AboutStaticParser(this),
                new LicenseStaticParser(this),
                new RegLicenseStaticParser(this),
                new EulaStaticParser(this),
                new ChipFiltersStaticParser(this)
        };
    }

    public String getLinkId() {
        return runtimeLinkId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public ExtList getExtList() {
        return extList;
    }

    public Utils.Distribution getDistribution() {
        return distribution;
    }

    /**
     * Builds metadata without an action; both overloads create a new object on every call.
     */
    public AppMetaData getMetaData() {
        return getMetaData(null);
    }

    public AppMetaData getMetaData(AppMetaDataAction iAction) {
        return createMetaData(iAction);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    public FiltersManager getFiltersManager() {
        return filtersManager;
    }

    public SubbrandingManager getSubbrandingManager() {
        return subbrandingManager;
    }

    public ListingsManager getListingsManager() {
        return listingsManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }

    public MetricManager getMetricManager() {
        return metricManager;
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    public ContactsManager getContactsManager() {
        return contactsManager;
    }

    /**
     * The page paths keep the last value set until uninitialize clears them to null.
     */
    public String getAboutPagePath() {
        return aboutPagePath;
    }

    public void setAboutPagePath(String aboutPagePath) {
        this.aboutPagePath = aboutPagePath;
    }

    public String getLicensePagePath() {
        return licensePagePath;
    }

    public void setLicensePagePath(String licensePagePath) {
        this.licensePagePath = licensePagePath;
    }

    public String getRegLicensePagePath() {
        return regLicensePagePath;
    }

    public void setRegLicensePagePath(String regLicensePagePath) {
        this.regLicensePagePath = regLicensePagePath;
    }

    public String getEulaPagePath() {
        return eulaPagePath;
    }

    public void setEulaPagePath(String eulaPagePath) {
        this.eulaPagePath = eulaPagePath;
    }

    /**
     * Only ever set to true; uninitialize is the only place that resets it.
     */
    public boolean isHaveRunInitialSearch() {
        return haveRunInitialSearch;
    }

    public void setHaveRunInitialSearch() {
        this.haveRunInitialSearch = true;
    }

    private void postToBus(int loadingText, LoadingEvent.Type type) {
        postToBus(new LoadingEvent(loadingText, type));
    }

    /**
     * The event is captured and posted later from the UI handler, so this can be called from the
     * worker thread without waiting on subscribers.
     */
    private void postToBus(final Object event) {

        app.getUiHandler().post(new Runnable() {

            @Override
            public void run() {
                app.getBus().post(event);
            }
        });
    }

}
