/*
 * Holds the marker object for saved-search search data and controls its Jackson JSON form. The
 * nested serializer, named by @JsonSerialize, writes one object with a single "type" field taken
 * from the instance, so a fresh instance becomes {"type":"SAVED_SEARCHES"}.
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

/**
 * Member auto-detection is turned off so Jackson only considers members that are explicitly
 * annotated.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(using = SearchDataSavedSearch.Serializer.class)
public class SearchDataSavedSearch implements Serializable {
    @JsonProperty("type")
    public String type = "SAVED_SEARCHES";

    public static class Serializer extends JsonSerializer<SearchDataSavedSearch> {
        @Override
        public void serialize(final SearchDataSavedSearch savedSearch, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider)
                throws IOException, JsonProcessingException {
            // Only "type" is written here, so any field added to the class stays out of the JSON
            // unless it is written in this method too.
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("type");
            jsonGenerator.writeString(savedSearch.type);
            jsonGenerator.writeEndObject();
        }
    }
}
