/*
 * Reads the data URI of the Intent that launched the app and posts an IntentParserEvent on the
 * given bus. Geo URIs become a search query, links to one host become a branding id read from a
 * redirect, and other URIs are split into an action and its parameters. The result lives in static
 * fields shared by every call, so a URI that sets nothing posts whatever the last call left there
 * (NONE and an empty list at first).
 */
package com.obdaro.android.data.startup;

import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.data.events.IntentParserEvent;
import com.obdaro.android.util.Log;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StartupIntentParser {

	private static final String TAG = StartupIntentParser.class.getSimpleName();

	private static StartupIntentAction action = StartupIntentAction.NONE;
	private static List<String> params = new ArrayList<>();

	private StartupIntentParser() {
		// purposefully empty
	}

	public static void parse(final Intent i, final Bus bus) {
		// Without an Intent or a data URI, nothing is posted at all.
		if ((i != null) && (i.getData() != null)) {
			final Uri data = i.getData();
			Log.d(TAG, "Intent Data: " + data.toString());
			if ((i.getScheme() != null) && i.getScheme().equals("geo")) {
				// A geo link without a query, such as "geo:42.8,-78.7", has no term to search, so
				// the app starts as usual.
				if (data.getQuery() != null) {
					// Drops the first two characters, collapses whitespace and strips punctuation:
					// the query "q=12 Main St." yields "12 Main St".
					String query = data.getQuery().substring(2)
							.replaceAll("\\s+", " ").replaceAll("[^a-zA-Z0-9\\s]", "");
					Log.d(TAG,"Sanitized Geo Query: " + query);
					action = StartupIntentAction.GEO_QUERY;
					params = Collections.singletonList(query);
				}
			} else if ((data.getHost() != null) && data.getHost().equalsIgnoreCase("t.ikenex.com")) {
				// the branding id is read from the redirect target
				try {
					final HttpURLConnection conn = ((HttpURLConnection) new URL(
							data.toString()).openConnection());
					try {
						// Redirects are not followed, so the Location header of the first response
						// can be read.
						conn.setInstanceFollowRedirects(false);
						conn.connect();
						final String brandingId = Uri.parse(conn.getHeaderField("Location"))
								.getQueryParameter("brandingId");
						action = StartupIntentAction.SUBBRANDING;
						params = Collections.singletonList(brandingId);
					} finally {
						conn.disconnect();
					}
				} catch (final IOException e) {
					Log.e(TAG, "Failed to open connection to " + data.toString(), e);
				} catch (final Throwable t){
					// Any other failure is logged, and the action and params keep their previous
					// values.
					Log.e(TAG,"Failed to brand app.", t);
				}
			//assume we have a properly formed url
			} else {
				// For the path /geoQuery/a/b, the action is GEO_QUERY and the params are [a, b].
				List<String> pathSegments = data.getPathSegments();
				if (pathSegments.size() > 0) {
					action = StartupIntentAction
							.fromConfig(pathSegments.get(0));
					params = pathSegments.subList(1,
							pathSegments.size());
				}
			}
			bus.post(new IntentParserEvent(action, params));
		}
	}
}
