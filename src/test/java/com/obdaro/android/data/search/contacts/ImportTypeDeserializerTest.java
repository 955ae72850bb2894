/*
 * Checks how ContactData, parsed with the app's ObjectMapper, reads each field's import_type.
 */
package com.obdaro.android.data.search.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdaro.android.util.DataUtils;

import org.junit.Test;

import java.util.List;

public class ImportTypeDeserializerTest {

    @Test
    public void contactFieldsReadTheirImportTypeInAnyCaseAndUnknownOnesAsNone() throws Exception {
        // The fields arrive out of order and cover a lower-case type, an upper-case one, an
        // unknown PET_NAME and a missing import_type.
        ContactData contact = DataUtils.getObjectMapper().readValue(
                "{\"contact_id\":\"7\",\"listing_id\":null,\"fields\":["
                        + "{\"order\":\"2\",\"label\":\"Last\",\"type\":\"STRING\",\"import_type\":\"last_name\",\"key\":\"lname\"},"
                        + "{\"order\":\"1\",\"label\":\"First\",\"type\":\"STRING\",\"import_type\":\"FIRST_NAME\",\"key\":\"fname\"},"
                        + "{\"order\":\"3\",\"label\":\"Pet\",\"type\":\"STRING\",\"import_type\":\"PET_NAME\",\"key\":\"pet\"},"
                        + "{\"order\":\"4\",\"label\":\"Notes\",\"type\":\"STRING_LONG\",\"key\":\"notes\"}]}",
                ContactData.class);

        // Sorted by order, the list is First (1), Last (2), Pet (3), Notes (4).
        List<ContactField> fields = contact.getSortedFieldsForUi();
        assertEquals(ContactField.ImportTypeEnum.FIRST_NAME, fields.get(0).getImportType());
        // last_name in lower case still maps to LAST_NAME.
        assertEquals(ContactField.ImportTypeEnum.LAST_NAME, fields.get(1).getImportType());
        // An unknown import type and an absent one both give null.
        assertNull(fields.get(2).getImportType());
        assertNull(fields.get(3).getImportType());
    }
}
