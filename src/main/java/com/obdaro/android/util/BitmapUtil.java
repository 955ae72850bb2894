/*
 * Bitmap helpers: a DiskLruCache stored under cacheDirRoot/<package name from Utils>/<cachePrefix>
 * with sanitized keys, power-of-two rounding, a bounds-only size lookup for image resources, and a
 * stream wrapper that appends JPEG end-of-image bytes once the wrapped stream runs out. The cache
 * helpers work as a pair. initializeCache opens a cache with one value per entry. getFromCache
 * reads that value back as a stream and yields null on a miss, on a null cache or on an
 * IOException.
 */
package com.obdaro.android.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handy bitmap things
 */
public final class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();

    private static File cacheDirRoot = null;

    /**
     * Returns null instead of throwing when the cache cannot be opened. getFromCache treats a null
     * cache as a miss.
     */
    private static DiskLruCache initializeCache(final String cachePrefix,
                                                final long maxSize) {
        // creates a unique subdirectory of the designated app
        // cache directory.
        final File packageDir = new File(cacheDirRoot, Utils.getPackageName());
        final File fullscreenCacheDir = new File(packageDir, cachePrefix);
        fullscreenCacheDir.mkdirs();
        // params: cache directory, app version (whenever this changes, will
        // wipeout the cache)
        DiskLruCache cacheLocal = null;
        try {
            // With one value per entry, readers use index 0. maxSize is the byte budget past which
            // DiskLruCache evicts the least recently used entries.
            cacheLocal = DiskLruCache.open(fullscreenCacheDir, Utils.getAppVersionCode(), 1, maxSize);
        } catch (IOException e) {
            Log.e(TAG, "Failed to initialize image cache", e);
            return null;
        }
        return cacheLocal;
    }

    /**
     * Returns an InputStream from the cache, if found, null otherwise.
     *
     * @param cache
     * @param pathOrUrl
     * @return null when ioexeception or isn't in cache
     */
    private static InputStream getFromCache(final DiskLruCache cache,
                                            final String pathOrUrl) {
        final String key = escapePathOrUrlForCache(pathOrUrl);
        InputStream ioStream = null;
        try {
            if (cache != null) {
                DiskLruCache.Snapshot snapshot = cache.get(key);
                if (snapshot != null) {
                    ioStream = snapshot.getInputStream(0);
                }
            }
        } catch (IOException e) {
            ioStream = null;
        }
        return ioStream;
    }

    private static String escapePathOrUrlForCache(final String pathOrUrl) {
        return pathOrUrl == null ? null : pathOrUrl.replaceAll("[^a-zA-Z0-9_=+]", "").toLowerCase();
    }

    /**
     * Largest power of two not above n, found by doubling past n and halving back. For n=5 the
     * loop climbs 1, 2, 4, 8 and returns 4; n=8 returns 8; any n below 1 returns 0.
     */
    private static int previousPowerOf2(final int n) {
        int i = 1;
        while (i <= n) {
            i <<= 1;
        }
        return i >> 1;
    }

    /**
     * Smallest power of two not below n: n=5 gives 8, n=8 gives 8, and any n of 1 or less gives 1.
     */
    private static int nextPowerOf2(final int n) {
        int i = 1;
        while (i < n) {
            i <<= 1;
        }
        return i;
    }

    private BitmapUtil() {
    }

    public static Point getImageResourceSize(final Resources r, final int resourceId) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
        // allocating pixels, so the decode's return value is ignored.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, resourceId, opt);
        return new Point(opt.outWidth, opt.outHeight);
    }

    private static final int JPEG_SOI_1 = 0xFF;       // JPEG Start Of Image - 1 byte
    private static final int JPEG_SOI_2 = 0xD8;       // JPEG Start Of Image - 2 byte
    private static final int JPEG_EOI_1 = 0xFF;       // JPEG End Of Image - 1 byte
    private static final int JPEG_EOI_2 = 0xD9;       // JPEG End Of Image - 2 byte

    /**
     * Only read() is overridden, so bulk reads go through InputStream's default byte-by-byte path
     * and also get the appended marker. Once the wrapped stream is exhausted, a reader sees
     * JPEG_EOI_1 followed by JPEG_EOI_2. The wrapper itself never returns -1.
     */
    static class JpegClosedInputStream extends InputStream {
        private final InputStream inputStream;
        private int bytesPastEnd;

        private JpegClosedInputStream(final InputStream inputStream) {
            this.inputStream = inputStream;
            this.bytesPastEnd = 0;
        }

        @Override
        public int read() throws IOException {
            int data = inputStream.read();
            if (data == -1) {
                // bytesPastEnd moves from 0 to 1 on the first overrun and stays at 1. Every later
                // overrun therefore returns JPEG_EOI_2.
                if (bytesPastEnd > 0) {
                    data = JPEG_EOI_2;
                } else {
                    bytesPastEnd++;
                    data = JPEG_EOI_1;
                }
            }
            return data;
        }
    }
}
