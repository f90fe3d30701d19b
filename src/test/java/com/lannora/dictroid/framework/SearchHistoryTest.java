/*
 * Drives one session's search history through its whole life in a single test: the sample entries
 * of a first start, how adding a query replaces, skips or prepends entries, saving to the app
 * config's preferences, reloading after a restart, the size cap, removal and clearing. Each
 * restart unbinds the client, waits for the service to go dormant and binds anew, so the checks
 * after it see what the new session reads rather than the live object.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.SessionClient;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.query.TextQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The session's search history: kept, refined, pruned, saved, reloaded and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /**
     * Wraps the term in a TextQuery; force adds it even when it is less specific than a kept
     * entry, as the two "fr" calls show.
     */
    private static void add(SearchHistory history, String term, boolean force) {
        history.addEntry(new TextQuery(term), force);
    }

    @Test
    public void historyKeepsRefinesPrunesSavesReloadsAndClears() {
        // Resets the per-process statics before the host is built, so the first-start samples
        // appear even after earlier tests.
        AndroidHost.newProcess();
        AndroidHost host = new AndroidHost();
        TestDictionary.install();
        SessionClient client = SessionClient.bind(host);
        SearchHistory history = client.service.getPrefs();
        assertEquals("hello", history.getKeys().get(0)); // a first start offers sample searches
        assertEquals(5, history.getKeys().size());

        history.clear();
        add(history, "fri", false);
        add(history, "Friend", false); // refines "fri": replaces it
        add(history, "fr", false); // less specific: ignored
        assertEquals(Arrays.asList("friend"), history.getKeys());
        add(history, "fr", true);
        add(history, ",", false); // blank once its delimiters are dropped
        add(history, "ni hao", false);
        assertEquals(Arrays.asList("ni hao", ",", "fr", "friend"), history.getKeys());
        history.save();
        String csv = client.service.getAppConfig().prefs.getString("historyCsv", null);
        // The CSV itself is the failure message; an empty field would show as a doubled, leading
        // or trailing comma.
        assertFalse(csv, csv.contains(",,") || csv.startsWith(",") || csv.endsWith(","));

        client = restart(host, client);
        history = client.service.getPrefs();
        // The "," entry does not come back while the others keep their order, matching the check
        // above that no empty field was written for it.
        assertEquals(Arrays.asList("ni hao", "fr", "friend"), history.getKeys());
        assertEquals("ni hao", history.loadEntry("ni hao").queryStr);

        // With 3 entries kept, 105 more make 108; the cap of 100 keeps the newest first, 104z down
        // to 5z, and drops 0z to 4z and the three older entries.
        for (int i = 0; i < 105; i++) add(history, i + "z", false);
        List keys = history.getKeys();
        assertEquals(100, keys.size());
        assertEquals("104z", keys.get(0));
        assertEquals("5z", keys.get(99));
        history.remove("50z");
        assertFalse(history.getKeys().contains("50z"));

        history.clear();
        assertTrue(history.isEmpty());
        // restart returns a new client whose service hands out a different SearchHistory, so the
        // emptiness comes from what the restarted session reads, not from the cleared object.
        SearchHistory reloaded = restart(host, client).service.getPrefs();
        assertTrue(reloaded != history && reloaded.isEmpty());
    }

    /** Ends the session and binds a new one, which reads the history afresh. */
    private static SessionClient restart(AndroidHost host, SessionClient client) {
        client.unbind();
        // At most two seconds for the unbound service to reach DORMANT before the check below.
        host.run(2000);
        assertEquals(SessionState.DORMANT, client.service.state);
        return SessionClient.bind(host);
    }
}
