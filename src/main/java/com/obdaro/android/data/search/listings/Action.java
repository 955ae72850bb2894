/*
 * Describes one action offered for a listing: an id, one of the ActionType kinds, and a string map
 * of extra parameters, kept Serializable so it can be passed whole.
 */
package com.obdaro.android.data.search.listings;

import java.io.Serializable;
import java.util.HashMap;

public class Action implements Serializable{

	public enum ActionType{
		SHOW_LISTING, 
		ADD_FAVORITES, 
		SHARE,
		GET_DIRECTIONS,
		CONTACT_AGENT,
		WEB_UI,
		ADD_PHOTO, 
		EDIT_LISTING_DATA, 
		LISTING_CALCULATOR
	}
	public static final String ID_KEY = "id";
	public static final String TYPE_KEY = "type";
	public static final String DATA_KEY = "data";
	public static final String ACTIONS_KEY = "actions";

	private static final long serialVersionUID = -7945557036764769149L;
	
	private final String id;
	private final ActionType type;
	private final HashMap<String,String> data;
	
	/**
	 * Stores the caller's map by reference, so later changes to that map show through getData and
	 * getUrl.
	 */
	public Action(String id, ActionType type, HashMap<String,String> data) {
		super();
		this.id = id;
		this.type = type;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public ActionType getType() {
		return type;
	}

	/**
	 * Prefers the "url" entry and falls back to the entry under DATA_KEY ("data"); returns null
	 * when the map is null or holds neither key, e.g. {data: x} gives x.
	 */
	public String getUrl() {
		String ret = null;
		if(data!=null){
			ret = data.get("url");
			if(ret==null){
				ret = data.get(DATA_KEY);
			}
		}
		return ret;
	}
	
	public HashMap<String, String> getData() {
		return data;
	}
}
