/*
 * Lays out and reads a photo store on external storage: a root folder named after the package
 * holds one folder per listing, named mls_ plus the listing number, and each of those holds
 * photo_<millis>.jpg files. createDirectories builds both folder levels, getNextUserPhoto names a
 * new file from the current time, and the list and has methods scan the root, keeping only folders
 * with the mls_ prefix. upgradeMyPhotos records every photo it finds in the journal, under an id
 * that Utils.base64 derives from the listing number, and then sets a preference flag so that later
 * calls do nothing.
 */
package com.obdaro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.obdaro.android.db.table.my_photos.MyPhotosJournal;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MyPhotosUtil {
	
	private static final String TAG = MyPhotosUtil.class.getSimpleName();
	public static final String MLS_DIR_PREFIX = "mls_";
	public static final String MLS_PHOTO_PREFIX = "photo_";
	public static final String MLS_PHOTO_EXTENSION = ".jpg";
	/**
	 * Preference key that marks upgradeMyPhotos as finished; once it is true, the scan is not
	 * repeated for that activity's preferences.
	 */
	private static final String UPGRADED_PHOTO_FROM_MLS_TO_ID = "UPGRADED_PHOTO_FROM_MLS_TO_ID";
	
	/**
	 * Returns true only when both the root and the listing folder exist afterwards; the listing
	 * folder is tried only if the root succeeded, so a failed root leaves ret false.
	 */
	public static boolean createDirectories(String mls, String packageName) {
		boolean ret = false;
		File sddir = getPhotoDirectory(packageName);
		if (sddir.exists()) {
			ret = true;
		} else if (sddir.mkdirs()) {
			ret = true;
		}
		
		if (ret) {
			ret = false;
			sddir = getPhotoDirectory(mls, packageName);
			if (sddir.exists()) {
				ret = true;
			} else if (sddir.mkdirs()) {
				ret = true;
			}
		}
		return ret;
	}
	
	public static File getNextUserPhoto(String mls, String packageName) {
		File sddir = getPhotoDirectory(mls, packageName);
		sddir.list();
		// The name embeds the current time in milliseconds, and getDateTakenFromPhotoLong parses
		// it back, so the naming and the parsing must change together.
		String name = MLS_PHOTO_PREFIX + System.currentTimeMillis();
		
		// The name already starts with photo_, so ensurePhotoPrefix only appends .jpg, e.g.
		// photo_1234 becomes photo_1234.jpg.
		File ret = new File(sddir, ensurePhotoPrefix(name + ""));
		
		Log.d(TAG,
				"Take photo and save it here: "
						+ ret.getAbsolutePath());
		return ret;
	}
	
	public static File getPhotoDirectory(String mls, String packageName) {
		File sddir = getPhotoDirectory(packageName);
		// Accepts either a bare or a prefixed listing number: "123" and "mls_123" both resolve to
		// <root>/mls_123.
		sddir = new File(sddir, ensureMLSPrefix(mls));		
		return sddir;
	}
	
	/**
	 * Strips one leading mls_ from a folder name, e.g. mls_123 becomes 123; any other name comes
	 * back unchanged.
	 */
	public static String getMlsFromFile(String mls) {
		String ret = mls;
		if (ret.startsWith(MLS_DIR_PREFIX)) {
			ret = ret.substring(MLS_DIR_PREFIX.length());
		}
		return ret;
	}
	
	public static final String getDateTakenFromPhoto(String name) {
		// Uses the default pattern and locale, so the text depends on device settings.
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(new Date(getDateTakenFromPhotoLong(name)));
	}
	/**
	 * photo_1234.jpg becomes 1234; it throws NumberFormatException when the rest is not a number,
	 * which upgradeMyPhotos uses to skip other files.
	 */
	private static final Long getDateTakenFromPhotoLong(String name) {
		String ret = name;
		if (ret.startsWith(MLS_PHOTO_PREFIX)) {
			ret = ret.substring(MLS_PHOTO_PREFIX.length());
		}
		if (ret.endsWith(MLS_PHOTO_EXTENSION)) {
			ret = ret.substring(0, ret.length()
					- MLS_PHOTO_EXTENSION.length());
		}
		return Long.parseLong(ret);
	}
	
	private static String ensureMLSPrefix(String mls) {
		String ret = mls;
		if (!ret.startsWith(MLS_DIR_PREFIX)) {
			ret = MLS_DIR_PREFIX + ret;
		}
		return ret;
	}
	
	private static String ensurePhotoPrefix(String photo) {
		String ret = photo;
		if (!ret.startsWith(MLS_PHOTO_PREFIX)) {
			ret = MLS_PHOTO_PREFIX + ret;
		}
		if (!ret.endsWith(MLS_PHOTO_EXTENSION)) {
			ret = ret + MLS_PHOTO_EXTENSION;
		}
		return ret;
	}
	
	/**
	 * The root is <external storage>/<packageName>; whether external storage is mounted is not
	 * checked.
	 */
	private static File getPhotoDirectory(String packageName) {
		File ret = new File(Environment.getExternalStorageDirectory(),
				packageName);
		return ret;
	}
	
	public static File[] getDirectoriesForMls(String packageName) {
		File ret[];
		File dir = getPhotoDirectory(packageName);
		if (dir != null) {
			List<File> list = new ArrayList<File>();
			// listFiles returns null when the folder is missing or unreadable, which yields an
			// empty array.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						if (file.getName().startsWith(MLS_DIR_PREFIX)) {
							list.add(file);
						}
					}
				}
			}
			ret = list.toArray(new File[0]);
		} else {
			ret = new File[0];
		}
		return ret;
	}
	
	/**
	 * Applies the same mls_ folder filter as getDirectoriesForMls but returns absolute paths.
	 */
	public static String[] getDirectoryPathsForMls(String packageName) {
		String[] ret;
		File dir = getPhotoDirectory(packageName);
		if (dir != null) {
			List<String> list = new ArrayList<String>();
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						if (file.getName().startsWith(MLS_DIR_PREFIX)) {
							list.add(file.getAbsolutePath());
						}
					}
				}
			}
			ret = list.toArray(new String[0]);
		} else {
			ret = new String[0];
		}
		return ret;
	}
	
	public static File[] getPhotosForMls(String mlsNumber, String packageName) {
		File[] ret;
		File dir = getPhotoDirectory(mlsNumber, packageName);
		// Returns every entry in the listing folder with no name filter, or an empty array if the
		// folder is missing.
		ret = dir.listFiles();
		if (ret == null) {
			ret = new File[0];
		}
		return ret;
	}
	
	public static String[] getPhotoPathsForMls(String mlsNumber,
			String packageName) {
		File[] photoFiles = getPhotosForMls(mlsNumber, packageName);
		String[] photos = new String[photoFiles.length];
		for (int i = 0; i < photoFiles.length; i++) {
			photos[i] = photoFiles[i].getAbsolutePath();
		}
		return photos;
	}
	
	/**
	 * Becomes true as soon as one mls_ folder holds any entry, and the scan stops there.
	 */
	public static boolean hasMyPhotos(String packageName) {
		boolean retBoolean = false;
		File dir = getPhotoDirectory(packageName);
		if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						if (file.getName().startsWith(MLS_DIR_PREFIX)) {
							File[] photos = file.listFiles();
							if(photos.length>0){
								retBoolean = true;
								break;
							}
						}
					}
				}
			}
		}
		return retBoolean;
	}
	
	public static void upgradeMyPhotos(Activity activity, MyPhotosJournal db) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if (!prefs.getBoolean(UPGRADED_PHOTO_FROM_MLS_TO_ID, false)) {
			File[] directories = MyPhotosUtil.getDirectoriesForMls(activity
					.getPackageName());
			for (File dir : directories) {
				// getDirectoriesForMls returns only names with the mls_ prefix, so cutting its
				// length leaves the listing number.
				String mlsNumber = dir.getName().substring(
						MyPhotosUtil.MLS_DIR_PREFIX.length());
				String id = Utils.base64(mlsNumber);
				File[] files = dir.listFiles();
				for (File file : files) {
					// Photos are named photo_<millis>.jpg; files with any other name are skipped.
					Long dateTaken;
					try {
						dateTaken = getDateTakenFromPhotoLong(file.getName());
					} catch (NumberFormatException e) {
						Log.d(TAG, "Skipping non-photo file: " + file.getAbsolutePath());
						continue;
					}
					db.addPhoto(id, mlsNumber, file.getAbsolutePath(),
							dateTaken);
				}
			}
			// The flag is written only after every folder has been scanned, so an exception that
			// escapes earlier makes the next call scan from the start.
			prefs.edit().putBoolean(UPGRADED_PHOTO_FROM_MLS_TO_ID, true)
					.commit();
		}
	}
	
}
