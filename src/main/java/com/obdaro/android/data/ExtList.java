package com.obdaro.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.StaticFileUtil;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.json.JsonUtil;
import com.obdaro.android.util.static_file.StaticFileParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the ext list properties loaded from the extlist static file
 */
public class ExtList implements StaticFileParser {

	/**
	 * Intervals in this class are in milliseconds: 1000*60*5 = 300000 ms.
	 */
	public static final long FIVE_MINUTES = 1000*60*5;

	private static final long ONE_SECOND = 1000L;

	public static final long TEN_SECONDS = 10*ONE_SECOND;
	
	private static final String TAG = ExtList.class.getSimpleName();
	
	/**
	 * extlist filename base for json static files.
	 */
	private static final String RESOURCE_NAME = "extlist_json";
	
	/**
	 * cached resource name with extension as returned by any fetch api
	 */
	private static String CACHED_RESOURCE_NAME = null;

	/**
	 * Shared preferences for instance. Contains most recent update and cached file values.
	 */
	private SharedPreferences prefs;
	/**
	 * 1000*60*30 = 1800000 ms, which still fits in int arithmetic before widening to long.
	 */
	private static final long THIRTY_MINUTES = 1000*60*30;

	/**
	 * Marker inside the MY_LISTINGS_SEARCH value; getMyListingQuery replaces every occurrence with
	 * the session's my-listings id.
	 */
	private static final CharSequence MY_LISTINGS_AGENT_ID_SEARCH_STRING = "##REPLACE_ITEM##";
	
	private DoAppApplication app;
	
	/**
	 * CACHED_RESOURCE_NAME is static, so a new instance re-reads the last file processed in this
	 * process. A parse failure here is only logged and leaves the stored preferences as they were.
	 */
	public ExtList(DoAppApplication context) {
		app = context;
		this.prefs = context.getApplicationContext().getSharedPreferences("PREFS_EXT_LIST", Context.MODE_PRIVATE);
		
		// Null until processProperties has run in this process; until then reads come from
		// preferences committed in an earlier run.
		if(CACHED_RESOURCE_NAME!=null){
			try {
				processProperties(StaticFileUtil.getCachedStaticFile(context, CACHED_RESOURCE_NAME));
			} catch (Exception e) {
				Log.e(TAG,"Unable to parse cached ExtList");
			}
		}
	}
	
	@Override
	public String getBasename() {
		return RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File localStaticFile, boolean updated) throws Exception {
		// An unchanged file is not parsed again, because the preferences already hold its
		// committed values.
		boolean ret = true;
		if(updated){
			Log.d(TAG,"Updating ext list");
			ret = processProperties(localStaticFile);
		}
		return ret;
	}

	@Override
	public void staticFileError() throws Exception {
		// Failure is reported only by throwing.
		throw new Exception("Failed to get ExtList");
	}

	@Override
	public void staticFileIgnored() throws Exception {
		Log.w(TAG,"Ignored ExtList");
		// An ignored file counts as a failure, so this also throws.
		staticFileError();
	}

	@SuppressWarnings({ "unchecked" })
	private boolean processProperties(File jsonPropFile) throws Exception {
		// The name is recorded before parsing, so later instances retry this file even if the
		// parse below throws.
		CACHED_RESOURCE_NAME = jsonPropFile.getName();
		HashMap<String, Object> remoteCacheData = JsonUtil.parse(jsonPropFile, HashMap.class);
		SharedPreferences.Editor editor = prefs.edit();
		// Per the SharedPreferences.Editor contract, clear() is applied first on commit. Keys
		// missing from the new file are dropped, not kept.
		editor.clear(); // NOTE: wipes out everything and reloads w/what is returned
		for(String key : remoteCacheData.keySet()){
			Object value = remoteCacheData.get(key);
			if(value instanceof String)
				editor.putString(key, (String)value);
			else if(value instanceof Integer)
				editor.putInt(key, (Integer)value);
			else if(value instanceof Float)
				editor.putFloat(key, (Float)value);
			else if(value instanceof Double) {
				// SharedPreferences has no double type, so values are narrowed to float, e.g.
				// 12.3456789 is stored as about 12.345679.
				editor.putFloat(key, ((Double) value).floatValue());
			} else if(value instanceof Long)
				editor.putLong(key, (Long)value);
			else if(value instanceof Boolean)
				editor.putBoolean(key, (Boolean)value);
			else
				Log.w(TAG,"Type not supported for key "+ key +" with value "+ value +" with type "+(value==null ? "null" : value.getClass().getSimpleName()));
		}
		// commit() writes synchronously, so reads right after see the new values. The method
		// returns true even when some keys were skipped with a warning.
		editor.commit();
		return true;
	}

	/**
	 * Returns the value with whatever type it was stored as, or null when the key is absent.
	 */
	public Object getObject(ExtListEnum item){
		Map<String, ?> map = prefs.getAll();
		Object value = null;
		if(map.containsKey(item.name()))
			value = map.get(item.name());
		return value;
	}
	
	public boolean isString(ExtListEnum item){
		Object obj = getObject(item );
		return obj!=null && obj instanceof String;
	}
	
	/**
	 * Untrimmed, and an empty value is kept. Returns def when the key is absent and null when the
	 * stored value is not a String.
	 */
	public String getStringRaw(ExtListEnum item,String def){
		String ret = null;
		if(prefs!=null) {
			try	{
				ret = prefs.getString(item.name(), def);
			} catch(ClassCastException e) {}
		}
		return ret;
	}
	
	/**
	 * Falls back to the string resource, formatted with args, when the key is absent, blank or not
	 * a String.
	 */
	public String getString(Context context, ExtListEnum item, int resId, Object... args) {
		String ret = getString(item);
		
		if(ret==null) {
			ret  = context.getString(resId,args);
		}
		
		return ret;
	}
	
	public String getString(ExtListEnum item){
		String ret = null;
		if(prefs!=null) {
			try {
				// Whitespace-only values, empty values and non-String values all come back as
				// null.
				ret = prefs.getString(item.name(), "").trim();
				if(ret.length()==0)
					ret = null;
			} catch(ClassCastException e) {}
		}
		return ret;
	}
	
	public boolean isInteger(ExtListEnum item){
		Object obj = getObject(item );
		return obj!=null && obj instanceof Integer;
	}
	
	public int getInt(ExtListEnum item,int def){
		int ret = def;
		Integer retWrap = getInteger(item);
		if(retWrap!=null)
			ret = retWrap.intValue();
		return ret;
	}
	
	public Integer getInteger(ExtListEnum item){
		Integer ret = null;
		if(prefs!=null) {
			try {
				// -1 marks "unset", so a stored -1 reads as null. Numbers beyond int range are
				// stored with putLong and also read as null through the caught ClassCastException.
				int retWrap = prefs.getInt(item.name(), -1);
				if(retWrap!=-1)
					ret = retWrap;
			} catch(ClassCastException e) {}
		}
		return ret;
	}
	
	public Float getFloat(ExtListEnum item){
		Float ret = null;
		if(prefs!=null) {
			try {
				// As with getInteger, a stored -1 reads as null. A whole number from JSON is
				// stored with putInt and so is not readable here either.
				Float retWrap = prefs.getFloat(item.name(), -1);
				if(retWrap.floatValue()!=-1f)
					ret = retWrap;
			} catch(ClassCastException e) {}
		}
		return ret;
	}

	/**
	 * False when the key is unset, not an int, or -1.
	 */
	public boolean getBooleanFromInt(ExtListEnum item, int yesValue){
		Integer val = getInteger(item);
		return val!=null && val.intValue()==yesValue;
	}
	
	/**
	 * Also false when unset, so a missing key never counts as "not equal".
	 */
	public boolean getBooleanFromNotEqualInt(ExtListEnum item, int val){
		Integer ret = getInteger(item);
		return ret!=null && ret.intValue()!=val;
	}

	public String getEULAAgreedUrl() {
		return getString(ExtListEnum.LOGIN_TERM_AGREE_SERVICE);
	}
	
	public String getAgentLoginWebServiceUrl(){
		return getString(ExtListEnum.AGENT_LOGIN_WEB_SERVICE_URL);
	}
	
	public String getAgentSearchWebServiceUrl(){
		return getString(ExtListEnum.AGENT_SEARCH_WEB_SERVICE_URL);
	}
	
	public String getSubbrandingWebServiceUrl() {
		return getString(ExtListEnum.SUBBRANDING_WEB_SERVICE_URL);
	}

	public String getFavoritesWebServiceUrl() {
		return getString(ExtListEnum.FAVORITE_WEB_SERVICE_URL);
	}

	public String getSubbrandingKeyLabel() {
		return getString(ExtListEnum.SUBBRANDING_BRANDING_KEY_LABEL);
	}

	public String getSubbrandingKeyHintText() {
		String val = getString(ExtListEnum.AGENT_BRANDING_KEY_HINT);
		if(val == null || val.trim().length() == 0){
			val = null;
		}
		return val;
	}

	public String getSubbrandingRequestKeyEmail() {
		return getString(ExtListEnum.SUBBRANDING_REQUEST_KEY_EMAIL);
	}



	public String getListingSearchWebServiceUrl() {
		return getString(ExtListEnum.LISTING_SEARCH_WEB_SERVICE_URL);
	}
	
	public String getShareAppWebServiceUrl() {
		return getString(ExtListEnum.SHARE_APP_WEB_SERVICE_URL);
	}

	public String getRetsSavedSearchWebServiceUrl() {
		return getString(ExtListEnum.REMOTE_SAVED_SEARCH_SERVICE_URL);
	}

	public String getContactSearchWebServiceUrl(){
		return getString(ExtListEnum.CONTACT_SEARCH_WEB_SERVICE_URL);
	}

	public String getSavedSearchWebServiceUrl(){
		return getString(ExtListEnum.SAVED_SEARCH_WEB_SERVICE_URL);
	}

	public String getCommunicationWebServiceUrl() { return getString(ExtListEnum.COMMUNICATIONS_URL); }
	public String getCommunicationUnreadWebServiceUrl() { return getString(ExtListEnum.COMMUNICATIONS_URL_UNREAD); }
	
	public String getGoogleAnalyticsClientTrackingId(){ return getString(ExtListEnum.GA_CLIENT_TRACKING_ID); }
	public String getGoogleAnalyticsDoAppTrackingId(){ return getString(ExtListEnum.GA_DOAPP_TRACKING_ID); }
	

	/** return true if pressing agent login should present them with EULA prior to login screen */
	public boolean isShowEULAForAgentLogin() {
		// POST_LOGIN_TERM_AGREE is one setting: 1 selects this mode, 2 the one below, and any
		// other value neither.
		return getBooleanFromInt(ExtListEnum.POST_LOGIN_TERM_AGREE,1);
	}
	
	/** true if EULA shown on primary login screen  */
	public boolean isShowEULAForEveryoneLogin() {
		return getBooleanFromInt(ExtListEnum.POST_LOGIN_TERM_AGREE,2);
	}
	
	/** return true if login mode forces login */  
	public boolean isForceLogin() {
		// LOGIN_MODE 1 forces login, 2 suppresses agent login, and any other value does neither.
		return getBooleanFromInt(ExtListEnum.LOGIN_MODE,1);
	}
	
	/** return true if login mode should suppress login for agents */
	public boolean isSuppressAgentLogin() {
		return getBooleanFromInt(ExtListEnum.LOGIN_MODE,2);
	}

	public boolean isRememberUsername() {
		return getBooleanFromNotEqualInt(ExtListEnum.ENABLE_REMEMBER_ME_FOR_USER_NAME,0);
	}
	
    /** return true if pin enabled on login screen */
	public boolean isPinEnabledOnLogin() {
		// AGENT_LOGIN_TYPE 1 enables the PIN, 2 board selection.
		return getBooleanFromInt(ExtListEnum.AGENT_LOGIN_TYPE,1);
	}
	
	/** true if board selection enabled on http based agent credentials */  
	public boolean isMLSBoardSelectionOnLogin() {
		return getBooleanFromInt(ExtListEnum.AGENT_LOGIN_TYPE,2);
	}
	
	/** return the agent login credential timeout, 0 if not set */
	public int getAgentLoginCredentialTimeout() { 
		// Also 0 when the stored value is -1 or not an int.
		return getInt(ExtListEnum.AGENT_LOGIN_PERSIST_CREDS,0);
	}
	
	public boolean shouldMyContacts() {
		return this.getBooleanFromNotEqualInt(ExtListEnum.ENABLE_MY_CONTACTS_MAINPAGE, 0); 
	}
	
	public boolean isShareAllStatusesForHomeAssist() {
		return getBooleanFromInt(ExtListEnum.ENABLE_AGENT_CHAT_LISTING_SHARE_FOR_ALL_STATUS, 1);
	}

	public boolean isAgentChatDisabled() {
		return this.getBooleanFromNotEqualInt(ExtListEnum.DISABLE_AGENT_COMMUNICATIONS, 0);
	}

	public boolean isConsumerChatDisabled() {
		return this.getBooleanFromNotEqualInt(ExtListEnum.DISABLE_CONSUMER_COMMUNICATIONS, 0);
	}

	public boolean isShareAppDisabled() {
		return this.getBooleanFromNotEqualInt(ExtListEnum.DISABLE_SHARE_APP, 0);
	}
	
	public boolean isStaticMapModeDisabled() {
		return getBooleanFromNotEqualInt(ExtListEnum.DISABLE_STATIC_DYNAMIC_SEARCH_CONTROL, 0);
	}
	
	/** return true unless the value is set to something other than 1 */
	public boolean isChatNotificationServiceEnabled() {
		return !getBooleanFromNotEqualInt(ExtListEnum.HOME_ASSIST_ENABLE_NOTIFICATION_SERVICE, 1);
	}
	
	/** return true if calculators are enabled on main menu */
	public boolean isCalculatorEnabledMainMenu(){
		return getBooleanFromNotEqualInt(ExtListEnum.ENABLE_CALC_MAIN_MENU, 0);
	}
	
	/** return mortgage shopping url */
	public String getCalculatorShopRatesUrl(){
		return getString(ExtListEnum.CALC_SHOP_RATES_URL);
	}
	
	/** return mortgage prequalify email address */
	public String getCalculatorPrequalifyEmail(){
		return getString(ExtListEnum.CALC_PREQUALIFY_EMAIL_ADDRESS);
	}
	
	/** return mortgage credit check url */
	public String getCalculatorCreditCheckUrl(){
		return getString(ExtListEnum.CALC_MY_CREDIT_CHECK_URL);
	}
	
	/** return contact-modify service url */
	public String getContactModifyWebServiceUrl() {
		return getString(ExtListEnum.CONTACT_MODIFY_WEB_SERVICE_URL);
	}
	
	/** return true if add and edit is enabled */
	public boolean isAddEditContactsEnabled() {
		return getBooleanFromNotEqualInt(ExtListEnum.ENABLE_EDIT_ADD_CONTACTS, 0);
	}
	
	/** return max number of search results */
	public int getMaxSearchResultCount() {
		return getInt(ExtListEnum.MAX_SEARCH_RESULT_COUNT, 50);
	}

	/** return max number of search results for non-restricted static searches */
	public int getMaxMapAgnosticSearchResultCount() {
		return getInt(ExtListEnum.NON_RESTRICTED_STATIC_SEARCH_MAX_COUNT, 350);
	}

	/** return max number of search requests */
	public int getMaxSearchRequestCount() {
		return getInt(ExtListEnum.MAX_SEARCH_REQUEST_COUNT, 50);
	}
	
	/** return max number of lookup items selectable */
	public int getMaxChipFilters() {
		return getInt(ExtListEnum.LOOKUP_MAX_ITEMS_SELECTABLE, 5);
	}
	
	/** return how often home assist should check for updates while active */
	public Long getCommunicationPollInterval() {
		Integer val = getInteger(ExtListEnum.HOME_ASSIST_MESSAGE_PICKUP_INTERVAL);
		// The stored value is in seconds: 15 gives 15000 ms. Unset gives 10000 ms.
		return (val!=null)? val.intValue() * 1000L : 10 * 1000L;
	}

	/** return how often home assist should check for updates while idle (e.g. activity not visible) */
	public Long getCommunicationPollIdleInterval() {
		Integer val = getInteger(ExtListEnum.HOME_ASSIST_MESSAGE_PICKUP_IDLE_INTERVAL);
		// Unset gives 5 * 60 * 1000 = 300000 ms.
		return (val!=null)? val.intValue() * 1000L : 5 * 60 * 1000L; 
	}

	/** return the dynamic map search cooldown */
	public Long getDynamicMapSearchCooldown() {
		Long ret = null;
		Integer val = getInteger(ExtListEnum.DYNAMIC_MAP_SEARCH_DELAY_BEFORE_SEARCH);
		// Values of 60 s or more fall back to 1000 ms, as does an unset value. For example, 5
		// gives 5000 ms.
		if (val!=null && val.intValue()<60) {
			ret = val.intValue() * 1000L;
		} else {
			ret = 1000L;
		}
		return ret;
	}	
	
	/** return the my listings search string */
	public String getMyListingQuery(SessionManager session) {
		String ret = null;
		String query = getString(ExtListEnum.MY_LISTINGS_SEARCH);
		// Null when the template is missing or there is no session. A null id empties the marker
		// instead of skipping the query.
		if(query!=null && session!=null){
			String myListingsId = session.getMyListingsId();
			if (myListingsId==null) {
				myListingsId = "";
			}
			query = query.replace(MY_LISTINGS_AGENT_ID_SEARCH_STRING, myListingsId);
			// HTML is decoded after substitution, so entities in the id are decoded too, e.g.
			// "&amp;" becomes "&".
			ret = Html.fromHtml(query).toString().trim();
		}
		return ret;
	}	
	
	/**
	 * Returns the debug mode password, falling back
	 * to the default one when none is defined.
	 * 
	 * @return
	 * 		The ext-list-defined password to allow
	 * 		a user to switch servers.
	 */
	public String getDebugPassword() {
		String ret = getString(ExtListEnum.DEBUG_MODE_PASSWORD_ANDROID);
		if (ret == null || ret.equals("")) {
			// Used when the key is unset or blank.
			ret = "DEBUG_PASSWORD_PLACEHOLDER";
		}
		return ret;
	}

	/** determines if we should drop all chips after this many */
	public int getLegacyDeviceChipLimit() {
		return getInt(ExtListEnum.LEGACY_DEVICE_CHIP_LIMIT, 2000);
	}

	/** Return url for hitting up support tab on home */
	public String getSupportUrl() { return getString(ExtListEnum.APP_SUPPORT_LINK_URL); }

	/** Return url for search support */
	public String getSearchSupportUrl() { return getString(ExtListEnum.SEARCH_SUPPORT_LINK_URL); }

	@SuppressWarnings("unused")
	private void postToBus(final Object response) {
		Log.d("BUS",Utils.getBusLogLine(app,response));
		app.getUiHandler().post(new Runnable(){
			@Override
			public void run() {
				app.getBus().post(response);
			}});
	}

	public boolean isShareViaFacebookDisabled() {
		// Disabled only when the value is exactly 1. This also holds for the flags below that use
		// getBooleanFromInt with 1.
		return getBooleanFromInt(ExtListEnum.DISABLE_SOCIAL_SHARE_FACEBOOK, 1);
	}

	public boolean isShareViaTwitterDisabled() {
		return getBooleanFromInt(ExtListEnum.DISABLE_SOCIAL_SHARE_TWITTER, 1);
	}
	
	public boolean isMatrixClient(){
		return getBooleanFromInt(ExtListEnum.IS_MATRIX_CLIENT,1);
	}

	public boolean disableAddMyAgentText() {
		return getBooleanFromInt(ExtListEnum.DISABLE_ADD_MY_AGENT_TEXT,1);
	}

	public boolean addMyAgentByName() { return getBooleanFromInt(ExtListEnum.ADD_MY_AGENT_BY_NAME, 1); }

	public boolean disableFingerprintLogin() {
		return getBooleanFromInt(ExtListEnum.DISABLE_TOUCH_ID,1);
	}

	public boolean isSubbrandingNamesEqualSize() {return getBooleanFromInt(ExtListEnum.SUBBRANDING_NAMES_EQUAL_SIZE,1);}
}
