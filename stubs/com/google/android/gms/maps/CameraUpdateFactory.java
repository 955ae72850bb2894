// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory), which
// makes camera moves. The served maps library can't be used here (see GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the bounds and takes the largest zoom that shows them whole, with padding pixels
     * left free on each side. The map must have been laid out (GoogleMap.moveCamera throws
     * IllegalStateException otherwise).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.fitBounds(bounds, padding);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            void apply(GoogleMap map) {
                map.setCamera(map.getTarget(), zoom);
            }
        };
    }
}
