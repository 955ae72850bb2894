/*
 * Callback that receives a bitmap once it has been loaded.
 */
package com.obdaro.android.util;

import android.graphics.Bitmap;

public interface BitmapLoadedListener {
    public void bitmapLoaded(final Bitmap bm);
}
