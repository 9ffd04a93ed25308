/*
 * Robolectric tests that stores bound to the default file, named by the package name plus
 * "_preferences", reach that file through the provider. One helper runs every operation of a
 * PreferenceStore and checks both the file and the store's own reads. The tests run it on
 * ProviderPreferences' default instance and on CachedPreferences' instance. Further tests check
 * that via-provider calls on named instances hit the named file, that the two classes see each
 * other's writes, and that a file reached by both plain and via-provider calls draws one warning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProviderPathTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences defaultFile =
            app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    /** Every operation of a store on the default file, which must land in that file. */
    private void assertEveryOperationReachesTheDefaultFile(PreferenceStore store) {
        store.putString("s", "text");
        store.putInt("i");
        store.putLong("l", 7L);
        store.putBoolean("b", true);
        // The store has no plain float calls, so floats go only through the via-provider pair.
        store.putFloatViaProvider("f", 1.5f);
        assertEquals("text", defaultFile.getString("s", null));
        assertEquals(7L, defaultFile.getLong("l", 0L));
        assertEquals("text", store.getString("s", null));
        assertEquals(0, store.getInt("i"));
        assertEquals(7L, store.getLong("l", 0L));
        assertTrue(store.getBoolean("b", false));
        assertEquals(1.5f, store.getFloatViaProvider("f"), 0f);

        // The provider answers the default for an absent key, and contains under the key.
        assertEquals(-1, store.getInt("absent"));
        assertEquals("dflt", store.getString("absent", "dflt"));
        // An absent float reads 0 because getFloatViaProvider takes no default.
        assertEquals(0f, store.getFloatViaProvider("absent"), 0f);
        assertTrue(store.contains("s"));
        assertFalse(store.contains("absent"));

        store.remove("s");
        assertFalse(store.contains("s"));
        assertFalse(defaultFile.contains("s"));
        store.clear();
        assertFalse(store.contains("l"));
        assertTrue(defaultFile.getAll().isEmpty());
    }

    @Test
    public void providerPreferencesDefaultGoesThroughProvider() {
        // getDefault takes its context from AppContextHolder, so init must run first.
        AppContextHolder.init(app);
        PreferenceStore store = ProviderPreferences.getDefault();
        // getDefault and getInstance(app) must hand back the same object.
        assertSame(store, ProviderPreferences.getInstance(app));
        assertEveryOperationReachesTheDefaultFile(store);
    }

    @Test
    public void cachedPreferencesInstanceGoesThroughProviderAndSharesTheFile() {
        assertEveryOperationReachesTheDefaultFile(CachedPreferences.getInstance(app));

        // Both classes reach the same default file, so a write through one is read through the
        // other.
        ProviderPreferences.getInstance(app).putLong("shared", 3L);
        assertEquals(3L, CachedPreferences.getInstance(app).getLong("shared", 0L));
        CachedPreferences.getInstance(app).putString("back", "seen");
        assertEquals("seen", ProviderPreferences.getInstance(app).getString("back", null));
    }

    @Test
    public void viaProviderCallsOnNamedInstancesReachTheNamedFile() {
        ProviderPreferences.getNamed(app, "viaProvider").putStringViaProvider("s", "text");
        CachedPreferences.getNamed(app, "viaProvider").putIntViaProvider("i", 4);
        assertEquals("text", app.getSharedPreferences("viaProvider", Context.MODE_PRIVATE).getString("s", null));
        assertEquals(4, ProviderPreferences.getNamed(app, "viaProvider").getIntViaProvider("i", -1));
        assertTrue(CachedPreferences.getNamed(app, "viaProvider").containsViaProvider("s"));
        assertFalse(defaultFile.contains("s"));
    }

    @Test
    public void aFileReachedByBothPathsIsWarnedAbout() {
        ProviderPreferences oneWay = ProviderPreferences.getNamed(app, "oneWay");
        // oneWay only ever uses plain calls, so it draws no warning.
        oneWay.putString("k", "v");
        oneWay.getString("k", null);
        ProviderPreferences bothWays = ProviderPreferences.getNamed(app, "bothWays");
        bothWays.putString("k", "v");
        // bothWays was first reached by a plain put, so this via-provider read takes a different
        // path from the recorded one. It logs the single warning, whose text is the file name
        // followed by the hint.
        assertEquals("v", bothWays.getStringViaProvider("k", null));

        assertEquals(1, ShadowLog.getLogsForTag("ProviderPreferences").size());
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("ProviderPreferences").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("bothWays should use getString() instead", warning.msg);
    }
}
