package com.obdaro.android.util;

import com.facebook.Session;

import java.util.Arrays;
import java.util.List;

public class FacebookUtils {

    private static final String FB_PERM_BIRTHDAY = "user_birthday";
    private static final String FB_PERM_RELATIONSHIPS = "user_relationships";

    public static final String KEY_ID = "id";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_RELATIONSHIP_STATUS = "relationship_status";

    /**
     * Read permissions to request.
     */
    public static List<String> getReadPermissions() {
        // Arrays.asList returns a fixed-size list, so add and remove throw.
        return Arrays.asList(FB_PERM_BIRTHDAY, FB_PERM_RELATIONSHIPS);
    }

    /**
     * Helper to check if we are logged in
     */
    public static boolean isLoggedIn(final Session session) {
        // A null session counts as logged out.
        return session != null && session.isOpened();
    }

    /**
     * Helper to check if the session contains all required permissions; currently always true.
     */
    public static boolean hasAllRequiredPermissions(final Session session) {
        // The session is not consulted.
        return true;
    }

}
