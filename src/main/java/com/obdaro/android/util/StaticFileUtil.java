package com.obdaro.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.util.json.JsonUtil;
import com.obdaro.android.util.static_file.StaticFileParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Utilities for managing static files
 */
public class StaticFileUtil {
	
	// The logging tag
	private static final String TAG = StaticFileUtil.class.getSimpleName();
	
	/**
	 * Suffix of manager keys whose value is the download URL for a base name, as in "<base>_loc".
	 * These keys are never compared as versions.
	 */
	public static final String LOCATION_TAG = "loc";
	
	/**
	 * Suffix of version entries. cleanupStaticFiles skips any preference key ending with it and
	 * reads every other value as a file path.
	 */
	public static final String VERSION_TAG = "checksum";
	
	/**
	 * The name of the shared preferences holding the static file 
	 */
	public static final String PREFERENCE_NAME = StaticFileUtil.class.getSimpleName();
	
	/**
	 * Base names (the text before the last underscore of a manager key) whose entries are skipped
	 * without looking up a parser.
	 */
	public static final String[] IGNORABLE_KEYS = {
		"ipadExtList_json", "ipadExtList_xml", "metriclist_json", "metriclist_xml", "extlist_xml", "serverlist_xml",
		"filterlist_xml"
	};
	
	
	/**
	 * Gets a static file from the cache
	 * @param iApp The application
	 * @param iFileName The name of the file
	 * @return The file in the cache directory
	 */
	public static File getCachedStaticFile(DoAppApplication iApp, String iFileName) {
		return new File(iApp.getCacheDir(), iFileName);
	}
	
	
	/**
	 * Downloads a file
	 * @param iUrl The url of the file
	 * @param iCacheDirectory The directory to cache to
	 * @return The cached file, or null if the request failed
	 * @throws IOException 
	 */
	public static File downloadFile(String iUrl, File iCacheDirectory) throws IOException {

		Log.i(TAG, "Downloading: " + iUrl);
		InputStream input = null;
		OutputStream output = null;
		File file = null;

		try {

			HttpUriRequest request = new HttpGet(iUrl);
			Pair<Integer, SafeHttpEntity> pair = NetworkUtils.executeHttpRequest(request);
			int statusCode = pair.first;
			HttpEntity httpEnt = pair.second;

			BufferedHttpEntity entity = new BufferedHttpEntity(httpEnt);
			// Any status other than 200 leaves file null, so null is returned and nothing is
			// written.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				
				// Get the input stream
				if (entity != null && entity.getContentEncoding() != null && "gzip".equals(entity.getContentEncoding().getValue())) {
					try {
						input = new GZIPInputStream(entity.getContent());
					} catch (IOException e) {
						Log.w(TAG, "Advertised as gzip but the gzip input stream fails : ( " + iUrl, e);
						// BufferedHttpEntity makes the body repeatable, so getContent() starts
						// again from the first byte after the gzip header check fails.
						input = entity.getContent();
					}
				} else if (entity != null) {
					input = entity.getContent();
				} else {
					// No entity; fall back to an empty input stream
					Log.wtf(TAG, "NULL entity, returning an empty input stream");
					input = new InputStream() {
						@Override
						public int read() throws IOException {
							return 0;
						}
					};
				}
				
				// Create the cached file
				URL url = new URL(iUrl);
		        // The file is named after the URL's last path segment, so two URLs ending in the
		        // same segment overwrite each other in the cache directory.
		        file = new File(iCacheDirectory, getFileName(url));
		        output = new FileOutputStream(file);
		        
		        // Write and cache the file
		        byte[] buffer = new byte[1024];
		        int read = -1;
		        while( (read = input.read(buffer)) != -1 ) {
		        	output.write(buffer, 0, read);
		        }

		        // Flush to the output stream
		        output.flush();
			}
		} catch (HttpException e) {
			Log.e(TAG, "Error downloading file.", e);
			// Only HttpException is turned into a null result. An IOException still reaches the
			// caller, after the streams are closed.
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignored) { }
			}
			
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) { }
			}
		}
		
		if (file != null) {
			Log.d(TAG, "Cached at: " + file.getAbsolutePath());
		}
		
		return file;
	}
	
	
	/**
	 * Gets the filename from a url
	 * @param iUrl The URL to extract from
	 * @return The stripped filename
	 */
	private static String getFileName(URL iUrl) {
		// For "/a/b/c.json?v=2" this gives "c.json?v=2". The query string is kept in the name.
		String name = iUrl.getFile();
		int slash = name.lastIndexOf('/');
		if (slash != -1) {
			name = name.substring(slash + 1);
		}
		return name;
	}
	
	
	/**
	 * Update the app's static files
	 * @throws Exception if the static manager could not be fetched
	 */
	public static void updateStaticFiles(DoAppApplication iApp) throws Exception {

		// Get the static file preferences and clean them up
		SharedPreferences prefs = iApp.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// This runs first so that paths to missing or unreadable files are dropped before the
		// version check, which forces those files to be downloaded again.
		cleanupStaticFiles(prefs);
		
		// Loop through the parsers
		Map<String, StaticFileParser> parsers = new HashMap<String, StaticFileParser>();
		for (StaticFileParser parser : iApp.getState().getStaticFileParsers()) {
			// Keyed by base name, so a later parser with the same base name replaces an earlier
			// one.
			parsers.put(parser.getBasename(), parser);
		}
		
		// Get the static manager
		String url = getStaticManagerUrl(iApp);
		Log.i(TAG, "Acquiring master static file: " + url);
		@SuppressWarnings("rawtypes")
		Map manager = (Map)JsonUtil.getAndParse(url);
		if (manager == null) {
			Log.e(TAG, "Remote Static Manager unavailable (or unparseable)");
			throw new Exception("Could not get Static Manager");
		}
		
		// For each entry
		@SuppressWarnings("unchecked")
		Iterator<String> iterator = manager.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			// Parse out the key (a simple split).  Skip as appropriate.
			int separator = key.lastIndexOf('_');
			if (separator == -1) {
				Log.w(TAG, "Invalid key (missing _) '" + key + "'");
				continue;
			}
			String baseName = key.substring(0, separator);
			String suffix = key.substring(separator + 1);
			if (isIgnorableName(baseName) || LOCATION_TAG.equals(suffix)) {
				continue;
			}
			
			// Get the parser (if a parser exists)
			StaticFileParser parser = parsers.get(baseName);
			if (parser == null) {
				Log.e(TAG, "No parser for " + baseName);
				continue;
			}
			
			// Verify that the version in prefs matches the version in the manager.  If the
			// version matches, then there's no need to download the file again.
			String fileName = prefs.getString(key, "");
			String manifestFileName = (String)manager.get(key);
			boolean hasChanged = false;
			Log.d(TAG, "local : " + key + " -> " + fileName);
			Log.d(TAG, "remote: " + manifestFileName);
			// An empty stored value always forces a download, even when the manager's value is
			// empty as well.
			if (!"".equals(fileName) && fileName.equals(manifestFileName)) {
				Log.i(TAG, "Skipping static file: " + baseName);
			} else {
				
				// Get the static file URL from the manager
				String staticFileUrl = (String)manager.get(baseName + "_" + LOCATION_TAG);
				
				// Actually download the static file
				Log.i(TAG, "Downloading static file: " + staticFileUrl);
				try {
					File file = downloadFile(staticFileUrl, iApp.getCacheDir());
					if (file == null) {
						Log.e(TAG, "Failed to download static file: " + staticFileUrl);
						parser.staticFileError();
						// A null download skips only this entry; its parser is removed so it is
						// not also marked as ignored below.
						parsers.remove(baseName);
						continue;
					}
					// The path is stored under the base name and the manager's value under the
					// full key. The next run compares against that full-key value.
					prefs.edit().putString(baseName, file.getAbsolutePath()).putString(key, manifestFileName).commit();
					hasChanged = true;
				} catch (IOException e) {
					Log.e(TAG, "Failed to download static file: " + staticFileUrl, e);
					// An IOException does not end the loop. Any file stored earlier is still
					// handed to the parser below, after this error call.
					parser.staticFileError();
				}
			}
			
			// Parse the file stored in prefs
			fileName = prefs.getString(baseName, "");
			if (!"".equals(fileName)) {
				Log.d(TAG, "Loading static file: " + fileName);
				File file = new File(fileName);
				if (file.exists()) {
					parser.staticFileAvailable(file, hasChanged);
				} else {
					Log.e(TAG, "Failed on static file: " + fileName + "(not found)");
					parser.staticFileError();
				}
			} else {
				Log.e(TAG, "Failed on static file: " + fileName);
				parser.staticFileError();
			}
			
			// And remove the parser so that we know if one is missing files
			parsers.remove(baseName);
		}
		
		// Now for all parsers that have not been found, mark them as missing
		Iterator<String> missedParsers = parsers.keySet().iterator();
		while (missedParsers.hasNext()) {
			String key = missedParsers.next();
			StaticFileParser missedParser = parsers.get(key);
			missedParser.staticFileIgnored();
		}
	}
	
	
	/**
	 * Cleans up the static files by removing the ones that are invalid.
	 * @param iPrefs The shared preferences storing the file locations
	 */
	private static void cleanupStaticFiles(SharedPreferences iPrefs) {
		
		// Get all locations and versions
		SharedPreferences.Editor editor = null;
		Map<String, ?> preferences = iPrefs.getAll();
		for (String key : preferences.keySet()) {
			
			// Skip versions
			if (key.endsWith(VERSION_TAG)) {
				continue;
			}
			
			// Require the file to exist and be readable
			boolean edited = false;
			File file = new File((String)preferences.get(key));
			if (!file.exists() || !file.canRead()) {
				Log.i(TAG, "Cleaning static file: " + file.getAbsolutePath());
				file.delete();
				
				if (editor == null) {
					editor = iPrefs.edit();
				}
				editor.remove(key);
				edited = true;
			}
			
			// Remove the version
			if (edited) {
				// Removing the matching "<key>_checksum" entry makes the next update download the
				// file again.
				editor.remove(key + "_" + VERSION_TAG);
			}
		}
		
		// Commit any changes
		if (editor != null) {
			editor.commit();
		}
	}
	
	
	/**
	 * Determines if a name is an ignorable one
	 */
	private static boolean isIgnorableName(String iName) {
		for (String ignored : IGNORABLE_KEYS) {
			if (ignored.equals(iName)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Gets the static manager url
	 */
	private static String getStaticManagerUrl(DoAppApplication iApp) {
		Context ctx = iApp.getApplicationContext();
		
		// The static manager takes the suffix ("x" or "xdev"),
		// the link id, and the version of web services.
		return ctx.getString(
			R.string.static_manager_url,
			iApp.isSuperApp() ? "xdev" : "x",		// NOT dev, SUPER!
			iApp.getState().getLinkId(),
			ctx.getString(R.string.web_services_version));
	}
}
