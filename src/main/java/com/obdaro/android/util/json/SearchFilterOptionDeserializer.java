/*
 * Builds a SearchFilterOption from either an object with value, string_to_use, auth and optional
 * default, or a bare scalar used as both value and label.
 */
package com.obdaro.android.util.json;

import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.session.UserAuthority;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public final class SearchFilterOptionDeserializer extends JsonDeserializer<SearchFilterOption>
{

	/* (non-Javadoc)
	 * @see org.codehaus.jackson.map.JsonDeserializer#deserialize(org.codehaus.jackson.JsonParser, org.codehaus.jackson.map.DeserializationContext)
	 */
	@Override
	public SearchFilterOption deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException
	{
		SearchFilterOption result;

		if ((jp.getCurrentToken() == JsonToken.START_ARRAY) || (jp.getCurrentToken() == JsonToken.START_OBJECT))
		{
			final JsonNode node = jp.readValueAsTree();
			
			JsonNode defaultNode = node.get("default");
			boolean def = false;
			if(defaultNode != null)
			{
				// Read from the node's text with Boolean.parseBoolean, so only text equal to
				// "true", ignoring case, makes the option the default; an absent key leaves false.
				def = Boolean.parseBoolean(defaultNode.getTextValue());
			}
			// auth is looked up by name through UserAuthority.getByName.
			result = new SearchFilterOption(node.get("value").getTextValue(), node.get("string_to_use").getTextValue(), 
					UserAuthority.getByName(node.get("auth").getTextValue()), def);
		}
		else
		{
			// A scalar "x" gives ("x","x", UserAuthority.ALL, false).
			String value = jp.getText();
			result = new SearchFilterOption(value, value, UserAuthority.ALL, false);
		}
		return result;
	}
}
