package com.obdaro.android.util.download;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Wraps an HTTPWebServiceUrl with enctype NONE, so no form body is added and the JSON string can
 * become the POST body.
 */
public class JSONWebServiceUrl implements ReadableUrlRequest
{

	private HTTPWebServiceUrl baseHttpUrl = null;

	private String jsonData = null;

	/**
	 * Constructor for non-POST json requests
	 */
	public JSONWebServiceUrl(final String baseUrl)
	{
		this.baseHttpUrl = new HTTPWebServiceUrl(baseUrl, HTTPWebServiceUrl.HttpMethod.GET, HTTPWebServiceUrl.HttpEnctype.NONE);
		this.jsonData = null;
	}

	/**
	 * Always builds a POST. A null jsonData gives a POST with no entity.
	 */
	public JSONWebServiceUrl(final String baseUrl, final String jsonData)
	{
		this.baseHttpUrl = new HTTPWebServiceUrl(baseUrl, HTTPWebServiceUrl.HttpMethod.POST, HTTPWebServiceUrl.HttpEnctype.NONE);
		this.jsonData = jsonData;
	}

	@Override
	public String getBaseUrl()
	{
		return this.baseHttpUrl.getBaseUrl();
	}

	@Override
	public String getDebuggableUrlWithParameters()
	{
		StringBuilder sb = new StringBuilder(this.baseHttpUrl.getDebuggableUrlWithParameters());

		sb.append( jsonData != null ? " JSONDATA:" + this.jsonData : "");

		return sb.toString();
	}

	@Override
	public HttpUriRequest getHttpRequest() throws UnsupportedEncodingException
	{
		HttpUriRequest base = this.baseHttpUrl.getHttpRequest();

		if(this.jsonData != null)
		{
			// StringEntity is built with an explicit UTF-8 charset (text/plain; charset=UTF-8).
			StringEntity entity = new StringEntity(this.jsonData, "UTF-8");
			if(base instanceof HttpPost)
			{
				HttpPost post = (HttpPost) base;
				post.setEntity(entity);
			}
			else
			{
				// Both constructors pair non-null jsonData with POST, so this is reached only if
				// that pairing changes.
				throw new RuntimeException("Base url for json request was not instanceof HTTPPost!");
			}
		}

		return base;
	}

	@Override
	public Set<Map.Entry<String, String>> getParams()
	{
		return Collections.emptySet();
	}

	/**
	 * No params are ever added to the wrapped url, so the JSON body is appended to its id. Requests
	 * to the same url with the same body share an id.
	 */
	@Override
	public String getUniqueRequestId()
	{
		String id = this.baseHttpUrl.getUniqueRequestId();
		return this.jsonData == null ? id : id + this.jsonData;
	}

	@Override
	public String getUrl()
	{
		return this.baseHttpUrl.getUrl();
	}

}
