/*
 * Holds the action bar settings that a subscriber should apply: title, subtitle, selected tab
 * index and soft input mode. The static factories choose one of the private constructors. Each
 * text is wrapped in a StringWrapper, either as a literal string or as a resource id, and resolved
 * only when getTitle or getSubtitle is handed a Resources. Any value that was not supplied stays
 * null, and its getter returns null. toString gives a readable "title - subtitle" form without
 * needing Resources.
 */
package com.obdaro.android.data.events;

import android.content.res.Resources;
import android.view.WindowManager;

public class ActionBarInfoChangeEvent {

    public static final int DEFAULT_SOFT_INPUT_MODE
            = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    public static ActionBarInfoChangeEvent create() {
        return new ActionBarInfoChangeEvent();
    }

    /**
     * The int is boxed and matches only the Integer constructor, so the title is stored as a
     * resource id and looked up when getTitle receives Resources.
     */
    public static ActionBarInfoChangeEvent create(int iTitle) {
        return new ActionBarInfoChangeEvent(iTitle, null, null, null);
    }

    public static ActionBarInfoChangeEvent create(String iTitle) {
        return new ActionBarInfoChangeEvent(iTitle, null, null, null);
    }

    public static ActionBarInfoChangeEvent create(String iTitle, String iSubtitle) {
        return new ActionBarInfoChangeEvent(iTitle, iSubtitle, null, null);
    }

    public static ActionBarInfoChangeEvent create(boolean iHideActionBar, String iTitle,
                                                  String iSubtitle) {
        return new ActionBarInfoChangeEvent(iTitle, iSubtitle, null, null);
    }

    public static ActionBarInfoChangeEvent create(boolean iHideActionBar, String iTitle,
                                                  String iSubtitle, Integer iSelectedTab,
                                                  Integer iSoftInputMode) {
        return new ActionBarInfoChangeEvent(iTitle, iSubtitle, iSelectedTab, iSoftInputMode);
    }

    /**
     * Only the soft input mode is set; title, subtitle and selected tab stay null, so their
     * getters return null.
     */
    public static ActionBarInfoChangeEvent createSoftInputMode(int softInputMode) {
        return new ActionBarInfoChangeEvent(softInputMode);
    }

    /**
     * Each wrapper is null unless that text was supplied; a wrapper holds either a literal string
     * or a resource id, never built here with both.
     */
    private StringWrapper title = null;
    private StringWrapper subtitle = null;

    private Integer selectedTab = null;

    private Integer softInputMode = null;

    private ActionBarInfoChangeEvent() {

    }

    private ActionBarInfoChangeEvent(Integer iSoftInputMode) {
        softInputMode = iSoftInputMode;
    }

    private ActionBarInfoChangeEvent(String iTitle, String iSubtitle, Integer iSelectedTab,
                                     Integer iSoftInputMode) {
        title = (iTitle == null) ? null : new StringWrapper(iTitle, null, null);
        subtitle = (iSubtitle == null) ? null : new StringWrapper(iSubtitle, null, null);
        selectedTab = iSelectedTab;
        softInputMode = iSoftInputMode;
    }

    private ActionBarInfoChangeEvent(Integer iTitle, Integer iSubtitle, Integer iSelectedTab,
                                     Integer iSoftInputMode) {
        title = (iTitle == null) ? null : new StringWrapper(null, iTitle, null);
        subtitle = (iSubtitle == null) ? null : new StringWrapper(null, iSubtitle, null);
        selectedTab = iSelectedTab;
        softInputMode = iSoftInputMode;
    }

    /**
     * Returns null when no title was given; otherwise StringWrapper resolves the literal or the
     * resource id using res.
     */
    public String getTitle(Resources res) {
        return (title != null) ? title.getString(res) : null;
    }

    public String getSubtitle(Resources res) {
        return (subtitle != null) ? subtitle.getString(res) : null;
    }

    public Integer getSelectedTab() {
        return selectedTab;
    }

    public Integer getSoftInputMode() {
        return softInputMode;
    }

    @Override
    public String toString() {
        // Uses StringWrapper.toString rather than Resources. For example title "Home" with
        // subtitle "Map" gives "Home - Map", a title alone gives "Home - " with a trailing
        // separator, and neither gives an empty string.
        final String iTitle = (title == null) ? null : title.toString();
        final String iSubtitle = (subtitle == null) ? null : subtitle.toString();
        StringBuilder sb = new StringBuilder();
        if (iTitle != null) {
            sb.append(iTitle).append(" - ");
        }
        if (iSubtitle != null) {
            sb.append(iSubtitle);
        }
        return sb.toString();
    }
}
