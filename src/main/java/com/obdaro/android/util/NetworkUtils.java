/*
 * Runs HTTP requests through Apache HttpClient and reports each one as a status code paired with
 * its response body. Every executeHttpRequest overload ends in the three-argument form. When no
 * connection manager is passed, that form lazily builds a shared thread-safe one, and it caches
 * one DefaultHttpClient per manager, keyed by the manager's hash code, under a lock on the class.
 * executeWebServiceRequest wraps that path and keeps only the status, isHostReachable probes a
 * host with InetAddress.isReachable, and cleanup shuts the shared manager down so that the next
 * default request builds a new one.
 */
package com.obdaro.android.util;

import android.util.Pair;

import com.obdaro.android.util.download.ReadableUrlRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetworkUtils {

	private static final String TAG = "NETWORK_UTILS";
	/**
	 * Shared default connection manager; setupHTTPClientMgr creates it on first use and cleanup
	 * clears it.
	 */
	@SuppressWarnings("deprecation")
	private static ClientConnectionManager http_client_mgr = null;
    /**
     * Clients reused per connection manager, keyed by the decimal string of the manager's hashCode
     * and created lazily inside the class lock.
     */
    private static HashMap<String, DefaultHttpClient> ccmToHttpClientMap = null;

	/**
	 * Waits up to 60 seconds by default.
	 */
	public static boolean isHostReachable(String host_url) {
		return isHostReachable(host_url, 60);
	}

	public static boolean isHostReachable(String host_url, int num_seconds) {
		boolean host_reachable = false;

		try {
			URL possible_URL = new URL(host_url);

			String servername = possible_URL.getHost();

			// A failed DNS lookup or a malformed URL throws, and the catch below turns that into
			// false.
			InetAddress address = InetAddress.getByName(servername);

			// Seconds are converted to milliseconds, e.g. 60 becomes 60000.
			boolean reachable = address.isReachable(num_seconds * 1000);

			host_reachable = reachable;

		} catch (Exception e) {
			// any failure counts as unreachable
		}

		return host_reachable;
	}

	/**
	 * execute the supplied HTTP request with the current thread and return the
	 * Integer response code
	 */
	public static int executeWebServiceRequest(HttpUriRequest requestToExecute) {
		// Returns 0 for a null request, -1 when execution throws, and otherwise the status from
		// executeHttpRequest.
		int result = 0;
		if (requestToExecute == null) {
			return result;
		}

		Log.d(TAG, "Executing request");

		try {

			// The body is discarded; the result is the status the server sent, or -1 when the
			// request failed.
			Pair<Integer, SafeHttpEntity> pairResponse = executeHttpRequest(requestToExecute);

			// executeHttpRequest catches its own execution errors and reports -1 as the status, so
			// a failed request also yields -1 here.
			result = pairResponse.first;
		} catch (Exception e) {
			Log.d(TAG, "Error using HttpClient got exception "
					+ e.getMessage() + " for url "
					+ requestToExecute.getURI());
			result = -1;
		}

		return result;
	}

	/**
	 * execute the supplied URL Request and return the response code
	 */
	public static int executeWebServiceRequest(
			ReadableUrlRequest urlRequestToExecute) {

		// Stays 0 when building the request throws UnsupportedEncodingException, which keeps that
		// case apart from the -1 of a failed execution.
		int result = 0;

		try {
			HttpUriRequest requestToExecute = urlRequestToExecute
					.getHttpRequest();
			result = executeWebServiceRequest(requestToExecute);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "Error using HttpClient: got exception "
					+ e.getMessage() + " for url "
					+ urlRequestToExecute.getUrl());
		}

		return result;
	}

	/**
	 * execute the supplied HTTP request with the supplied HTTP Client Connection
	 * Manager and optional user credentials.
	 * 
	 */
	public static Pair<Integer, SafeHttpEntity> executeHttpRequest(
			HttpUriRequest httpRequest, ClientConnectionManager ccm,
			Credentials userCredentials) throws HttpException {

		// -1 is returned for a null request, when no client is available, or when execution throws
		// before the status line is read.
		int responseCode = -1;
		SafeHttpEntity httpEntity = null;

		if (httpRequest == null) {
			return new Pair<Integer, SafeHttpEntity>(responseCode, httpEntity);
		}

		// setup HTTP Client Mgr if we haven't done so already
		DefaultHttpClient httpClient = null;
		// The lock covers creating the map, creating the manager and looking up the client, so
		// concurrent callers share one manager and one client per key; the request itself runs
		// outside the lock.
		synchronized (NetworkUtils.class) {
		if (ccmToHttpClientMap == null) {
			ccmToHttpClientMap = new HashMap<String, DefaultHttpClient>(5);
		}
		
		ClientConnectionManager ccmToUse = ccm;
		if (ccm == null) {
			if (http_client_mgr == null) {
				setupHTTPClientMgr();
			}
			ccmToUse = http_client_mgr;
		}
		
		if (ccmToUse != null) {
			// A manager whose hashCode is 42 is stored under the key "42".
			if (ccmToHttpClientMap.containsKey(Integer.toString(ccmToUse.hashCode()))) {
				httpClient = ccmToHttpClientMap.get(Integer.toString(ccmToUse.hashCode())); 
			} else {
				httpClient = new DefaultHttpClient(ccmToUse, null);
				ccmToHttpClientMap.put(Integer.toString(ccmToUse.hashCode()), httpClient);
			}
		}
		}

		if (httpClient != null) {
			// Credentials are scoped to the request's host and port and are set on the cached
			// client, so they stay in place for later requests through that client; a URI with no
			// port gives -1, which AuthScope treats as any port.
			if (userCredentials != null) {
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(httpRequest.getURI().getHost(), httpRequest.getURI().getPort()),
						userCredentials);
			}
			
			try {
				Log.d(TAG, "HTTP REQUEST: " + debugHttpRequest(httpRequest));
				HttpResponse response = httpClient.execute(httpRequest);
				responseCode = response.getStatusLine().getStatusCode();
				Log.d(TAG, "Response status: " + response.getStatusLine());
				if (response.getEntity() == null) {
					httpEntity = null;
				} else {
					httpEntity = new SafeHttpEntity(response.getEntity());
				}
	
			} catch (Exception e) {
				// The exception is logged rather than thrown, and responseCode keeps whatever it
				// held when the exception occurred.
				Log.e(TAG,
						"Error using HttpClient" + e.getMessage(), e);
			}

		}

		return new Pair<Integer, SafeHttpEntity>(responseCode, httpEntity);

	}

	/**
	 * Builds the request line followed by the headers as name=value pairs, appended one after
	 * another, for the debug log.
	 */
	private static String debugHttpRequest(HttpUriRequest httpRequest) {
		StringBuffer buf = new StringBuffer(httpRequest.getRequestLine().toString());
		buf.append(" Headers (");
		for (Header h : httpRequest.getAllHeaders()) {
			buf.append(h.getName() + "=" + h.getValue());
		}
		buf.append(")");
		return buf.toString();
	}
	/**
	 * execute the supplied HTTP request with the supplied HTTP Client Connection
	 * Manager and no username/password
	 */
	public static Pair<Integer, SafeHttpEntity> executeHttpRequest(
			HttpUriRequest httpRequest, ClientConnectionManager ccm)
			throws HttpException {

		// delegate to cover base method
		return executeHttpRequest(httpRequest, ccm, null);
	}

	/**
	 * execute the supplied HTTP request with the default HTTP Client Connection
	 * Manager and no username/password
	 */
	public static Pair<Integer, SafeHttpEntity> executeHttpRequest(
			HttpUriRequest httpRequest) throws HttpException {

		// delegate to cover base method
		return executeHttpRequest(httpRequest, null, null);
	}

	/**
	 * Configures at most 30 connections in total and 30 per route, HTTP/1.1, no Expect:
	 * 100-continue, and a 20-second wait for a pooled connection; http uses port 80 and https uses
	 * 443 with the default SSL socket factory.
	 */
	@SuppressWarnings("deprecation")
	private static void setupHTTPClientMgr() {

		// Repeats the caller's null check; the only caller invokes this inside the class lock.
		if (http_client_mgr == null) {

			int MAX_CONNECTIONS = 30;

			// list of parameters used to setup the connection manager
			final HttpParams params = new BasicHttpParams();
			params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS,
					MAX_CONNECTIONS);
			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(MAX_CONNECTIONS));
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(params,
					HttpVersion.HTTP_1_1);
			params.setParameter(ConnManagerPNames.TIMEOUT, 20000);

			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			// Create the thread-safe connection manager.
			http_client_mgr = new ThreadSafeClientConnManager(params,
					schemeRegistry);

		}

	}

	/**
	 * Being a static synchronized method, it takes the same class lock as executeHttpRequest.
	 * Nulling the field makes the next default request build a new manager, while clients cached
	 * for the old manager stay in the map.
	 */
	public static synchronized void cleanup() {
		if (http_client_mgr != null) {
			http_client_mgr.shutdown();
		}
		http_client_mgr = null;
	}

}
