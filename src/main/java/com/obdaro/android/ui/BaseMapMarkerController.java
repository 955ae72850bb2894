/*
 * Builds price-labelled markers for listings on a GoogleMap that subclasses supply. Three icon
 * generators, each with its own background drawable, are made once in the constructor. addMarker
 * picks one by listing status, renders a TextView holding the map price and an optional favorite
 * or price-reduced drawable into a bitmap, and adds it at the listing's coordinates. Listings
 * failing isValidLatLong get no marker, and null is returned for them.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.FavoritesManager;
import com.obdaro.android.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

public abstract class BaseMapMarkerController {

    private static final String TAG = BaseMapMarkerController.class.getSimpleName();
    private final IconGenerator normalIconFactory;
    private final IconGenerator soldIconFactory;
    private final IconGenerator openHouseIconFactory;
    private Activity activity;

    /**
     * The factories are built before the activity field is assigned, so createFactory is passed
     * the constructor argument rather than reading getActivity().
     */
    public BaseMapMarkerController(Activity activity) {
        normalIconFactory = createFactory(activity, R.drawable.m_norm);
        soldIconFactory = createFactory(activity, R.drawable.m_sold);
        openHouseIconFactory = createFactory(activity, R.drawable.m_open);
        this.activity = activity;
    }

    protected Activity getActivity() {
        return activity;
    }

    public Marker addMarker(Listing listing) {
        Marker marker = null;
        if (Listing.isValidLatLong(listing)) {
            LatLng latlng = new LatLng(listing.getLatitude(), listing.getLongitude());
            // Title holds the MLS key and snippet the property type's short name; anchor 0.222
            // across and 1.0 down puts the icon's bottom edge, left of centre, on the coordinate.
            marker = getMap().addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(listing.getUniqueId().getMlsKey())
                            .snippet(listing.getUniqueId().getPropertyType().getShortName())
                            .anchor(0.222F, 1.0F)
                            .icon(getIcon(getIconGenerator(listing), listing))
                            .draggable(false)
            );
        }
        return marker;
    }

    /**
     * A listing without the short-detail active flag gets the sold icon even if it is an open
     * house; otherwise open houses get the open-house icon and all others the normal one.
     */
    public IconGenerator getIconGenerator(Listing listing) {
        IconGenerator ig = getNormalIconFactory();
        if (!listing.isShortDetailActiveFlagSet()) {
            ig = getSoldIconFactory();
        } else if (listing.isOpenHouse()) {
            ig = getOpenHouseIconFactory();
        }
        return ig;
    }

    /**
     * Reuses the shared generator by replacing its content view, so each call overwrites the
     * previous listing's content and padding before the bitmap is made.
     */
    public BitmapDescriptor getIcon(IconGenerator iconFactory, Listing listing) {
        Context context = getActivity();
        TextView tv = new TextView(context);
        tv.setText(listing.getDisplayablePriceForMap());
        tv.setTextAppearance(context, R.style.mapMarkerText);
        // Minimum width is 50 dp converted to pixels for this context.
        tv.setMinWidth(Math.round(Utils.dpToPx(50.0F, context)));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        FavoritesManager fm = ((DoAppApplication) context.getApplicationContext()).getState().getFavoritesManager();
        if (fm.isFavorite(listing)) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.m_favorite, 0);
        }
        // This call replaces all four compound drawables, so an active price-reduced favorite
        // shows the reduced arrow instead of the favorite drawable.
        if (listing.isActive() && listing.isPriceReduced()) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.m_reduced_arrow, 0);
        }
        iconFactory.setContentView(tv);
        iconFactory.setContentPadding(10, 5, 5, 5);
        return BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
    }

    public abstract GoogleMap getMap();

    public IconGenerator getNormalIconFactory() {
        return normalIconFactory;
    }

    public IconGenerator getSoldIconFactory() {
        return soldIconFactory;
    }

    public IconGenerator getOpenHouseIconFactory() {
        return openHouseIconFactory;
    }

    /**
     * Each generator gets the given background drawable and the same marker text style.
     */
    protected IconGenerator createFactory(Context context, int resource) {
        IconGenerator ret = new IconGenerator(context);
        Drawable bg = context.getResources().getDrawable(resource);
        ret.setBackground(bg);
        ret.setTextAppearance(context, R.style.mapMarkerText);
        return ret;
    }

}
