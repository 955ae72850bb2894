/*
 * Checks how SearchFilterOption is read from a JSON list that mixes a bare string with objects.
 */
package com.obdaro.android.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.session.UserAuthority;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchFilterOptionDeserializerTest {

    @Test
    public void filterListValuesAreScalarsOrObjectsWithATextDefault() throws Exception {
        // The two objects differ only in their default: one gives it as the text "true", the other
        // as the JSON boolean true.
        List<SearchFilterOption> options = new ObjectMapper().readValue(
                "[\"Condo\", {\"value\":\"2\",\"string_to_use\":\"2+ beds\",\"auth\":\"ALL\",\"default\":\"true\"},"
                        + " {\"value\":\"3\",\"string_to_use\":\"3+ beds\",\"auth\":\"ALL\",\"default\":true}]",
                new TypeReference<List<SearchFilterOption>>() { });

        // A bare string becomes the display value, with authority ALL and no default.
        assertEquals("Condo", options.get(0).getDisplayValue());
        assertEquals(UserAuthority.ALL, options.get(0).getAuth());
        assertFalse(options.get(0).isDefault());
        assertEquals("2+ beds", options.get(1).getDisplayValue());
        // The string "true" sets the default.
        assertTrue(options.get(1).isDefault());
        // The JSON boolean true does not.
        assertFalse("only the text \"true\" marks a default", options.get(2).isDefault());
    }
}
