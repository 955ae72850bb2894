/*
 * Sends JSON requests and turns the responses into Jackson parsers, maps or typed objects. An
 * outgoing object is serialized with the ObjectMapper from DataUtils, wrapped in a
 * JSONWebServiceUrl (a POST with that body, or a GET with none) and run by
 * NetworkUtils.executeHttpRequest; the response stream then goes to DataUtils.getJsonParser.
 * Several helpers catch exceptions, log them and return null, while the file, stream, string and
 * response-code helpers throw instead. It also offers a key-value JSON object, an enum
 * deserializer that matches by constant name, and readers for status and message in a parsed map.
 */
package com.obdaro.android.util.json;

import android.util.Pair;

import com.obdaro.android.data.JsonEnum;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.NetworkUtils;
import com.obdaro.android.util.SafeHttpEntity;
import com.obdaro.android.util.download.JSONWebServiceUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil
{

	private static final String TAG = JsonUtil.class.getSimpleName();

	public static final String JSON_STATUS = "status";

	public static final String JSON_RETURN_INFO = "return_info";

	public static final String VALUE_SUCCESS = "success";

	/**
	 * Key of the message inside the return_info object.
	 */
	private static final String JSON_MESSAGE = "message";

	/** 
	 * A generic JSON object built from key value pairs
	 */
	public static class AdHocJsonObject implements Serializable
	{
		private static final long serialVersionUID = -3140076257889862805L;

		/**
		 * Keyed by pair name; when names repeat, the last value wins.
		 */
		public Map<String, Serializable> data;

		public AdHocJsonObject(final KeyValuePair... pairs)
		{
			data = new HashMap<String, Serializable>();
			// A null varargs array leaves data empty.
			if (pairs != null)
			{
				for (final KeyValuePair pair : pairs)
				{
					data.put(pair.first, pair.second);
				}
			}
		}
		
	}
	
	
	/** Key Value Pair for simple name value pairs.
	 */
	public static class KeyValuePair extends Pair<String, Serializable>
	{
		public KeyValuePair(final String s, final Serializable o)
		{
			super(s, o);
		}
	}
	
	/**
	 * The pairs become one map (last duplicate key wins) that post sends as a JSON object body
	 * like {"k":v}; any failure yields null.
	 */
	public static JsonParser query(final String urlString, final KeyValuePair... parameters)
	{
		final Map<String, Serializable> map = new HashMap<String, Serializable>();
		if (parameters != null)
		{
			for (final KeyValuePair kvp : parameters)
			{
				map.put(kvp.first, kvp.second);
			}
		}
		return post(urlString, map);
	}
	

	public static <T extends Serializable> T parse(final String json, final Class<T> typeClass)
	{
		T t = null;
		try
		{
			// Parse failures are logged with the whole json text and give null; other runtime
			// exceptions still propagate.
			t = DataUtils.getJsonParser(json).readValueAs(typeClass);
		}
		catch (JsonParseException e)
		{
			Log.e(TAG, "Failed to parse json " + json, e);
		}
		catch (JsonProcessingException e)
		{
			Log.e(TAG, "Failed to parse json " + json, e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to parse json " + json, e);
		}
		return t;
	}

	public static <T extends Serializable> T parse(final File file, final Class<T> typeClass) throws Exception
	{
		// The stream is closed in finally, even when parsing throws.
		final FileInputStream fis = new FileInputStream(file);
		try
		{
			return parse(fis, typeClass);
		}
		finally
		{
			fis.close();
		}
	}

	public static <T extends Serializable> T parse(final InputStream is, final Class<T> typeClass) throws Exception
	{
		// Exceptions propagate, and the caller keeps ownership of the stream and must close it.
		return DataUtils.getJsonParser(is).readValueAs(typeClass);
	}
	
	public static HashMap<?, ?> getAndParse(final String urlString)
	{
		HashMap<?, ?> result = null;
		try
		{
			final JsonParser json = get(urlString);
			// Any failure, from the request or the parsing, is caught and gives null.
			result = DataUtils.getObjectMapper().readValue(json, HashMap.class);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to parse JSON into HashMap: " + e.getMessage());
			result = null;
		}

		return result;
	}

	public static <T extends Serializable> T postAndParse(final String urlString, final Serializable value, final Class<T> returnType)
	{
		T result = null;
		try
		{
			final JsonParser response = post(urlString, value);
			// post swallows its own errors and returns null, so that case is checked here before
			// reading.
			result = (response == null) ? null : response.readValueAs(returnType);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to parse JSON into " + returnType.getSimpleName(), e);
			result = null;
		}
		return result;
	}
	
	public static HashMap<?, ?> postAndParse(final String urlString, final KeyValuePair... parameters)
	{
		HashMap<?, ?> result = null;
		try
		{
			final JsonParser response = query(urlString, parameters);
			result = DataUtils.getObjectMapper().readValue(response, HashMap.class);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to parse JSON into HashMap: " + e.getMessage());
			result = null;
		}
		return result;
	}

	public static JsonParser get(final String urlString)
	{
		JsonParser result = null;
		try
		{
			result = DataUtils.getJsonParser(getForInputStream(urlString));
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception during post: " + e.getMessage(), e);
		}

		return result;
	}
	
	
	/**
	 * Both branches amount to metadata.setAction(action), so a null action clears an earlier one;
	 * the caller's metadata is changed in place and must not be null. The body has the form
	 * {"metaData":..., "actionInfo":...}.
	 */
	public static <T> JsonParser post(final String urlString, final JsonEnum action, final AppMetaData metadata, final T data)
	{
		final Map<String, Object> mapThing = new HashMap<String, Object>();
		if (action != null)
		{
			metadata.setAction(action);
		}
		else
		{
			metadata.setAction(null);
		}
		mapThing.put(JSON_META_DATA_KEY, metadata);
		mapThing.put(JSON_ACTION_INFO_KEY, data);
		return post(urlString, mapThing);
	}

	public static <T> JsonParser post(final String urlString, final T jsonObject)
	{
		JsonParser result = null;
		try
		{
			result = DataUtils.getJsonParser(postForInputStream(urlString, jsonObject));
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception during post: " + e.getMessage(), e);
		}

		return result;
	}


	public static <T> int postForResponseCode(final String urlString, final T jsonObject) throws IOException,
			HttpException
	{
		// The first element of the response pair is the status code.
		return postForResponse(urlString, jsonObject).first;
	}

	public static <T> String postForString(final String urlString, final T jsonObject) throws IOException,
			HttpException
	{
		// Reads the whole response body as a UTF-8 string.
		return EntityUtils.toString(postForResponse(urlString, jsonObject).second, "UTF-8");
	}

	public static <T> InputStream postForInputStream(final String urlString, final T jsonObject) throws IOException,
			HttpException
	{
		// Returns the raw body stream; the caller reads and closes it.
		return postForResponse(urlString, jsonObject).second.getContent();
	}
	
	public static <T> InputStream getForInputStream(final String urlString) throws IOException,
			HttpException
	{
		return getForResponse(urlString).second.getContent();
	}
	

	public static boolean isSuccess(final HashMap<?, ?> response)
	{
		boolean result = false;
		if (response != null)
		{
			// Only the exact string "success" under "status" counts; a null map gives false.
			if (JsonUtil.VALUE_SUCCESS.equals(response.get(JsonUtil.JSON_STATUS)))
			{
				result = true;
			}
		}
		return result;
	}

	public static String getErrorMessage(final HashMap<?, ?> response, final String defaultMessage)
	{
		// return_info/message
		String result = null;
		try
		{
			// A null map, a missing or non-map return_info, or a missing message each throws
			// inside the try and falls back to defaultMessage.
			final HashMap<?, ?> returnInfo = (HashMap<?, ?>) response.get(JSON_RETURN_INFO);
			final Object message = returnInfo.get(JSON_MESSAGE);
			result = message.toString();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Response did not include either return_info or message");
			result = defaultMessage;
		}
		return result;
	}
	
	
	private static <T> Pair<Integer, SafeHttpEntity> getForResponse(final String urlString) throws IOException,
			HttpException
	{
		// The single-argument constructor makes a GET with no body.
		JSONWebServiceUrl searchUrl = new JSONWebServiceUrl(urlString);

		return queryForResponse(searchUrl);
	}
	
	private static <T> Pair<Integer, SafeHttpEntity> postForResponse(final String urlString, final T jsonObject) throws IOException,
			HttpException
	{
		ObjectMapper mapper = DataUtils.getObjectMapper();
		// The object is serialized first and becomes the POST body as a JSON string.
		String jsonData = mapper.writeValueAsString(jsonObject);

		JSONWebServiceUrl searchUrl = new JSONWebServiceUrl( urlString, jsonData);
		
		return queryForResponse(searchUrl);
	}
	
	private static <T> Pair<Integer, SafeHttpEntity> queryForResponse(final JSONWebServiceUrl searchUrl) throws IOException,
			HttpException
	{
		// The debuggable form, including the full JSON body, is logged at debug level before the
		// request is sent.
		Log.d(TAG, "JSON Request:" + searchUrl.getDebuggableUrlWithParameters());
		return NetworkUtils.executeHttpRequest(searchUrl.getHttpRequest());
	}
	
	/**
	 * Matches the JSON text exactly and case-sensitively against the constant names; unknown text
	 * gives null, not an error. Subclasses pass their enum class through the constructor.
	 */
	public static abstract class EnumDeserializer<T extends Enum<T>> extends JsonDeserializer<T>
	{
		private Class<T> enumClass;
		
		public EnumDeserializer(final Class<T> iEnumClass)
		{
			super();
			enumClass = iEnumClass;
		}
		
		/* (non-Javadoc)
		 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
		 */
		@Override
		public T deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
				JsonProcessingException
		{
			String value = jp.getText();
			T result = null;
			for(T t : enumClass.getEnumConstants())
			{
				if(t.name().equals(value))
				{
					result = t;
					break;
				}
			}
			return result;
		}
		
	}
	

	public static final String JSON_USER_DATA_KEY = "userData";
	
	public static final String JSON_META_DATA_KEY = "metaData";

	public static final String JSON_ACTION_INFO_KEY = "actionInfo";

}
