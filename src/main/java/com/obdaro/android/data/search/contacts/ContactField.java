/*
 * Describes one editable contact field: its display order, label, hint, current value, input type,
 * the import slot it maps to, and the key the web service uses for it. Jackson builds it through
 * the annotated constructor and writes it back through the getters. setValue is the only mutator,
 * so a UI can change the value while everything else goes back as received. Position is kept as
 * the string received and is parsed on demand for sorting and equality.
 */
package com.obdaro.android.data.search.contacts;

import java.io.Serializable;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class ContactField implements Serializable {

    private static final String TAG = ContactField.class.getSimpleName();
    private static final String ORDER_KEY = "order";
    private static final String WEBSERVICE_KEY = "key";
    private static final String LABEL_KEY = "label";
    private static final String HINT_TEXT_KEY = "hint_text";
    private static final String VALUE_KEY = "value";
    private static final String TYPE_KEY = "type";
    private static final String IMPORT_TYPE_KEY = "import_type";

    /**
     * Orders fields by ascending parsed position. For example, positions "2" and "5" give 2 - 5 =
     * -3, so "2" sorts first. Both positions must parse as integers.
     */
    public static final Comparator<ContactField> COMPARATOR = new Comparator<ContactField>() {
        @Override
        public int compare(ContactField lhs, ContactField rhs) {
            return lhs.getPositionAsInt() - rhs.getPositionAsInt();
        }
    };

    private String position;
    private String label;
    private String hintText;
    private String value;
    private TypeEnum type;
    private ImportTypeEnum importType;
    private String webServiceKey;

    public ContactField(@JsonProperty(ORDER_KEY) String position,
                        @JsonProperty(LABEL_KEY) String label,
                        @JsonProperty(HINT_TEXT_KEY) String hintText,
                        @JsonProperty(VALUE_KEY) String value,
                        @JsonProperty(TYPE_KEY) TypeEnum type,
                        @JsonProperty(IMPORT_TYPE_KEY) ImportTypeEnum importType,
                        @JsonProperty(WEBSERVICE_KEY) String webServiceKey) {
        this.position = position;
        this.label = label;
        this.hintText = hintText;
        this.value = value;
        this.type = type;
        this.importType = importType;
        this.webServiceKey = webServiceKey;
    }

    @JsonProperty(ORDER_KEY)
    public String getPosition() {
        return position;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric position, and that
     * exception passes up through COMPARATOR and equals.
     */
    @JsonIgnore
    public int getPositionAsInt() {
        return Integer.parseInt(position);
    }

    @JsonProperty(LABEL_KEY)
    public String getLabel() {
        return label;
    }

    @JsonProperty(HINT_TEXT_KEY)
    public String getHintText() {
        return hintText;
    }

    @JsonProperty(VALUE_KEY)
    public String getValue() {
        return value;
    }

    @JsonProperty(TYPE_KEY)
    public TypeEnum getType() {
        return type;
    }

    @JsonProperty(IMPORT_TYPE_KEY)
    public ImportTypeEnum getImportType() {
        return importType;
    }

    @JsonProperty(WEBSERVICE_KEY)
    public String getWebServiceKey() {
        return webServiceKey;
    }

    @JsonProperty(VALUE_KEY)
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Two fields are equal when their parsed positions match and their web-service keys are equal;
     * label, value and types are ignored. This is what lets ContactData.setField replace a field
     * whose value has changed. Throws NullPointerException if this field's key is null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if(obj instanceof ContactField) {
            ContactField other = (ContactField) obj;
            if(getPositionAsInt() == other.getPositionAsInt() &&
                    getWebServiceKey().equals(other.getWebServiceKey())) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * JSON values for this enum are read through ImportTypeDeserializer instead of Jackson's
     * default handling.
     */
    @JsonDeserialize(using = ImportTypeDeserializer.class)
    public enum ImportTypeEnum {
        FIRST_NAME,
        LAST_NAME,
        PHONE_CELL,
        PHONE_HOME,
        PHONE_WORK,
        EMAIL_1,
        EMAIL_2,
        EMAIL_3,
        EMAIL_4,
        URL_1,
        URL_2,
        URL_3,
        URL_4,
        ADDRESS_STREET,
        ADDRESS_CITY,
        ADDRESS_STATE,
        ADDRESS_ZIP,
        PHOTO;
    }

    public enum TypeEnum {
        PHONE,
        EMAIL,
        STRING,
        STRING_LONG,
        DATE,
        PHOTO;
    }
}
