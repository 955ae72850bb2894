/*
 * Provides the shared screen logic for showing one property listing: subclasses supply the layout,
 * the current listing and its fragment, while this class wires up the row of option buttons and
 * carries out each button's action. Setup runs through doInitStuff, either directly from onCreate
 * or from afterAppInitialization after an InitializeEvent is posted when the app state is not yet
 * initialized. updateOptionsButtons rebuilds the button row from the listing's allowed actions,
 * and each button press also posts an analytics event tagged with the listing's MLS id. Camera and
 * edit-listing results come back through onActivityResult, which first forwards them to the
 * current fragment.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdaro.ads.calculator.calculate.CalculateActivity;
import com.obdaro.ads.calculator.calculate.Constants;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.events.InitializeEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.listings.Action;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.my_photos.MyPhotosJournal;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.MyPhotosUtil;
import com.obdaro.android.util.ShareUtil;
import com.obdaro.android.util.compat.CompatUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public abstract class DefaultListingDetailsActivity extends BaseActivity implements ListingDetailsActivityInterface
{

    private final static String TAG = DefaultListingDetailsActivity.class.getSimpleName();

    /**
     * Key paired with the listing's unique id in the show-on-map navigation event.
     */
    public static String MLS_ID = TAG + ":MLSID";
    public static String MLS_ID_LIST = TAG + ":MLSID_LIST";

    /**
     * Request code for the edit-listing flow; onActivityResult then reads result codes 0, 1 and 3
     * for it.
     */
    public static final int EDIT_LISTING_RETURN_CODE = 2;
    /**
     * Request code sent with the camera intent so onActivityResult can tell the photo result
     * apart.
     */
    private static final int TAKE_PHOTO_RETURN_CODE = 1;

    /**
     * Target file for the camera output, set by onTakePhoto and read back when the camera returns.
     */
    private File nextPhotoPath = null;
    /**
     * Listing search service URL from the ExtList; stays null until doInitStuff has run.
     */
    private String detailsUrl;
    private MyPhotosJournal photoDb;
    private ProgressDialog progressDialog;
    /**
     * Holds the edit-success dialog so dismissAlert can close it later.
     */
    protected AlertDialog alert;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewLayout());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Journal handed out through getPhotosJournal.
        photoDb = new MyPhotosJournal(this);

        // When the app state is not ready, initialization is requested and doInitStuff waits for
        // afterAppInitialization; otherwise it runs at once.
        if (!getApp().getState().isInitialized())
        {
            getApp().getBus().post(new InitializeEvent());
        }
        else
        {
            doInitStuff();
        }
    }

    @Override
    public void afterAppInitialization()
    {
        super.afterAppInitialization();
        doInitStuff();
    }

    /**
     * Reads the details URL and attaches a click listener to each of the eight option buttons,
     * each of which runs its handler and then posts an analytics event with the current MLS id. It
     * is final so subclasses cannot change this wiring, and it ends by hiding every button until
     * updateOptionsButtons decides which ones to show.
     */
    public final void doInitStuff()
    {

        // Read only once the app state is initialized, which is why this lives here and not in
        // onCreate.
        detailsUrl = getState().getExtList().getListingSearchWebServiceUrl();

        findViewById(R.id.listingDetailOptionsContactAgent).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onContactAgentButtonPress(v);

                postToBus(new GoogleAnalyticEvent("Details Controls", "details contact agent", getCurrentMlsDisplayable()));
            }
        });

        findViewById(R.id.listingDetailOptionsDirections).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGetDirectionsPress(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details directions", getCurrentMlsDisplayable()));
            }
        });
        findViewById(R.id.listingDetailOptionsScheduleShowing).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSchedulerButtonPress(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details schedule showing", getCurrentMlsDisplayable()));
            }
        });
        findViewById(R.id.listingDetailOptionsShare).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onShareButtonPress(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details listing shared", getCurrentMlsDisplayable()));
            }
        });
        findViewById(R.id.listingDetailOptionsShowOnMap).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onShowOnMapButtonPress(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details map listing", getCurrentMlsDisplayable()));
            }
        });

        findViewById(R.id.listingDetailOptionsPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePhoto(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details add user photo", getCurrentMlsDisplayable()));
            }
        });

        findViewById(R.id.listingDetailOptionsEditListing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditListing(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details edit listing", getCurrentMlsDisplayable()));
            }
        });

        findViewById(R.id.listingDetailOptionsCalculator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalculatorPress(v);
                postToBus(new GoogleAnalyticEvent("Details Controls", "details calculator", getCurrentMlsDisplayable()));
            }
        });

        // Buttons start hidden; only updateOptionsButtons makes them visible again.
        initOptionButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Logs a screen view each time the activity comes to the foreground.
        postToBus(new GoogleAnalyticEvent("Details Screen"));

        // Paired with unregister in onPause, so registration lasts only while the screen is in the
        // foreground.
        register();
    }

    @Override
    protected void onPause()
    {
        unregister();

        super.onPause();
    }

    @Override
    public View getOptionsMenuView()
    {

        return findViewById(R.id.listingDetailOptionsLayout);
    }

    @Override
    public View getOptionsMenuAnchorView()
    {
        return findViewById(R.id.optionsAnchor);
    }

    public abstract Listing getCurrentListing();

    public File getNextPhotoPath() {
        return nextPhotoPath;
    }

    public void setNextPhotoPath(File nextPhotoPath) {
        this.nextPhotoPath = nextPhotoPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //nasty, but fragments have no method to access onActivityResult of its underlying activity
        // and that's where this method is called. So, we call it here manually
        if (getCurrentListingFragment() != null)
        {
            getCurrentListingFragment().onActivityResult(requestCode, resultCode, data);
        }
        // For the edit flow, result code 0 shows a success dialog, 1 an invalid-request toast and
        // 3 a server-error toast; any other code is ignored.
        switch (requestCode)
        {
            case TAKE_PHOTO_RETURN_CODE:
                // A capture is recorded only when it succeeded and both a fragment and a pending
                // file exist: the photo is logged under the listing's MLS key and id with the
                // current time, and then the gallery reloads its local photos.
                if (RESULT_OK == resultCode)
                {
                    if (getCurrentListingFragment() != null && getNextPhotoPath() != null)
                    {
                        new MyPhotosJournal(DefaultListingDetailsActivity.this).addPhoto(getCurrentListing().getUniqueId().getMlsKey(), getCurrentListing().getMlsId(), getNextPhotoPath().getAbsolutePath(), System.currentTimeMillis());
                        getCurrentListingFragment().updateGalleryWithLocalPhotos();
                    }
                }
                break;
            case EDIT_LISTING_RETURN_CODE:
                switch (resultCode)
                {

                    case 1:
                        Toast.makeText(this, R.string.edit_listing_fail_invalid_request_dialog_message, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(this, R.string.edit_listing_fail_server_error_dialog_message, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        alert = new AlertDialog.Builder(this)
                                .setMessage(R.string.edit_listing_success_dialog_message)
                                .create();
                        alert.show();
                        break;
                }
                break;
        }
    }

    public abstract Listing getListing(KeySearchData data);

    public abstract int getContentViewLayout();

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        switch (item.getItemId())
        {
            // The toolbar home arrow acts like the back button, which also posts a close analytics
            // event.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    protected abstract void reloadCurrentFragment();

    @Override
    public void setFragment(Fragment fragment)
    {
        super.setFragment(fragment);

        // Any fragment swap hides the option row; updateOptionsButtons is what shows it again.
        findViewById(R.id.listingDetailOptionsLayout).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        postToBus(new GoogleAnalyticEvent("Details Controls", "details close", getCurrentMlsDisplayable()));
    }

    @Override
    public void setDefaultContent()
    {
        setContentView(getContentViewLayout());
    }

    @Override
    public String getDetailsUrl()
    {
        return detailsUrl;
    }

    public MyPhotosJournal getPhotosJournal()
    {
        return photoDb;
    }

    public abstract ListingDetailsFragment getCurrentListingFragment();

    /**
     * Builds a Google Maps driving-directions URL from the device location to the listing, with
     * each point a UTF-8 URL-encoded lat,lon pair and the literal My Location used as the start
     * when the device position is unknown. Example: no device location and a listing at 40.0,
     * -75.5 give saddr=My+Location and daddr=40.0%2C-75.5. A null listing or one without valid
     * coordinates gives a null destination, and then the bare maps URL is returned.
     */
    public static String getGoogleMapsUrl(Location currentLocation, Listing listing)
    {
        String start;
        String end;

        if (currentLocation != null)
        {
            double lat = currentLocation.getLatitude();
            double lon = currentLocation.getLongitude();
            try
            {
                start = URLEncoder.encode(lat + "," + lon, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Falls back to the unencoded pair if encoding fails.
                start = lat + "," + lon;
            }
        }
        else
        {
            start = "My Location";
            try
            {
                start = URLEncoder.encode(start, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // ignored
            }

        }
        if (listing != null && Listing.isValidLatLong(listing))
        {
            double lat = listing.getLatitude();
            double lon = listing.getLongitude();
            try
            {
                end = URLEncoder.encode(lat + "," + lon, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                end = lat + "," + lon;
            }
        }
        else
        {
            end = null;
        }

        String ret;

        // start is set on every branch above, so only a missing destination selects the bare maps
        // URL.
        if (start == null || end == null)
        {
            ret = "http://maps.google.com";
        }
        else
        {

            ret = "http://maps.google.com/maps?saddr=" + start + "&daddr=" + end + "&mode=driving";
        }

        Log.d(TAG, "Google Navigation URL: " + ret);

        return ret;
    }

    /**
     * Hides all eight option buttons, found by their ids in the activity layout.
     */
    private void initOptionButtons()
    {
        View getDirections = findViewById(R.id.listingDetailOptionsDirections);
        View showOnMap = findViewById(R.id.listingDetailOptionsShowOnMap);
        View contactAgent = findViewById(R.id.listingDetailOptionsContactAgent);
        View scheduleShowing = findViewById(R.id.listingDetailOptionsScheduleShowing);
        View share = findViewById(R.id.listingDetailOptionsShare);
        View photo = findViewById(R.id.listingDetailOptionsPhoto);
        View editListing = findViewById(R.id.listingDetailOptionsEditListing);
        View calculator = findViewById(R.id.listingDetailOptionsCalculator);

        getDirections.setVisibility(View.GONE);
        showOnMap.setVisibility(View.GONE);
        contactAgent.setVisibility(View.GONE);
        scheduleShowing.setVisibility(View.GONE);
        share.setVisibility(View.GONE);
        photo.setVisibility(View.GONE);
        editListing.setVisibility(View.GONE);
        calculator.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the option row for the current listing. Every button is detached and hidden; the
     * buttons named by the listing's actions are then shown and attached in the order the actions
     * arrive; finally the remaining buttons are appended while still hidden, so each button stays
     * in the layout for the next rebuild. Visible buttons share the row width equally through
     * their layout weight.
     */
    protected void updateOptionsButtons()
    {

        LinearLayout optionsMenu = (LinearLayout) findViewById(R.id.listingDetailOptionsLayoutViewPort);

        // may be different per Activity
        Listing currentListing = getCurrentListing();

        View getDirections = optionsMenu.findViewById(R.id.listingDetailOptionsDirections);
        View showOnMap = optionsMenu.findViewById(R.id.listingDetailOptionsShowOnMap);
        View contactAgent = optionsMenu.findViewById(R.id.listingDetailOptionsContactAgent);
        View scheduleShowing = optionsMenu.findViewById(R.id.listingDetailOptionsScheduleShowing);
        View share = optionsMenu.findViewById(R.id.listingDetailOptionsShare);
        View photo = optionsMenu.findViewById(R.id.listingDetailOptionsPhoto);
        View editListing = optionsMenu.findViewById(R.id.listingDetailOptionsEditListing);
        View calculator = optionsMenu.findViewById(R.id.listingDetailOptionsCalculator);


        // The buttons are looked up inside the viewport, so a null here means the row holds no
        // buttons and nothing is changed.
        if (getDirections != null)
        {

            // Detaching everything first lets the addView calls below reattach buttons in a new
            // order.
            optionsMenu.removeAllViews();

            View[] viewsToAdd = {getDirections, showOnMap, contactAgent, scheduleShowing, share, photo, editListing, calculator};

            for (View v : viewsToAdd)
            {
                v.setVisibility(View.GONE);
            }

            if (currentListing == null)
            {
                getOptionsMenuView().setVisibility(View.GONE);
            }
            else
            {
                getOptionsMenuView().setVisibility(View.VISIBLE);

                // Hook for subclasses to adjust the listing before its actions are read; the base
                // version returns it unchanged.
                currentListing = modifyListingForOptionsMenu(currentListing);

                int viewCount = 0;

                // Shown whenever the listing has an agent, regardless of its actions
                if (currentListing.getListingAgent() == null)
                {
                    contactAgent.setVisibility(View.GONE);
                }
                else
                {
                    // Made visible here but not attached; the final loop appends it unless a
                    // CONTACT_AGENT action attaches it earlier.
                    contactAgent.setVisibility(View.VISIBLE);
                    viewCount++;
                }

                List<Action> allowedActions = currentListing.getActions();
                if (allowedActions != null && !allowedActions.isEmpty())
                {
                    for (Action act : allowedActions)
                    {
                        switch (act.getType())
                        {
                            case GET_DIRECTIONS:
                                viewCount++;
                                Log.d(TAG, "Showing Get Directions");
                                getDirections.setVisibility(View.VISIBLE);
                                optionsMenu.addView(getDirections);
                                break;
                            case SHOW_LISTING:
                                viewCount++;
                                Log.d(TAG, "Showing Show Listing");
                                showOnMap.setVisibility(View.VISIBLE);
                                optionsMenu.addView(showOnMap);
                                break;
                            case CONTACT_AGENT:
                                viewCount++;
                                Log.d(TAG, "Showing Contact Agent");
                                contactAgent.setVisibility(View.VISIBLE);
                                optionsMenu.addView(contactAgent);
                                break;
                            case WEB_UI:
                                viewCount++;
                                Log.d(TAG, "Showing Schedule Viewing");
                                scheduleShowing.setVisibility(View.VISIBLE);
                                optionsMenu.addView(scheduleShowing);
                                break;
                            case SHARE:
                                viewCount++;
                                Log.d(TAG, "Showing Share");
                                share.setVisibility(View.VISIBLE);
                                optionsMenu.addView(share);
                                break;
                            case ADD_PHOTO:
                                // Shown only when some installed activity can handle an image
                                // capture intent.
                                if (isPhotoCapabilityAvailable())
                                {
                                    viewCount++;
                                    Log.d(TAG, "Showing Add Photo");
                                    photo.setVisibility(View.VISIBLE);
                                    optionsMenu.addView(photo);
                                }
                                else {
                                    Log.d(TAG, "Not showing Add Photo because nothing can handle ACTION_IMAGE_CAPTURE intent");
                                }
                                break;
                            case EDIT_LISTING_DATA:
                                // Counted and made visible only for a logged-in agent when the
                                // action has data; the button is attached in both cases and stays
                                // hidden otherwise.
                                if (getState().getSessionManager().isAgentLoggedIn() && act.getData() != null)
                                {
                                    viewCount++;
                                    Log.d(TAG, "Showing Edit Listing");
                                    editListing.setVisibility(View.VISIBLE);
                                }
                                optionsMenu.addView(editListing);
                                break;
                            case LISTING_CALCULATOR:
                                viewCount++;
                                Log.d(TAG, "Showing Mortgage Calculator");
                                calculator.setVisibility(View.VISIBLE);
                                optionsMenu.addView(calculator);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // get the new weight for the increase in buttons so we don't mess up the length
                float newWeight = 1.0f / viewCount;
                // don't really need to get this lookin pritty for 0, as we won't seem them anyhow
                for (View v : viewsToAdd)
                {
                    ((LinearLayout.LayoutParams) v.getLayoutParams()).weight = newWeight;
                    // Each button gets weight 1/viewCount, so four visible buttons get 0.25 each;
                    // GONE buttons take no space. A button already attached above has a parent, so
                    // addView throws and the button stays where the action loop put it.
                    try
                    {
                        optionsMenu.addView(v);
                    }
                    catch (IllegalStateException ie)
                    {
                        // this happens if visible (we already added it above). Just ignore
                    }
                }
                // Centers the row when its last measured width is narrower than the screen and
                // left-aligns it otherwise; that width comes from the previous layout pass,
                // because the new pass only happens after requestLayout.
                if (optionsMenu.getMeasuredWidth() < CompatUtils.getScreenSize(this).x)
                {
                    ((FrameLayout.LayoutParams) optionsMenu.getLayoutParams()).gravity = Gravity.CENTER;
                }
                else
                {
                    ((FrameLayout.LayoutParams) optionsMenu.getLayoutParams()).gravity = Gravity.LEFT;
                }
                optionsMenu.requestLayout();
            }
        }
    }

    /**
     * Closes the edit-success dialog only if one exists and is still showing.
     */
    protected void dismissAlert()
    {
        if (alert != null && alert.isShowing())
        {
            alert.dismiss();
        }
    }

    /**
     * Asks the package manager for activities that match an image capture intent with the default
     * category; an empty list keeps the add-photo button hidden.
     */
    private boolean isPhotoCapabilityAvailable()
    {
        Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(callCameraApplicationIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    protected Listing modifyListingForOptionsMenu(Listing listing)
    {
        return listing;
    }

    public void onGetDirectionsPress(View v)
    {

        // get directions

        // may be different per Activity
        Listing currentListing = getCurrentListing();

        // Directions need valid listing coordinates; otherwise a toast reports missing location
        // data.
        if (Listing.isValidLatLong(currentListing))
        {
            // Try forcing an update so that we give google a chance to show location from this device
            getState().getLocationManager().forceUpdateCurrentLocation();
            Location currentLocation = getState().getLocationManager().getCurrentLocation();
            // A null device location yields My Location as the start point.
            String path = getGoogleMapsUrl(currentLocation, currentListing);

            // Opens the URL in whatever app handles a view intent for it.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(path));

            startActivity(browser);
        }
        else
        {
            toast(R.string.detail_listing_no_location_data);
        }
    }

    public void onShowOnMapButtonPress(View view)
    {
        Listing listing = getCurrentListing();

        if (Listing.isValidLatLong(listing))
        {
            // Navigation is handed to a bus event that carries the listing's unique id under
            // MLS_ID.
            postToBus(new NavigationActionEvent(NavActionEnum.SHOW_ON_MAP, new Pair<>(MLS_ID, listing.getUniqueId())));
        }
        else
        {
            toast(R.string.detail_listing_no_location_data);
        }
    }

    public void onShareButtonPress(View v)
    {

        Listing currentListing = getCurrentListing();
        ExtList extList = getState().getExtList();
        SessionManager sessionManager = getState().getSessionManager();
        SubbrandingManager sbManager = getState().getSubbrandingManager();

        // ShareUtil builds the share intent from the listing together with the ExtList, session
        // and subbranding state.
        Intent sendIntent = ShareUtil.createShareListingIntent(this, currentListing, extList, sessionManager, sbManager);

        startActivity(sendIntent);
    }

    public void onContactAgentButtonPress(View v)
    {
        Listing currentListing = getCurrentListing();

        Intent intent = new Intent(this, SingleFragmentActivity.class);
        Bundle args = new Bundle();
        // SingleFragmentActivity gets the fragment class by canonical name, with the agent and the
        // listing as serializable extras.
        args.putString("EXTRA_FRAGMENT_CLASS", ContactAgentFragment.class.getCanonicalName());

        args.putSerializable(ContactAgentFragment.EXTRA_LISTING_AGENT, getAgentToContact(currentListing));
        args.putSerializable(ContactAgentFragment.EXTRA_LISTING, currentListing);

        intent.putExtras(args);

        startActivity(intent);
    }

    /**
     * A logged-in agent always gets the listing's own agent. Otherwise a subbranded app uses its
     * selected agent and falls back to the listing agent when none is selected. The result is null
     * if the chosen source has no agent.
     */
    private ListingAgent getAgentToContact(Listing listing)
    {
        ListingAgent agentToContact = null;
        SessionManager sessionManager = getState().getSessionManager();
        if (sessionManager != null && sessionManager.isAgentLoggedIn())
        {// agent listing logged in use listing agent
            agentToContact = listing.getListingAgent();
        }
        else
        {
            SubbrandingManager subbrandingManager = getState().getSubbrandingManager();
            if (subbrandingManager != null && subbrandingManager.isSubbranded())
            {// subbranded use selected agent if exists
                agentToContact = subbrandingManager.getSelectedAgent();
            }
            if (agentToContact == null)
            {
                // fallback use listing agent
                agentToContact = listing.getListingAgent();
            }
        }
        return agentToContact;
    }

    public void onSchedulerButtonPress(View v)
    {

        // may be different per Activity
        Listing currentListing = getCurrentListing();

        // Opens the web loader once for each action whose id equals schedulerDoapp, passing that
        // action's URL.
        for (Action a : currentListing.getActions())
        {
            if (a.getId().equals("schedulerDoapp"))
            {
                String url = a.getUrl();

                Intent intent = new Intent(this, WebLoaderFragmentActivity.class);

                Bundle args = new Bundle();
                args.putString(WebLoaderFragment.EXTRA_URL, url);

                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    public void onTakePhoto(View v)
    {
        // Creates the directories for the listing's MLS key before picking the next photo file.
        // That file is kept in nextPhotoPath so the result handler can record it, and the camera
        // writes to it through EXTRA_OUTPUT.
        Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // get external storage dir.
        MyPhotosUtil.createDirectories(getCurrentListing().getUniqueId().getMlsKey(), getPackageName());
        nextPhotoPath = MyPhotosUtil.getNextUserPhoto(getCurrentListing().getUniqueId().getMlsKey(), getPackageName());
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(nextPhotoPath));
        startActivityForResult(takePhotoIntent, TAKE_PHOTO_RETURN_CODE);
    }

    public void onEditListing(View v) {
        // Passes the edit URLs at indexes 0 and 1 plus the listing's unique id to the fragment's
        // shared edit handler.
        ListingDetailsFragment.onEditListingPress(DefaultListingDetailsActivity.this,
                getCurrentListing().getEditListingUrl(0),
                getCurrentListing().getEditListingUrl(1),
                getCurrentListing().getUniqueId());
    }

    public void onCalculatorPress(View v) {
        Listing currentListing = getCurrentListing();
        ExtList extList = getState().getExtList();

        // The calculator gets the price as its display string, along with the email and link
        // settings from the ExtList.
        String housePrice = currentListing.getDisplayablePrice();
        String serviceMailId = extList.getCalculatorPrequalifyEmail();
        String shopRatesLink = extList.getCalculatorShopRatesUrl();
        String creditCheckLink = extList.getCalculatorCreditCheckUrl();

        Intent intent = new Intent(this, CalculateActivity.class);

        intent.putExtra(Constants.BUNDLE_HOUSEPRICE, housePrice);
        intent.putExtra(Constants.BUNDLE_SERVICEEMAILID, serviceMailId);
        intent.putExtra(Constants.BUNDLE_SHOPRATESLINK, shopRatesLink);
        intent.putExtra(Constants.BUNDLE_CREDITCHECKLINK, creditCheckLink);

        startActivity(intent);
    }

    /**
     * Analytics label for the current listing: its MLS id, or an empty string when reading the
     * listing throws, since any exception is swallowed.
     */
    private String getCurrentMlsDisplayable() {
        String mlsDisplayable = "";
        try {
            Listing listing = getCurrentListing();
            mlsDisplayable = listing.getMlsId();

        } catch (Exception e) {}
        return mlsDisplayable;
    }
}
