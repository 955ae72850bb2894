/*
 * Checks that RetsAuthServerJournal stores boards keyed by name, replaces a board that is added
 * again under the same key, reads coordinates back as numbers, and is empty after removeAll.
 */
package com.obdaro.android.db.table.rets_auth_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetsAuthServerJournalTest {

    @Test
    public void boardsAreStoredByKeyAndReadBack() {
        RetsAuthServerJournal journal = new RetsAuthServerJournal(RuntimeEnvironment.getApplication());
        journal.removeAllRetsAuthServers(); // the database helper is shared with earlier tests in this JVM
        journal.addRetsAuthServer(new RetsAuthServer("north", "North Board", "", "", "", "", "", "", "45.5", "-73.6"));
        journal.addRetsAuthServer(new RetsAuthServer("south", "South Board", "", "", "", "", "", "", "40.25", "-75.5"));
        // This board has the same key as the first one, so the count stays 2 and this later entry
        // is the one read back.
        journal.addRetsAuthServer(new RetsAuthServer("north", "North Shore Board", "", "", "", "", "", "", "45.75", "-73.5"));

        assertEquals(2, journal.getAllRetsAuthServers().size());
        RetsAuthServer north = journal.getRetsAuthServerByName("north");
        assertEquals("North Shore Board", north.getDisplayName());
        // The latitude string 45.75 is exact in binary, so a delta of 0 is enough.
        assertEquals(45.75, north.getLat(), 0);
        assertEquals(-73.5, north.getLng(), 0);

        // Leaves the shared database empty for later tests.
        journal.removeAllRetsAuthServers();
        assertTrue(journal.getAllRetsAuthServers().isEmpty());
    }
}
