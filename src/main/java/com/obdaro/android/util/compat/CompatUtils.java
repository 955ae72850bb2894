package com.obdaro.android.util.compat;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Checks of the platform version and of the device.
 */
public class CompatUtils {

	private CompatUtils() {
	}

	/**
	 * True when the device runs the given API level or a later one.
	 */
	public static boolean isAtLeast(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	/**
	 * True when the device runs an API level later than the given one.
	 */
	public static boolean isNewerThan(int version) {
		return Build.VERSION.SDK_INT > version;
	}

	/**
	 * The size in pixels of the display the activity is shown on.
	 */
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * The device's total RAM, read from the "MemTotal" line of /proc/meminfo; 0 when it cannot be
	 * read, so an unknown device counts as one with little RAM.
	 */
	public static int totalDeviceRamInKB() {
		int total = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// e.g. "MemTotal:        1882636 kB"
					total = Integer.parseInt(line.split("\\s+")[1]);
					break;
				}
			}
		} catch (IOException e) {
			total = 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}
		return total;
	}
}
