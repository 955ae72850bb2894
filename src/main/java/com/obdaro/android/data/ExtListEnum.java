package com.obdaro.android.data;

/**
 * Each constant's name() is the exact key in the extlist JSON and in the stored preferences.
 * Renaming a constant changes which key is read. Lookups use name(), not ordinal, so reordering is
 * harmless.
 */
public enum ExtListEnum {
	SEARCH_FOR_ME_QUERY,
	DOAPP_RADIUS_FILTER_ID,
	DEFAULT_AROUNDME_RADIUS,
	
	LOGIN_TERM_AGREE_SERVICE,
	/**
	 * 1 shows the EULA before agent login, 2 on the main login screen.
	 */
	POST_LOGIN_TERM_AGREE,
	LOGIN_MODE,
	AGENT_LOGIN_TYPE,
	AGENT_LOGIN_PERSIST_CREDS,
	AGENT_SEARCH_WEB_SERVICE_URL,
	SUBBRANDING_WEB_SERVICE_URL,
	COMMUNICATIONS_URL,
	COMMUNICATIONS_URL_UNREAD,
	SUBBRANDING_BRANDING_KEY_LABEL,
	SUBBRANDING_REQUEST_KEY_EMAIL,
	CONTACT_SEARCH_WEB_SERVICE_URL,
	SAVED_SEARCH_WEB_SERVICE_URL,
	AGENT_LOGIN_WEB_SERVICE_URL,
	DEFAULT_ZOOM_SPAN,
	ENABLE_CURRENT_LOCATION_AS_DEFAULT,
	DEFAULT_LAT,
	DEFAULT_LNG,
	DEFAULT_POSTAL_CODE,
	DEFAULT_DMA_CODE,
	
	APP_BUSINESS_NAME,
	APP_BUSINESS_NAME_AUTH,
	APP_OWNER_TITLE,
	APP_OWNER_TITLE_AUTH,
	APP_PROFILE_PHOTO,
	APP_PROFILE_PHOTO_AUTH,
	APP_CONTACT_CELL,
	APP_CONTACT_CELL_AUTH,
	APP_CONTACT_WORK,
	APP_CONTACT_WORK_AUTH,
	APP_CONTACT_EMAIL,
	APP_CONTACT_EMAIL_AUTH,
	APP_PERSONAL_WEB_LINK,
	APP_PERSONAL_WEB_LINK_AUTH,
	APP_BUSINESS_WEB_LINK,
	APP_BUSINESS_WEB_LINK_AUTH,
	/**
	 * Any set value other than 0 enables remembering the username. Unset disables it.
	 */
	ENABLE_REMEMBER_ME_FOR_USER_NAME,
	APP_DEVELOPER_WEB_LINK,

	/**
	 * Web services & data files
	 */
	LISTING_SEARCH_WEB_SERVICE_URL,
	FAVORITE_WEB_SERVICE_URL, 
	SHARE_APP_WEB_SERVICE_URL, 
	ENABLE_LIST_SEARCH_RESULTS_AS_DEFAULT_VIEW,
	
	/**
	 * Ad networks and config data
	 */
	AD_NETWORK_REFRESH_INTERVAL,
	AD_NETWORK_ID_ANDROID,
	ENABLE_ADS_ON_HOME_SCREEN,
	ENABLE_ADS_ON_SEARCH_RESULTS,
	ENABLE_ADS_ON_LISTING_DETAILS,

	SEARCH_HINT, // hints for main-menu search tabs
	AGENT_SEARCH_HINT,

	/**
	 * App features
	 */
	ENABLE_FEEDBACK_MAINPAGE,
	FEEDBACK_WEB_SERVICE_URL,
	CRASH_REPORT_WEB_SERVICE_URL,
	ENABLE_OPEN_HOUSE_ACTION_ON_HOME_SCREEN,
	RATE_THIS_APP_WAIT_INTERVAL_SECS,
	APP_GOOGLE_STORE_URL,
	NEW_ANDROID_VERSION,
	/**
	 * Any set value other than 0 enables this.
	 */
	ENABLE_MY_CONTACTS_MAINPAGE,
	ENABLE_AGENT_DIRECTORY_MAINPAGE,
	MY_LISTINGS_SEARCH,
	REMOTE_SAVED_SEARCH_NAME,
	GA_DOAPP_TRACKING_ID,
	GA_CLIENT_TRACKING_ID,
	REMOTE_SAVED_SEARCH_SERVICE_URL,
	SEARCH_FOR_ME_QUERY_JSON,

	WAP_FORGOT_PASSWORD_URL,
	ONE_LINK_BRANDING_URL,
	
	DEBUG_MODE_PASSWORD_ANDROID,
	
	ENABLE_AGENT_CHAT_LISTING_SHARE_FOR_ALL_STATUS,
	DISABLE_AGENT_COMMUNICATIONS,
	DISABLE_CONSUMER_COMMUNICATIONS,

	APP_SUPPORT_LINK_URL,
	SEARCH_SUPPORT_LINK_URL,
	AGENT_BRANDING_KEY_HINT,
	
	/**
	 * Both intervals are in seconds and converted to milliseconds by ExtList. When unset they
	 * default to 10 s and 5 min.
	 */
	HOME_ASSIST_MESSAGE_PICKUP_INTERVAL,
	HOME_ASSIST_MESSAGE_PICKUP_IDLE_INTERVAL,
	/**
	 * Absent means enabled. Only a set value other than 1 turns the service off.
	 */
	HOME_ASSIST_ENABLE_NOTIFICATION_SERVICE,
	
	/**
	 *  Short list of property type names to allow app to display general classification names for hotsheets
	 */
	HOTSHEET_PROP_TYPE_SHORT_NAME,
	/** The maximum number of results to return **/
	MAX_SEARCH_RESULT_COUNT,
	
	/**
	 * Defaults to 50 when unset, the same default as MAX_SEARCH_RESULT_COUNT.
	 */
	MAX_SEARCH_REQUEST_COUNT,
	
	/**
	 * Defaults to 350 when unset.
	 */
	NON_RESTRICTED_STATIC_SEARCH_MAX_COUNT,
	
	LATEST_VERSION_CODE,
	
	/**
	 * Any set value other than 0 disables sharing the app.
	 */
	DISABLE_SHARE_APP,
	
	/**
	 * When set to 1, disables sharing via the given social network
	 */
	DISABLE_SOCIAL_SHARE_FACEBOOK, DISABLE_SOCIAL_SHARE_TWITTER,
	
	/**
	 * If set to true, calculator widgets are enabled
	 * on the main menu.
	 */
	ENABLE_CALC_MAIN_MENU,
	/**
	 * The webpage that cals out to the user for mortgage
	 * shopping rates.
	 */
	CALC_SHOP_RATES_URL,
	/**
	 * The webpage that cals out to users to check their
	 * credit score before making an application.
	 */
	CALC_MY_CREDIT_CHECK_URL,
	/**
	 * What to set out with a prequalify email
	 */
	CALC_PREQUALIFY_EMAIL_ADDRESS,
	
	/**
	 * Limits number of items which may be selected as search criteria criteria from
	 * selectable-filter item view. (e.g. how many additional search criteria can user pick)
	 */
	SEARCHABLE_FILTER_MAX_ITEMS_SELECTABLE,
	
	/**
	 * Hint text for Searchable filters with text input
	 */
	SEARCHABLE_FILTER_FIELD_HINT,
	
	/**
	 * Limits number of items which may be selected as search criteria from
	 * static lookup view. (e.g. how many additional search criteria can user pick)
	 */
	LOOKUP_MAX_ITEMS_SELECTABLE,

	/**
	 * For dynamic searches/map-mode:
	 * <b>DYNAMIC_MAP_SEARCH_DELAY_BEFORE_SEARCH</b><br>
	 * Enter an integer for number of seconds to wait before searching after zoom is complete 
	 */
	DYNAMIC_MAP_SEARCH_DELAY_BEFORE_SEARCH,
	
	DISABLE_INLINE_IMAGE_RESIZING,
	
	/**
	 * <b>DISABLE_STATIC_DYNAMIC_SEARCH_CONTROL</b><br/>
	 * set 1 to force-mode to STATIC
	 * set 0 to allow app to control mode
	 */
	DISABLE_STATIC_DYNAMIC_SEARCH_CONTROL, 
	
	/** determines if we should drop all chips after this many */
	LEGACY_DEVICE_CHIP_LIMIT,
	
	CONTACT_MODIFY_WEB_SERVICE_URL,
	
	/**
	 * Any set value other than 0 enables adding and editing.
	 */
	ENABLE_EDIT_ADD_CONTACTS,
	
	/**sets the matrix branding item on the login page */
	IS_MATRIX_CLIENT,

	/**
	 * Only the value 1 takes effect, here and for ADD_MY_AGENT_BY_NAME.
	 */
	DISABLE_ADD_MY_AGENT_TEXT,

	ADD_MY_AGENT_BY_NAME,
	
	/**
	 * when this control is 1, disable fingerprint login option
	 */
	DISABLE_TOUCH_ID,

	/**
	 * Set the subbranding names size to be equal to each other
	 */
	SUBBRANDING_NAMES_EQUAL_SIZE,
	/**
	 * This semicolon ends the constant list and is required before the fields below.
	 */
	;
	

	private static final String AD_NETWORK_ID_ADMOB 	= "ADMOB_ID_PLACEHOLDER";
	private static final String AD_NETWORK_ID_ADMARVEL 	= "ADMARVEL_ID_PLACEHOLDER";
	private static final String AD_NETWORK_ID_MILLENNIAL= "MILLENNIAL_ID_PLACEHOLDER";
	private static final String AD_NETWORK_ID_DFP       = "DFP_ID_PLACEHOLDER";
	private static final String AD_NETWORK_ID_TAPIT     = "TAPIT_ID_PLACEHOLDER";


}
