/*
 * Hands out one shared Jackson ObjectMapper, JsonFactory and SimpleDateFormat, all created
 * together the first time any of them is requested, plus parsers built from a factory bound to
 * that mapper. The mapper skips nulls when writing, ignores unknown fields when reading, and maps
 * enums through toString in both directions.
 */
package com.obdaro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class DataUtils {

    public static ObjectMapper getObjectMapper()
    {
        return SingletonHolder.OM_INSTANCE;
    }

    /**
     * Each call builds a new MappingJsonFactory tied to the shared mapper, so readValueAs on the
     * returned parser uses the mapper's settings.
     */
    public static JsonParser getJsonParser(InputStream is) throws JsonParseException, IOException
    {
        return new MappingJsonFactory(getObjectMapper()).createJsonParser(is);
    }

    public static JsonParser getJsonParser(String json) throws JsonParseException, IOException
    {
        return new MappingJsonFactory(getObjectMapper()).createJsonParser(json);
    }

    public static JsonFactory getJsonFactory()
    {
        return SingletonHolder.JSON_FACTORY_INSTANCE;
    }

    /**
     * Every caller gets the same instance. Its pattern is a four-digit year, two-digit month and
     * day, and 24-hour time to the second.
     */
    public static SimpleDateFormat getSimpleDateFormat()
    {
        return SingletonHolder.SDF;
    }

    /**
     * The JVM runs this static block once, on the first access through any getter, so all three
     * objects appear together and are never rebuilt.
     */
    private static class SingletonHolder
    {
        private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final ObjectMapper OM_INSTANCE;
        public static final JsonFactory JSON_FACTORY_INSTANCE;
        public static final SimpleDateFormat SDF;

        static
        {
            OM_INSTANCE = new ObjectMapper();
            JSON_FACTORY_INSTANCE = new JsonFactory();
            OM_INSTANCE.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
            OM_INSTANCE.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            SerializationConfig serializationConfig = OM_INSTANCE.getSerializationConfig();
            serializationConfig.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            serializationConfig.set(SerializationConfig.Feature.WRITE_ENUMS_USING_TO_STRING, true);
            // Beans with no serializable properties produce an empty object instead of an
            // exception.
            serializationConfig.disable(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS);

            DeserializationConfig deserializationConfig = OM_INSTANCE.getDeserializationConfig();
            deserializationConfig.set(DeserializationConfig.Feature.READ_ENUMS_USING_TO_STRING, true);
            SDF  = new SimpleDateFormat(DATE_FORMAT);
        }
    }

}
