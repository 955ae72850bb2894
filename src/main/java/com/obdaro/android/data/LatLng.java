/*
 * Immutable latitude/longitude pair, built directly or from the Google Maps LatLng, that Jackson
 * reads and writes through its annotated fields as "lat" and "lng". Equality compares both
 * coordinates exactly, and the hash truncates their sum.
 */
package com.obdaro.android.data;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Getter detection is off, so getLatitude and getLongitude add no extra JSON properties.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public final class LatLng implements Serializable {
	private static final long serialVersionUID = -5370658224170772392L;
	private static final String LATITUDE_KEY = "lat";
	private static final String LONGITUDE_KEY = "lng";
	@JsonProperty(LATITUDE_KEY)
	private final double lat;
	@JsonProperty(LONGITUDE_KEY)
	private final double lng;
	
	public LatLng(com.google.android.gms.maps.model.LatLng latLng) {
		this(latLng.latitude,latLng.longitude);
	}

	public LatLng() {
		lat = 0.0;
		lng = 0.0;
	}
	
	public LatLng(double _lat, double _long) {
		this.lat = _lat;
		this.lng = _long;
	}
	
	public double getLatitude() {
		return this.lat;
	}
	
	public double getLongitude() {
		return this.lng;
	}
	
	@Override
	public String toString() {
		// Keeps at most four decimals, e.g. 40.712776 prints as 40.7128.
		DecimalFormat f = new DecimalFormat("##.####");
		String result = "LatLng[";
		result += f.format(this.lat);
		result += "x";
		result += f.format(this.lng);
		result += "]";
		return result;
	}
	
	@Override 
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof LatLng) {
			result = this.equalsType((LatLng)other);
		}
		return result;
	}
	
	@Override 
	public int hashCode() {
		// E.g. (40.7, -74.0) gives (int)(-33.3) = -33; exact equality keeps equal objects on equal
		// hashes.
		return (int) (this.lat + this.lng);
	}
	
	/**
	 * Exact double comparison with no tolerance; other must be non-null.
	 */
	public boolean equalsType(LatLng other) {
		return this.lat == other.lat && this.lng == other.lng;
	}
}
