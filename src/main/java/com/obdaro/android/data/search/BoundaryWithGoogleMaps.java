/*
 * Map boundary that can be built from Maps LatLngBounds, from a GeoPoint centre with E6 spans, or
 * read from a JSON object keyed n, s, e and w. It adds a point-in-box test and can derive an
 * enlarged cache boundary by padding every side.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.util.Log;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BoundaryWithGoogleMaps extends Boundary
{
	/** Serialization ID */
	private static final long serialVersionUID = -3561737601871471714L;

	private static final String TAG = BoundaryWithGoogleMaps.class.getSimpleName();

	/**
	 * northeast supplies the north and east bounds; southwest supplies the south and west bounds.
	 */
	public BoundaryWithGoogleMaps(LatLngBounds latLngBounds) {
		this(
			latLngBounds.northeast.latitude,
			latLngBounds.southwest.latitude,
			latLngBounds.northeast.longitude,
			latLngBounds.southwest.longitude);
	}
	
	public BoundaryWithGoogleMaps(double northernBound,
		double southernBound,
		double easternBound,
		double westernBound)
	{
		super(northernBound,
			southernBound,
			easternBound,
			westernBound);
	}
	
	public BoundaryWithGoogleMaps(GeoPoint mapCenter,int latitudeSpan,int longitudeSpan)
	{
		// E6 values are millionths of a degree: the centre plus or minus half the span, divided by
		// 1e6, gives degrees. For a centre latitude of 40000000 and a span of 2000000, north is
		// 41.0 and south is 39.0.
		super((mapCenter.getLatitudeE6()+.5*latitudeSpan)/1e6,
			(mapCenter.getLatitudeE6()-.5*latitudeSpan)/1e6,
			(mapCenter.getLongitudeE6()+.5*longitudeSpan)/1e6,
			(mapCenter.getLongitudeE6()-.5*longitudeSpan)/1e6,
		    mapCenter.getLatitudeE6(), mapCenter.getLongitudeE6(), latitudeSpan, longitudeSpan);
	}

	/**
	 * Inclusive on all four edges. It needs west <= east, so a box whose western bound exceeds its
	 * eastern bound contains no point.
	 */
	public boolean containsLocation(double latitude, double longitude)
	{
		return longitude <= easternBound && longitude >= westernBound
				&& latitude <= northernBound && latitude >= southernBound;
	}
	
	/**
	 * Pads each side by a third of the box's width or height, so the result spans five thirds of
	 * the original in each direction. For latitude 10 to 7 and longitude 4 to 1, the cache box is
	 * latitude 11 to 6 and longitude 5 to 0.
	 */
	public BoundaryWithGoogleMaps createCacheBoundary()
	{
		double lngDif = Math.abs(getEasternBound() - getWesternBound());
		lngDif = lngDif / 3d;
		
		double latDif = Math.abs(getNorthernBound() - getSouthernBound());
		latDif = latDif / 3d;
		
		double east = getEasternBound() + lngDif;
		double west = getWesternBound() - lngDif;
		double north = getNorthernBound() + latDif;
		double south = getSouthernBound() - latDif;
		
		return new BoundaryWithGoogleMaps(
			(north),
			(south),
			(east),
			(west));
	}

	@Override
	public String toString() {
		return "Lat: "+northernBound+", "+southernBound
				+" Lng: "+easternBound+", "+westernBound;
	}

	public static final String NORTH_KEY = "n";
	public static final String EAST_KEY = "e";
	public static final String SOUTH_KEY = "s";
	public static final String WEST_KEY = "w";

	public static final int I_INVALID_LOC = -9999;
	public static final double D_INVALID_LOC = -9999d;

	/**
	 * The first token read must be START_OBJECT; otherwise the method consumes one more token and
	 * returns null. Keys missing from the object leave that bound at 0.
	 */
	public static BoundaryWithGoogleMaps readBoundaryFromJson(JsonParser sourceParser) throws IOException
	{
		double n = 0, s = 0, e = 0, w = 0;

		BoundaryWithGoogleMaps results = null;

		JsonToken currentToken = sourceParser.nextToken();

		if(currentToken != JsonToken.START_OBJECT)
		{
			Log.w(TAG, "Boundary is not an object!");
			sourceParser.nextToken();
			return results;
		}
		
		// Each pass reads a field name, steps to its value and stores it by key. Unknown keys are
		// only logged, and the loop advances one token for the name and one for the value, so it
		// relies on scalar values.
		while(sourceParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldName = sourceParser.getCurrentName();
			sourceParser.nextToken(); //move to value
			
			if(fieldName.equals(NORTH_KEY))
			{
				
				// Only the north value is guarded: an unreadable n becomes 0, while a failure
				// reading s, e or w propagates to the caller.
				try
				{
					n = sourceParser.getDoubleValue();
				}catch(Exception excep)
				{
					Log.e(TAG,"Invalid North Value. Setting n = 0");
					n = 0;
				}
			}
			else if(fieldName.equals(SOUTH_KEY))
			{
				s = sourceParser.getDoubleValue();
			}
			//noinspection SuspiciousNameCombination
			else if(fieldName.equals(EAST_KEY))
			{
				e = sourceParser.getDoubleValue();
			}
			else if(fieldName.equals(WEST_KEY))
			{
				w = sourceParser.getDoubleValue();
			}
			else
			{
				Log.d(TAG,"Unrecognized field:"+fieldName);
			}
		}

		results = new BoundaryWithGoogleMaps(n,s,e,w);
		
		return results;
	}
}
