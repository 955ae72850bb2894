package com.obdaro.android.data.search.contacts;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads an import type by its name in any case, for example "first_name" gives FIRST_NAME. An
 * empty or unknown name gives null, so the field is shown as a generated one.
 */
public class ImportTypeDeserializer extends JsonDeserializer<ContactField.ImportTypeEnum> {

    @Override
    public ContactField.ImportTypeEnum deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        String name = jp.getText().trim();
        for (ContactField.ImportTypeEnum importType : ContactField.ImportTypeEnum.values()) {
            if (importType.name().equalsIgnoreCase(name)) {
                return importType;
            }
        }
        return null;
    }
}
