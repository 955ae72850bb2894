/*
 * Represents the favorites request; its custom Serializer writes only the type field,
 * {"type":"FAVORITES"} by default, and @JsonAutoDetect(NONE) turns off method auto-detection.
 */
package com.obdaro.android.data.search.listings;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(using = SearchDataFavorite.Serializer.class)
public class SearchDataFavorite implements Serializable {
	public static class Serializer extends JsonSerializer<SearchDataFavorite> {
		@Override
		public void serialize(SearchDataFavorite value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
				JsonProcessingException {
			// Writes the object by hand, emitting the type field and nothing else.
			jgen.writeStartObject();
			jgen.writeFieldName("type");
			jgen.writeString(value.type);
			jgen.writeEndObject();
			
		}
		
	}
	@JsonProperty("type")
	public String type = "FAVORITES";
}
