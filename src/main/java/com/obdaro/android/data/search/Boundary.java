/*
 * Serializable geographic box stored as four edge coordinates in degrees. Copies can be made
 * through the copy constructor or newInstance.
 */
package com.obdaro.android.data.search;

import java.io.Serializable;

public class Boundary implements Serializable
{
	public static final int I_INVALID_LOC = -9999;

	protected double northernBound;
	protected double southernBound;
	protected double easternBound;
	protected double westernBound;

	public static Boundary newInstance(Boundary old)
	{
		return new Boundary(old);
	}
	
	/**
	 * Copies the four bounds field by field; old must be non-null.
	 */
	public Boundary(Boundary old)
	{
		this.northernBound = old.northernBound;
		this.southernBound = old.southernBound;
		this.easternBound = old.easternBound;
		this.westernBound = old.westernBound;
	}
	
	/**
	 * Stores the bounds as given, without checking that north is at least south or that east is at
	 * least west.
	 */
	public Boundary(
		double northernBound,
		double southernBound,
		double easternBound,
		double westernBound)
	{
		this.northernBound = northernBound;
		this.southernBound = southernBound;
		this.easternBound = easternBound;
		this.westernBound = westernBound;
	}

	public Boundary(
		double northernBound,
		double southernBound,
		double easternBound,
		double westernBound,
		int latitudeE6,
		int longitudeE6,
		int latitudeSpan,
		int longitudeSpan)
	{
		this(northernBound, southernBound, easternBound, westernBound);
	}

	public double getNorthernBound()
	{
		return northernBound;
	}

	public double getSouthernBound()
	{
		return southernBound;
	}

	public double getEasternBound()
	{
		return easternBound;
	}

	public double getWesternBound()
	{
		return westernBound;
	}

}
