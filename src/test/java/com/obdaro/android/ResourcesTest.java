/*
 * Inflates every listed layout and menu resource in a plain AppCompat activity built by
 * Robolectric, then fails once, at the end, naming every resource that threw. Layouts are inflated
 * against a FrameLayout parent without being attached, and menus go into a fresh MenuBuilder each
 * time. Each failure is recorded by resource type and entry name along with its innermost cause,
 * so one broken resource does not hide the others.
 */
package com.obdaro.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Every layout and menu of the main app inflates with the app's theme (AppTheme, from the
 * manifest) in an AppCompat activity, the way the app's activities and fragments inflate them.
 * listing_detail_chat is left to ChatListingActivity: its ListingDetailsFragment needs the app's activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * The layouts under test; a layout is only checked once its id is added here. Each entry is
     * inflated on its own, so the order does not matter.
     */
    private static final int[] LAYOUTS = {
            R.layout.agent_directory, R.layout.agent_directory_row, R.layout.chat, R.layout.chip_filter_row,
            R.layout.contact_add_edit, R.layout.contact_agent, R.layout.contact_agent_html,
            R.layout.contact_field_template, R.layout.contact_label_template, R.layout.edit_listing,
            R.layout.feedback, R.layout.listing_detail, R.layout.listing_detail_pager,
            R.layout.login_agent, R.layout.login_consumer, R.layout.login_create_doapp_account, R.layout.main,
            R.layout.main_no_drawer, R.layout.menu_item, R.layout.menu_item_label, R.layout.menu_item_loading,
            R.layout.my_photos, R.layout.my_photos_row, R.layout.no_info_window, R.layout.save_search_dialog,
            R.layout.saved_search, R.layout.saved_search_row, R.layout.search_filter_checkbox_row,
            R.layout.search_filter_list, R.layout.search_filter_radio_row, R.layout.search_filter_range,
            R.layout.search_filter_row, R.layout.search_filter_string, R.layout.search_filterlist_row_filter,
            R.layout.search_filterlist_row_filter_boolean, R.layout.search_filterlist_row_header,
            R.layout.search_filterlist_row_property_type, R.layout.search_gallery_row, R.layout.search_list_row,
            R.layout.search_map, R.layout.search_overlay, R.layout.share_my_app, R.layout.subbrand_app,
            R.layout.super_app_login, R.layout.super_app_main, R.layout.super_app_row,
            R.layout.super_app_row_header, R.layout.web_loader_fragment,
    };

    /**
     * The menus under test, each inflated into its own empty MenuBuilder, so one menu's items
     * never clash with another's.
     */
    private static final int[] MENUS = {
            R.menu.about, R.menu.chat_fragment_menu, R.menu.contact_edit_menu, R.menu.contact_menu,
            R.menu.detail_activity_menu, R.menu.edit_listing_menu, R.menu.eula, R.menu.feedback_menu,
            R.menu.search, R.menu.search_directory, R.menu.search_super_app, R.menu.single_fragment_menu,
    };

    @Test
    public void everyLayoutAndMenuInflates() {
        // setup() takes the activity through create, start and resume, so its theme is in place
        // before anything is inflated; the activity's inflaters then resolve theme attributes
        // against it.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The parent only supplies LayoutParams for each root element's layout_ attributes;
        // because attachToRoot is false below, nothing is added to it and the same parent serves
        // every layout.
        FrameLayout parent = new FrameLayout(activity);
        // Failures are gathered instead of asserted one by one, so a single run reports all broken
        // resources.
        List<String> failures = new ArrayList<>();

        for (int layout : LAYOUTS) {
            try {
                // InflateException is a RuntimeException, so the catch below sees every inflation
                // error without also catching Errors.
                inflater.inflate(layout, parent, false);
            } catch (RuntimeException e) {
                // getResourceEntryName turns the id back into its name, for example "layout/chat:
                // " followed by the root cause.
                failures.add("layout/" + activity.getResources().getResourceEntryName(layout) + ": " + cause(e));
            }
        }
        for (int menu : MENUS) {
            try {
                // The MenuBuilder is created with the activity, so menu items get the same context
                // and theme as the layouts above.
                activity.getMenuInflater().inflate(menu, new MenuBuilder(activity));
            } catch (RuntimeException e) {
                failures.add("menu/" + activity.getResources().getResourceEntryName(menu) + ": " + cause(e));
            }
        }

        // The message is the failures joined by newlines; with an empty list the assertion passes
        // and the message goes unused.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Inflation errors are usually wrapped, and the outer exception only says which line of XML
     * failed. Following getCause to its end returns the innermost throwable; for a chain A caused
     * by B caused by C, the result is C.toString().
     */
    private static String cause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.toString();
    }
}
