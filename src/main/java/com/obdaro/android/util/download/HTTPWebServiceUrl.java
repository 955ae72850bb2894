/*
 * Builds an HTTP GET or POST request from a base url, a method, an encoding type and a map of
 * string parameters filled through addParam. For GET, getUrl encodes the params into a query
 * string and reuses that string until the next addParam clears isUrlEncoded. For a form-encoded
 * POST, getHttpRequest puts the params into a UTF-8 form body instead and the url stays bare.
 * getUniqueRequestId derives an id from the encoded url or, for POST, from the url plus a hash of
 * the sorted params, and equals compares two objects only by that id.
 */
package com.obdaro.android.util.download;

import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class HTTPWebServiceUrl implements ReadableUrlRequest
{

	/**
	 * Separates the url from the params hash in POST request ids.
	 */
	private static final String			POST_ARGS_TAG		= "/POSTARGS/";

	public static final String			ARG_EQUALS			= "=";

	public static final String			GET_ARG_SEP			= "&";

	public static final String			GET_ARG_START		= "?";

	public static final String			UTF8				= "UTF-8";

	/**
	 * Maps raw parameter values to their URL-encoded form for every instance, guarded by locking
	 * on the map itself. Keys are weakly held, so an entry can drop out once its value string is
	 * no longer referenced elsewhere.
	 */
	public static final WeakHashMap<String, String>	encoding_cache		= new WeakHashMap<>(48);

	private String								baseUrl				= null;

	private HttpEnctype							enctype				= null;

	private HttpMethod							method				= null;

	/**
	 * Base url plus query string, current only while isUrlEncoded is true.
	 */
	private String								encodedUrl			= null;

	private boolean								isUrlEncoded		= false;

	/**
	 * Set true by addParam; getUniqueRequestId rebuilds the id whenever this is true.
	 */
	private boolean								shouldRegenUniqueRequestId = true;

	private String								uniqueRequestId		= null;

	/**
	 * Created on the first non-null value; null means no param was ever added.
	 */
	private HashMap<String, String>				params				= null;

	public HTTPWebServiceUrl(final String baseUrl, final HttpMethod rm, final HttpEnctype et)
	{
		this.baseUrl = baseUrl;
		this.method = rm;
		this.enctype = et;
	}

	public HTTPWebServiceUrl(final String baseUrl, final HttpMethod method)
	{
		// Defaults to form url-encoding.
		this(baseUrl, method, HttpEnctype.X_WWW_FORM_URLENCODE);
	}

	public void addParam(final String arg, final Object value)
	{
    // A null value is ignored entirely, so the key is neither added nor removed.
    if (value != null) {
      synchronized (this) {
        if (params == null) {
          params = new HashMap<String, String>(10);
        }
        // Clearing this makes the next getUrl rebuild the query string with the new param.
        isUrlEncoded = false;
        shouldRegenUniqueRequestId = true;

        // Stored as toString(); a later call with the same key replaces the earlier value.
        params.put(arg, value.toString());
      }
    }
	}

	@Override
	public Set<Map.Entry<String, String>> getParams()
	{
		// Empty before any param is added, otherwise the HashMap's entry-set view.
		return params == null ? Collections.<Map.Entry<String, String>>emptySet() : params.entrySet();
	}

	@Override
	public String getBaseUrl()
	{
		return this.baseUrl;
	}

	@Override
	public String getUrl()
	{
		String result = null;
		// GET folds the params into the url; POST returns baseUrl unchanged because the params
		// travel in the body.
		if(HttpMethod.GET.equals(this.method))
		{
			if(!isUrlEncoded)
			{
				encodeParamsIntoUrl();
			}
			result = this.encodedUrl;
		}
		else
		{
			result = this.baseUrl;
		}
		return result;
	}

	@Override
	public HttpUriRequest getHttpRequest() throws UnsupportedEncodingException
	{
		HttpUriRequest result = null;
		// For GET this call also encodes the query string if needed.
		String requestUrl = getUrl();

		if(HttpMethod.GET.equals(this.method))
		{
			result = new HttpGet(requestUrl);
		}
		else if(HttpMethod.POST.equals(this.method))
		{
			HttpPost tempPost = new HttpPost(requestUrl);

			//set appropriate headers/etc
			if(HttpEnctype.X_WWW_FORM_URLENCODE.equals(this.enctype))
			{
				// Each param becomes one name-value pair; with no params the body is an empty
				// form. Pair order follows HashMap iteration.
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				if(params != null)
				{
					for(String key : params.keySet())
					{
						nvps.add(new BasicNameValuePair(key,params.get(key)));
					}
				}
				tempPost.setEntity(new UrlEncodedFormEntity(nvps, UTF8));
			}
			else if(HttpEnctype.MULTIPART_FORM_DATA.equals(this.enctype))
			{
				throw new RuntimeException("Multipart form data is not supported!");
			}
			else if(HttpEnctype.NONE.equals(this.enctype))
			{
				//do not augment, as we may be setting a json request instead of a form post -- this is the duty
				//of the caller/creator of the request then
			}

			result = tempPost;
		}
		// A null method matches neither branch, so null is returned.
		return result;
	}

	private void encodeParamsIntoUrl()
	{
		// Rebuilt from baseUrl every time, so an earlier query string is never appended twice.
		StringBuilder url = new StringBuilder(this.baseUrl);

		if(params != null && params.size() > 0)
		{
			// Example: base "/s" with q="a b" gives "/s?q=a+b", since URLEncoder turns a space
			// into '+'. Keys are appended unencoded, and pair order follows HashMap iteration.
			url.append(GET_ARG_START);
			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			
			while(iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();

				url.append(entry.getKey());
				url.append(ARG_EQUALS);

				// url encode value
				final String val_to_encode = entry.getValue();

				try
				{
					String enc_val;
					// The cache is shared by every thread that builds a GET url.
					synchronized (encoding_cache)
					{
						// Lookup and insert share one lock, so two threads cannot interleave
						// between the miss and the put.
						enc_val = encoding_cache.get(val_to_encode);
						if (enc_val == null)
						{
							enc_val = URLEncoder.encode(val_to_encode, UTF8);
							encoding_cache.put(val_to_encode, enc_val);
						}
					}
					url.append(enc_val);
				}
				catch (Exception e)
				{
					// If encoding fails, the error is logged at debug level and the raw value is
					// appended instead.
					Log.d("PHPURLEnc", "error " + e.getMessage());
					url.append(val_to_encode);
				}

				// The separator goes only between pairs, so the url has no trailing '&'.
				if (iterator.hasNext())
				{
					url.append(GET_ARG_SEP);
				}
			}
		}

		// Marks encodedUrl as current until the next addParam.
		this.isUrlEncoded = true;
		this.encodedUrl = url.toString();
	}

	@Override
	public String getUniqueRequestId()
	{
		//see if we need to generate
		synchronized (this)
		{
      if (shouldRegenUniqueRequestId) {
        //generate the unique id
        this.uniqueRequestId = generateUniqueRequestId();
      }
    }
		return this.uniqueRequestId;
	}

	/**
	 * GET uses the full encoded url. POST uses the url plus "/POSTARGS/" plus Utils.md5 of the
	 * params, each as key=value, in key order. Any other method yields null.
	 */
	private String generateUniqueRequestId()
	{
		String uniqueString = null;

		if(HttpMethod.GET.equals(this.method))
		{
			uniqueString = getUrl();
		}

		if(HttpMethod.POST.equals(this.method))
		{
			StringBuilder sb = new StringBuilder(100);

			//make uniqueString from params, ordered by key
			SortedSet<String> keys = new TreeSet<String>();

			if(params != null)
			{
				keys.addAll(params.keySet());
			}

			for(String key : keys)
			{
				// Each pair ends with '&', so params {b=2, a=1} give "a=1&b=2&" before hashing;
				// sorting makes the id independent of insertion order.
				sb.append(key).append(ARG_EQUALS).append(params.get(key)).append(GET_ARG_SEP);
			}

			uniqueString = getUrl() + POST_ARGS_TAG + Utils.md5(sb.toString());
		}

		return uniqueString;
	}

	@Override
	public boolean equals(final Object o)
	{
		boolean result = false;

		if(o != null)
		{
			if(o instanceof HTTPWebServiceUrl)
			{
				HTTPWebServiceUrl other = (HTTPWebServiceUrl) o;

        // Equality rests only on the ids, so two GET objects built in different ways are equal if
        // they encode to the same url.
        String otherRequestId = other.getUniqueRequestId();
        String uniqueRequestId = getUniqueRequestId();

        if(otherRequestId.equals(uniqueRequestId))
				{
					result = true;
				}
			}
		}

		return result;
	}

	public static enum HttpMethod {GET,POST};

	public static enum HttpEnctype {X_WWW_FORM_URLENCODE,MULTIPART_FORM_DATA, NONE};

	@Override
	public String getDebuggableUrlWithParameters()
	{
		StringBuffer result = new StringBuffer();
		// Meant for logging only: params are listed raw, each followed by '&', so the result is
		// not a usable url.
		result.append(this.method.name());
		result.append(" ");
		result.append(getBaseUrl());
		if(this.params != null)
		{
			result.append(" PARAMS[");
			for(Map.Entry<String,String> entry : params.entrySet())
			{
				result.append(entry.getKey());
				result.append("=");
				result.append(entry.getValue());
				result.append("&");
			}
			result.append("]");
		}

		return result.toString();
	}
}
