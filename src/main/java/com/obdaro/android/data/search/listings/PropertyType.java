/*
 * Describes one property category: display name, short name, required authority, the ids of the
 * filters it supports, and a share value. Jackson builds instances through
 * PropertyTypeDeserializer and the create factory, and writes one back as its short name alone via
 * @JsonValue. It also acts as a row in a filter list, where it shows its decoded name, is never
 * checked, has no icon and no value. Identity is the short name compared without regard to case.
 */
package com.obdaro.android.data.search.listings;

import android.content.Context;
import android.text.Html;

import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.ui.FilterListRowInterface;
import com.obdaro.android.util.json.PropertyTypeDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(using=PropertyTypeDeserializer.class)
public class PropertyType implements FilterListRowInterface, Serializable {
	public static final String PROP_TYPE_NAME_KEY = "name";
	public static final String PROP_TYPE_SHORTNAME_KEY = "shortname";
	public static final String PROP_TYPE_AUTH_KEY = "auth";
	public static final String PROP_TYPE_FILTERS_KEY = "filters";
	public static final String PROP_TYPE_ID_KEY = "id";
	public static final String PROP_TYPE_SHARE_KEY = "share_value";
	private static final long serialVersionUID = 6342717219128733067L;
	private final String name;
	private final String shortName;
	private final String shareValue;
	private final String auth;
	private final List<String> filterIds;
	public PropertyType(final String name, final String shortName, final String auth, final List<String> filterIds, String shareValue) {
		this.name = name;
		this.shortName = shortName;
		this.auth = auth;
		this.filterIds = filterIds;
		this.shareValue = shareValue;
	}
	
	public String getName() {
		// The stored name may hold HTML markup or entities; Html.fromHtml decodes it to plain
		// text, and a null name reads as an empty string.
		return name==null ? "" : Html.fromHtml(this.name).toString();
	}
	@JsonValue
	public String getShortName(){
		return shortName;
	}
	public UserAuthority getAuthority(){
		// Maps the raw auth string to a UserAuthority on every call.
		return UserAuthority.getByName(auth);
	}
	public List<String> getFilterIds() {
		return filterIds;
	}
	@Override
	public boolean isChecked(){
		return false;
	}
	@Override
	public int getIcon(){
		return 0;
	}
	@Override
	public String getFilterName(Context context) {
		return getName();
	}
	@Override
	public String getFilterValue(Context context) {
		return null;
	}
	@Override
	public boolean showSelectableIndicator() {
		return true;
	}
	@Override
	public boolean isDefaultValue() {
		return true;
	}
	public String toString(){
		return getName();
	}
	
	/**
	 * Builds a stand-alone instance whose name and short name are both the given string, with
	 * authority "all", no filter ids and an empty share value.
	 */
	public static PropertyType createFake(final String propertyType) {
		return new PropertyType(propertyType, propertyType, "all", new ArrayList<String>(), "");
	}
    @JsonCreator
    public static PropertyType create(@JsonProperty(PROP_TYPE_NAME_KEY) final String name,
            @JsonProperty(PROP_TYPE_SHORTNAME_KEY) final String shortName,
            @JsonProperty(PROP_TYPE_AUTH_KEY) final String auth,
            @JsonProperty(PROP_TYPE_FILTERS_KEY) final List<Map> filterRefs,
            @JsonProperty(PROP_TYPE_SHARE_KEY) final String shareValue) {
		// A null filter list gives an immutable empty list; otherwise each map's "id" entry is
		// kept in order and maps without one are skipped, e.g. [{id:"a"},{x:1},{id:"b"}] yields
		// ["a","b"].
		List<String> filterRefIds = Collections.emptyList();
		if(filterRefs!=null){
			filterRefIds = new ArrayList<String>();
			for(Map filterMap: filterRefs){
				if(filterMap.containsKey(PROP_TYPE_ID_KEY)){
					// The cast requires each id value to be a String.
					filterRefIds.add((String)filterMap.get(PROP_TYPE_ID_KEY));
				}
			}
		}
		return new PropertyType(name, shortName, auth, filterRefIds, shareValue);
	}
	public String getShareValue(){
		return shareValue;
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof PropertyType){
			final PropertyType pType = (PropertyType)obj;
			// Case-insensitive, so "SFR" and "sfr" are equal.
			return pType.shortName.equalsIgnoreCase(this.shortName);
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		// Hashes the short name case-insensitively, consistent with equals.
		int hash = 0;
		for(char c: getShortName().toCharArray()){
			// Folding each char through upper then lower case mirrors the per-character test of
			// equalsIgnoreCase, so "SFR" and "sfr" give the same hash.
			hash = 31*hash + Character.toLowerCase(Character.toUpperCase(c));
		}
		return hash;
	}
}
