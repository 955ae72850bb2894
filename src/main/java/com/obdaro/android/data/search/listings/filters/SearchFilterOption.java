package com.obdaro.android.data.search.listings.filters;

import android.text.Html;

import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.util.json.SearchFilterOptionDeserializer;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * An option of a search filter.
 * {@link SearchFilter}
 * 
 * Defines a display value and a backend value
 * to associate with a filter. The display value is shown
 * to the user, and the backend value is the
 * value that will get sent to the backend.
 *
 */
@SuppressWarnings("serial")
@JsonDeserialize(using = SearchFilterOptionDeserializer.class)
public class SearchFilterOption implements Serializable {
	
	public static final String FILTER_VALUE_AUTH_KEY = "auth";
	
	public static final String FILTER_VALUE_DISPLAY_KEY = "string_to_use";

	public static final String FILTER_VALUE_VALUE_KEY = "value";
	
	public static final String FILTER_VALUE_IS_DEFAULT = "default";
	
    private static final long serialVersionUID = -5743017203573092681L;

    private final String value;
    
    private final String displayValue;

    private final UserAuthority auth;
    
    private final boolean isDefault;
    
    private int hash = -1;
    
    @JsonCreator
    public SearchFilterOption( @JsonProperty(FILTER_VALUE_VALUE_KEY) String iValue
    		                 , @JsonProperty(FILTER_VALUE_DISPLAY_KEY) String iDisplayValue
    		                 , @JsonProperty(FILTER_VALUE_AUTH_KEY) UserAuthority auth
    		                 , @JsonProperty(FILTER_VALUE_IS_DEFAULT) boolean isDefault) {
    	this.value = iValue;
    	this.displayValue = iDisplayValue;
    	this.auth = auth;
    	this.isDefault = isDefault;
    }
    
    @JsonValue
	public String getValue() {
		return this.value;
	}
    
	public String getDisplayValue() {
		// The display value may contain encoded html characters
		// like &amp; and &nbsp;, so they are decoded
		// before display.
		return this.displayValue == null ? "" : Html.fromHtml(this.displayValue).toString();
	}

	public UserAuthority getAuth() {
		return this.auth;
	}
	
	public boolean isDefault() {
		return this.isDefault;
	}
	
    @Override
    public boolean equals( Object o ) {
        boolean result = true;
        if ( o != this ) {
            if ( ! ( o instanceof SearchFilterOption ) ) {
                result = false;
            } else {
                SearchFilterOption target = ( SearchFilterOption ) o;
                result = ( target.value.equals( this.value ) && target.displayValue.equals( this.displayValue ) && target.auth.equals( this.auth ) );
            }
        }
        return result;
    }

	@Override
    public int hashCode() {
    	if(hash == -1) {
	    	StringBuilder sb = new StringBuilder(this.value);
	    	sb.append(this.displayValue);
	    	sb.append(this.auth.name());
	    	
	    	hash = sb.toString().hashCode();
    	}
    	return hash;
    }
    
	@Override
	public String toString() {
		return this.getDisplayValue();
	}

}
