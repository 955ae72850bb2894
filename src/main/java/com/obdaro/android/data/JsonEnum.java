package com.obdaro.android.data;

/**
 * An enum whose constants travel as a json string; getJson returns that wire value.
 */
public interface JsonEnum {

	String getJson();
}
