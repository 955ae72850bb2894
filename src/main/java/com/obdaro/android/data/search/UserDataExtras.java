/*
 * Map of optional profile values keyed by birthday, gender and relationship_status, with typed
 * accessors over the raw entries.
 */
package com.obdaro.android.data.search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UserDataExtras extends HashMap<String, Object> {

    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_RELATIONSHIP_STATUS = "relationship_status";
    private static final String[] maleValues = {"male", "m"};
    private static final String[] femaleValues = {"female", "f"};

    /**
     * Parses month/day/four-digit-year text, for example "03/14/1990". On any failure, including
     * null input, nothing is stored and any earlier birthday stays in place.
     */
    public void setBirthday(String iBirthday) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        try {
            setBirthday(formatter.parse(iBirthday));
        } catch (Exception e) {
            // malformed or missing dates are ignored
        }
    }

    public void setBirthday(final Date birthday) {
        this.put(KEY_BIRTHDAY, birthday);
    }

    public Date getBirthday() {
        return this.getTypedObject(KEY_BIRTHDAY, Date.class);
    }


    /**
     * Any stored object is turned into text, so a non-String value comes back in its toString
     * form.
     */
    private String getString(final String key) {
        Object value = this.get(key);
        return value == null ? null : value.toString();
    }


    /**
     * Throws ClassCastException if the key holds a value of another type, for example a String put
     * under birthday through the raw map.
     */
    private <T> T getTypedObject(final String key, final Class<T> caster) {
        Object value = this.get(key);
        return value == null ? null : caster.cast(value);
    }


    public void setGender(final String gender) {
        this.put(KEY_GENDER, gender);
    }


    public String getGender() {
        return getString(KEY_GENDER);
    }


    public void setRelationshipStatus(final String relationshipStatus) {
        this.put(KEY_RELATIONSHIP_STATUS, relationshipStatus);
    }


    public String getRelationshipStatus() {
        return getString(KEY_RELATIONSHIP_STATUS);
    }

}
