package com.obdaro.android.util;

/**
 * Constants used during HTTP requests
 */
public class UtilConstants {
	
	/** The name of the debug environment variable */
	public static final String DEBUG_ENV_VAR = "DOAPP_DEBUG";
	
	/** The string indicating a serious error */
	public static final String LOG_SEVERE_ERROR = "ERROR";
	
	/** Debug flag */
	public static final boolean IS_DEBUG = false;
	
	
	/** The parameter for the phone type */
	public static final String WS_PARAM_PHONE_TYPE = "phoneType";

	/** The short version of the phone type parameter */
	public static final String WS_SHORT_PARAM_PHONE_TYPE = "p_type";
	
	/** The parameter for the phone version */
	public static final String WS_PARAM_PHONE_VERSION = "phoneVersion";
	
	/** The short parameter for the phone version */
	public static final String WS_SHORT_PARAM_PHONE_VERSION = "p_os";

	/** Parameter for phone's identifying id */
	public static final String WS_PARAM_PHONE_ID = "phoneId";
	
	/** The parameter for the phone description */
	public static final String WS_PARAM_PHONE_DESCRIPTION = "phoneDesc";
	
	/** The short parameter for the phone description */
	public static final String WS_SHORT_PARAM_PHONE_DESCRIPTION = "p_descr";

	/** The phone type value that identifies the phone as an android phone */
	public static final String PHONE_TYPE_ANDROID = "1";
}
