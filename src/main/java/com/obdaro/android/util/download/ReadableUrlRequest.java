package com.obdaro.android.util.download;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Common view of a request: its url parts, params, the Apache request to execute, and an
 * identifying id.
 */
public interface ReadableUrlRequest
{
	public String getBaseUrl();

	public Set<Map.Entry<String,String>> getParams();

	public String getUrl();

	public HttpUriRequest getHttpRequest() throws UnsupportedEncodingException;

	/**
	 * @return an id identifying the request, built from the url and, for posts, the params.
	 */
	public String getUniqueRequestId();

	public String getDebuggableUrlWithParameters();
}
