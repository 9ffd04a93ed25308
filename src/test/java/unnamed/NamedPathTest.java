/*
 * Robolectric tests for stores bound to a named file. ProviderPreferences.getNamed must read and
 * write only that file. CachedPreferences.getNamed must show each change at once through any
 * instance of the same name, and must reach the file only when EventReporter's handler thread runs
 * the commit. holdCommits parks that thread on a latch before the operations and runCommits
 * releases it, so each test can check the file both before and after the commits, while events
 * counts the START and END log lines for each operation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NamedPathTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch commits = new CountDownLatch(1);

    private SharedPreferences file(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Holds EventReporter's thread, so that what the test reads comes from the memory cache. */
    private void holdCommits() {
        // This task is posted first, so it blocks the handler's single thread and every commit
        // posted later waits behind it.
        EventReporter.getHandler().post(() -> {
            try {
                commits.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void runCommits() {
        commits.countDown();
        // Idling the handler's looper after the release lets the queued commits finish before the
        // test reads the file.
        shadowOf(EventReporter.getHandler().getLooper()).idle();
    }

    private long events(String key) {
        // EventReporter logs each event as one line under its class name, so counting the messages
        // that contain a marker counts operations.
        return ShadowLog.getLogsForTag("EventReporter").stream().filter(log -> log.msg.contains(key)).count();
    }

    @Test
    public void providerPreferencesNamedWorksOnTheNamedFileOnly() {
        ProviderPreferences store = ProviderPreferences.getNamed(app, "plain");
        store.putString("s", "text");
        // putInt takes no value, and the reads below show that it stores 0. An absent key reads as
        // -1.
        store.putInt("i");
        store.putLong("l", 7L);
        store.putBoolean("b", true);
        assertEquals("text", file("plain").getString("s", null));
        assertEquals("text", store.getString("s", null));
        assertEquals(0, store.getInt("i"));
        assertEquals(-1, store.getInt("absent"));
        assertEquals(7L, store.getLong("l", 0L));
        assertTrue(store.getBoolean("b", false));
        assertTrue(store.contains("s"));
        store.remove("s");
        assertFalse(file("plain").contains("s"));
        store.clear();
        assertTrue(file("plain").getAll().isEmpty());
        // The default file must not hold any of the named store's keys.
        assertFalse(file(app.getPackageName() + "_preferences").contains("l"));
    }

    @Test
    public void cachedPutsAreSeenAtOnceAndCommittedOnTheHandler() {
        holdCommits();
        CachedPreferences.getNamed(app, "cachedPuts").putString("s", "text");
        CachedPreferences.getNamed(app, "cachedPuts").putInt("i");
        CachedPreferences.getNamed(app, "cachedPuts").putLong("l", 7L);
        CachedPreferences.getNamed(app, "cachedPuts").putBoolean("b", true);

        CachedPreferences other = CachedPreferences.getNamed(app, "cachedPuts");
        assertEquals("text", other.getString("s", null));
        assertEquals(0, other.getInt("i"));
        assertEquals(7L, other.getLong("l", 0L));
        assertTrue(other.getBoolean("b", false));
        assertTrue(other.contains("s"));
        // The file still lacks the key because the commit is held, so the reads above came from
        // the cache.
        assertFalse(file("cachedPuts").contains("s"));
        // Each of the four puts logs one START at once, and their ENDs appear only after
        // runCommits.
        assertEquals(4, events("ACB_SP_EVENT_KEY_START"));
        assertEquals(0, events("ACB_SP_EVENT_KEY_END"));

        runCommits();
        assertEquals("text", file("cachedPuts").getString("s", null));
        assertEquals(0, file("cachedPuts").getInt("i", -1));
        assertEquals(7L, file("cachedPuts").getLong("l", 0L));
        assertTrue(file("cachedPuts").getBoolean("b", false));
        assertEquals(4, events("ACB_SP_EVENT_KEY_END"));
    }

    @Test
    public void cachedRemoveAndClearHideKeysAtOnce() {
        // commit() writes synchronously, so the file holds both keys before the store is created.
        file("cachedClear").edit().putString("onDisk", "old").putLong("removed", 1L).commit();
        CachedPreferences store = CachedPreferences.getNamed(app, "cachedClear");
        assertEquals("old", store.getString("onDisk", null));
        holdCommits();
        store.putString("cached", "text");
        store.remove("removed");
        assertFalse(store.contains("removed"));
        // The removed key reads the given default, not the 1 still in the file.
        assertEquals(5L, store.getLong("removed", 5L));

        store.clear();
        // Neither the cached key nor the never cached one reads from the file, which still holds it.
        assertEquals("dflt", store.getString("cached", "dflt"));
        assertNull(store.getString("onDisk", null));
        assertFalse(store.contains("onDisk"));
        assertEquals(-1, store.getInt("onDisk"));
        assertEquals("old", file("cachedClear").getString("onDisk", null));
        store.putBoolean("after", true);
        assertTrue(CachedPreferences.getNamed(app, "cachedClear").getBoolean("after", false));

        runCommits();
        // The put, remove, clear and last put make four operations. Committed in order, the clear
        // wipes the earlier keys and leaves only "after".
        assertEquals(1, file("cachedClear").getAll().size());
        assertTrue(file("cachedClear").getBoolean("after", false));
        assertEquals(events("ACB_SP_EVENT_KEY_START"), events("ACB_SP_EVENT_KEY_END"));
        assertEquals(4, events("ACB_SP_EVENT_KEY_END"));
    }
}
