/*
 * Turns JSON into a PropertyType, taking either an object with name, shortname, optional auth,
 * share_value and a filters list, or a bare scalar used for every text field.
 */
package com.obdaro.android.util.json;

import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.session.UserAuthority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public final class PropertyTypeDeserializer extends JsonDeserializer<PropertyType>
{

	@Override
	public PropertyType deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException
	{
		PropertyType result;

		if ((jp.getCurrentToken() == JsonToken.START_ARRAY) || (jp.getCurrentToken() == JsonToken.START_OBJECT))
		{
			final JsonNode node = jp.readValueAsTree();
			JsonNode filters = node.get("filters");
			// Each filters element adds its "id" text. Example:
			// {"name":"Land","shortname":"L","share_value":"land","filters":[{"id":"f1"}]} gives
			// ("Land","L", ALL's authority name, ["f1"], "land").
			Iterator<JsonNode> filterIds = filters.getElements();
			List<String> filterList = new ArrayList<String>();
			while (filterIds.hasNext())
			{
				JsonNode next = filterIds.next();
				filterList.add(next.get("id").getTextValue());
			}
			
			JsonNode name = node.get("name");
			JsonNode shortName = node.get("shortname");
			// auth is optional; when absent, UserAuthority.ALL's name is used.
			JsonNode auth = node.get("auth");
			JsonNode shareValue = node.get("share_value");
			
			result = new PropertyType(name.getTextValue(), shortName.getTextValue(), 
					auth != null ? auth.getTextValue() : UserAuthority.ALL.getAuthorityName(), 
					filterList, shareValue.getTextValue());
		}
		else
		{
			// A scalar "Land" gives PropertyType("Land","Land","All",[],"Land").
			String value = jp.getText();
			result = new PropertyType(value, value, "All", new ArrayList<String>(), value);
		}
		return result;
	}
}
