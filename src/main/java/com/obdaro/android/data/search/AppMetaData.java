/*
 * Serializable description of the device and app that Jackson maps to JSON through the annotated
 * fields, using the key constants as property names. The constructor sets every value. Most fields
 * have getters and some have setters, but device id, device model, latitude, longitude and
 * apiVersion have no setter. print renders the values as labelled lines.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.JsonEnum;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AppMetaData implements Serializable
{
	public static final String
			APP_ID_KEY = "appId",
			APP_VERSION_KEY = "appVersion",
			APP_VERSION_CODE = "appVersionCode",
			SUBBRANDED_AGENT_ID = "brandedToId",
			UNIQUE_DEVICE_ID = "uniqueDeviceId",
			LANGUAGE = "language",
			ACTION = "action",
			API_VERSION_KEY = "apiVersion",
            DEVICE_TYPE = "device",
            DEVICE_MODEL = "model",
            OS_VERSION = "osVersion",
            SUBBRANDED_AGENT_CODE = "brandedTo",
			LATITUDE_KEY = "latitude",
            LONGITUDE_KEY = "longitude";

    /**
     * Not referenced inside this class; deviceType holds whatever the constructor receives.
     */
    public static final String DEVICE_TYPE_VALUE = "Android";
	/**
	 * Java serialization compares this id when reading instances back, so changing it makes
	 * previously serialized objects unreadable.
	 */
	private static final long serialVersionUID = -9173655441008401468L;
	private static final String TAG = AppMetaData.class.getSimpleName();
	
	/**
	 * Written as "uniqueDeviceId"; only the constructor assigns it.
	 */
	@JsonProperty( UNIQUE_DEVICE_ID )
	private String uniqueDeviceId;
    @JsonProperty( APP_ID_KEY )
    private String appId;
    @JsonProperty( APP_VERSION_KEY )
    private String appVersion;
    /**
     * A primitive int, so it always serializes as a number and cannot be absent.
     */
    @JsonProperty( APP_VERSION_CODE )
    private int appVersionCode;
    @JsonProperty( OS_VERSION )
    private String osVersion;
    @JsonProperty( DEVICE_TYPE )
    private String deviceType;
    @JsonProperty( DEVICE_MODEL )
    private String deviceModel;
    /**
     * Written as "brandedToId"; the separate agentCode field below is written as "brandedTo".
     */
    @JsonProperty( SUBBRANDED_AGENT_ID )
    private String agentId;
    @JsonProperty( SUBBRANDED_AGENT_CODE )
    private String agentCode;
    @JsonProperty( LANGUAGE )
    private String language;
    /**
     * Primitive doubles, so a missing location is stored as whatever the caller passes, never as
     * null.
     */
    @JsonProperty( LATITUDE_KEY )
    private double latitude;
	@JsonProperty( LONGITUDE_KEY )
	private double longitude;
	/**
	 * Declared as the JsonEnum interface, but the constructor accepts only AppMetaDataAction, so
	 * only setAction can store another JsonEnum implementation.
	 */
	@JsonProperty( ACTION )
	private JsonEnum action;
	/**
	 * Has no getter or setter; it reaches the outside only through its JSON annotation and print.
	 */
	@JsonProperty( API_VERSION_KEY )
	private String apiVersion;

    public String getAppId()
    {
        return appId;
    }

    public void setAppId( String appId )
    {
        this.appId = appId;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion( String appVersion )
    {
        this.appVersion = appVersion;
    }

    public int getAppVersionCode()
    {
        return appVersionCode;
    }

    public void setAppVersionCode( int appVersionCode )
    {
        this.appVersionCode = appVersionCode;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion( String osVersion )
    {
        this.osVersion = osVersion;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType( String deviceType )
    {
        this.deviceType = deviceType;
    }

    public String getAgentId()
    {
        return agentId;
    }

    public void setAgentId( String iAgentId )
    {
        agentId = iAgentId;
    }

    public String getAgentCode()
    {
        return agentCode;
    }

    public void setAgentCode( String agentCode )
    {
        this.agentCode = agentCode;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public String getUniqueDeviceId()
    {
        return uniqueDeviceId;
    }

	public String getLanguage()
	{
		return language;
	}
	
	public void setLanguage( String language )
	{
		this.language = language;
	}

	public JsonEnum getAction()
	{
		return action;
	}

	public void setAction( JsonEnum action )
	{
		this.action = action;
	}

	/**
	 * Marked as Jackson's creator. Each argument is stored in the matching field, except
	 * apiVersion, which is not a parameter.
	 */
	@JsonCreator
    public AppMetaData( String iUniqueDeviceId,
	                    String appId,
	                    String appVersion,
	                    int appVersionCode,
	                    String osVersion,
	                    String deviceType,
	                    String deviceModel,
	                    String iAgentId,
	                    String iAgentCode,
						String iLanguage,
	                    double iLat,
	                    double iLng,
	                    AppMetaDataAction iAction)
    {
	    uniqueDeviceId = iUniqueDeviceId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.appVersionCode = appVersionCode;
        this.osVersion = osVersion;
        this.deviceType = deviceType;
        this.deviceModel = deviceModel;
        this.agentId = iAgentId;
        this.agentCode = iAgentCode;
		this.language = iLanguage;
        this.latitude = iLat;
        this.longitude = iLng;
	    this.action = iAction;
	    // Hard-coded, so every instance reports API version "2".
	    apiVersion = "2";
    }
	
	/**
	 * Builds one "Label: value" line per field, each ending in a newline. Null strings print as
	 * "null" because StringBuilder.append writes that text. For appVersionCode 12 the line is "App
	 * Version Code: 12". action is the only field left out.
	 */
	public String print()
	{
		String newline = "\n";
		StringBuilder b = new StringBuilder();
		b.append("Device ID: ").append( uniqueDeviceId ).append( newline );
		b.append("App ID: ").append( appId ).append( newline );
		b.append("App Version: ").append( appVersion ).append( newline );
		b.append("App Version Code: ").append( appVersionCode ).append( newline );
		b.append("OS Version: ").append( osVersion ).append( newline );
		b.append("Device Type: ").append( deviceType ).append( newline );
		b.append("Device Model: ").append( deviceModel ).append( newline );
		b.append("Agent ID: ").append( agentId ).append( newline );
		b.append("Agent Code: ").append( agentCode ).append( newline );
		b.append("Language: ").append( language ).append( newline );
		b.append("Latitude: ").append( latitude ).append( newline );
		b.append("Longitude: ").append( longitude ).append( newline );
		b.append("API Version: ").append( apiVersion ).append( newline );
		return b.toString();
	}
}
