/*
 * Serves typed preference reads and writes for one preferences name, and chooses on every call
 * between a ContentProvider round trip and the local SharedPreferences file. For the default name,
 * each call goes to ProviderBridge.call as a method string plus a Bundle with the file name, key
 * and default or value, and nothing is cached. For any other name, a write updates a static
 * per-name map under that map's own lock and then posts the disk commit, so reads in this process
 * see the change before it lands. Reads for such names try that map first, then a per-name cleared
 * flag, and only then the file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/*
 * Preference store with two behaviors:
 * 1, via ContentProvider;
 * 2, via SharedPreferences.
 * The default "<package>_preferences" file is manipulated via ContentProvider, other named prefs via the original SharedPreferences.
 * Writes to named prefs are kept in a process-wide memory cache and committed asynchronously on EventReporter's handler.
 */
public class CachedPreferences extends BasePreferenceStore {

    static final String TAG = CachedPreferences.class.getSimpleName();

    /**
     * Every branching method compares this with packageName + "_preferences" to pick its path. An
     * instance from getNamed whose name is exactly that string therefore also goes through the
     * provider and never touches the cache.
     */
    String prefsName;
    private String packageName;
    private Context context;
    /**
     * Opened with MODE_PRIVATE from the caller's context. Only the named-file path uses it: it
     * reads directly and writes only inside runnables posted to EventReporter's handler.
     */
    SharedPreferences prefs;

    /**
     * Holds the default-name instance for getInstance; getNamed never sets it. It is volatile so
     * the unsynchronized null check in getInstance cannot see a partly built object.
     */
    private static volatile CachedPreferences instance;

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to a
     * short-lived context passed by the caller.
     */
    private CachedPreferences(Context context) {
        this.prefsName = context.getPackageName() + "_preferences";
        this.packageName = context.getPackageName();
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private CachedPreferences(Context context, String prefsName) {
        this.prefsName = prefsName;
        this.packageName = context.getPackageName();
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Uses double-checked locking. The context of the first call builds the instance, and every
     * later call returns that same instance whatever context it passes.
     */
    public static CachedPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (CachedPreferences.class) {
                if (instance == null) {
                    instance = new CachedPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new instance on each call. Two instances with the same name still see each other's
     * pending writes and clears, because memoryCache and clearedNames are static and keyed by
     * name.
     */
    public static CachedPreferences getNamed(Context context, String prefsName) {
        return new CachedPreferences(context, prefsName);
    }

    // Pending values per prefs name; the map itself is stored as the value of a removed key.
    private static final Map<String, Map<String, Object>> memoryCache = new HashMap<String, Map<String, Object>>();
    /**
     * clear() sets an entry to true, and nothing in this class removes it. While it is set, a key
     * absent from the pending map reads as missing or default without consulting the file, since
     * the posted clear may not have committed yet.
     */
    private static final Map<String, Boolean> clearedNames = new HashMap<>();

    /**
     * A pending entry decides the answer: the sentinel means removed or cleared and gives false,
     * and any other value, null included, gives true. Example: after putLong("n", 5) and
     * remove("n") the entry is the sentinel, so this returns false even while the file still holds
     * n.
     */
    @Override
    public final boolean contains(String key) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                return containsViaProvider(key);
            }
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null && cached.containsKey(key)) {
                return cached.get(key) != memoryCache;
            } else if (Boolean.TRUE == clearedNames.get(prefsName)) {
                return false;
            }
            logUsage(prefsName, false, "should use containsInterProcess() instead");
        }
        // The file read runs after the lock is released, and only when neither the pending map nor
        // the cleared flag has answered.
        return prefs.contains(key);
    }

    /**
     * Goes to the provider whatever the name. The reply carries the answer under the key's own
     * name, not EXTRA_VALUE. A null reply, or one without that entry, gives false, which is
     * Bundle.getBoolean's default.
     */
    @Override
    public final boolean containsViaProvider(String key) {
        logUsage(prefsName, true, "should use contains() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_CONTAINS", data);
        if (retBundle != null) {
            return retBundle.getBoolean(key);
        } else {
            return false;
        }
    }

    /**
     * For the default name, the provider call runs synchronously while memoryCache's lock is held.
     * For other names, the key is marked with the sentinel before the commit is posted, so
     * contains and the getters treat it as gone at once rather than after the commit.
     */
    @Override
    public final void remove(final String key) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                logUsage(prefsName, true, "should use remove() instead");

                Bundle data = new Bundle();
                data.putString("EXTRA_FILE_NAME", prefsName);
                data.putString("EXTRA_KEY", key);
                ProviderBridge.call(context, getProviderUri(context), "METHOD_REMOVE", data);
                return;
            }
            // The START event is reported under the lock; its END event is reported by the posted
            // runnable after commit returns.
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            Map<String, Object> cached = memoryCache.get(prefsName);
            // Creates the per-name map on the first pending write for this name, the same way
            // cacheValue does for typed values.
            if (cached == null) {
                cached = new HashMap<String, Object>();
                cached.put(key, memoryCache);
                memoryCache.put(prefsName, cached);
            } else {
                cached.put(key, memoryCache);
            }
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                logUsage(prefsName, false, "should use removeInterProcess() instead");
                // commit() blocks, but it runs on the handler's thread, so the caller of remove
                // does not wait for disk.
                prefs.edit().remove(key).commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Sets every cached value to the sentinel instead of emptying the map, so keys written earlier
     * read as removed; the cleared flag covers keys that were never cached. Example: pending {a:
     * "x"} becomes {a: sentinel}, and getString("a", "d") and getString("b", "d") both return "d"
     * before the posted clear commits.
     */
    @Override
    public final void clear() {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                logUsage(prefsName, true, "should use clear() instead");

                Bundle data = new Bundle();
                data.putString("EXTRA_FILE_NAME", prefsName);
                ProviderBridge.call(context, getProviderUri(context), "METHOD_CLEAR", data);
                return;
            }
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null) {
                for (Map.Entry<String, Object> entry : cached.entrySet()) {
                    // Map.Entry.setValue changes values in place, which a HashMap allows during
                    // iteration because no key is added or removed.
                    entry.setValue(memoryCache);
                }
            }
            clearedNames.put(prefsName, true);
            logUsage(prefsName, false, "should use clearInterProcess() instead");
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                prefs.edit().clear().commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Falls back to -1 for a missing, removed or cleared key. A pending value is cast to Integer,
     * so the key must have been written with putInt; a String cached by putString under the same
     * key would throw ClassCastException. Example: putInt("k") caches 0, so getInt("k") returns 0
     * before the commit.
     */
    @Override
    public final int getInt(String key) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                return getIntViaProvider(key, -1);
            }
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null && cached.containsKey(key)) {
                return cached.get(key) == memoryCache ? -1 : (Integer) cached.get(key);
            } else if (Boolean.TRUE == clearedNames.get(prefsName)) {
                return -1;
            }
            logUsage(prefsName, false, "should use getIntInterProcess() instead");
        }
        return prefs.getInt(key, -1);
    }

    /**
     * Goes to the provider whatever the name. The default is sent with the key and is also used
     * locally when the reply is null or lacks EXTRA_VALUE.
     */
    @Override
    public final int getIntViaProvider(String key, int defaultValue) {
        logUsage(prefsName, true, "should use getInt() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putInt("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_INT", data);
        if (retBundle != null) {
            return retBundle.getInt("EXTRA_VALUE", defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Same lookup order as getInt, with the caller's default in place of -1. For the default name,
     * the provider path is taken before the pending map is consulted.
     */
    @Override
    public final String getString(String key, String defValue) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                return getStringViaProvider(key, defValue);
            }
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null && cached.containsKey(key)) {
                return cached.get(key) == memoryCache ? defValue : (String) cached.get(key);
            } else if (Boolean.TRUE == clearedNames.get(prefsName)) {
                return defValue;
            }
            logUsage(prefsName, false, "should use getStringInterProcess() instead");
        }
        return prefs.getString(key, defValue);
    }

    @Override
    public final String getStringViaProvider(String key, String defValue) {
        logUsage(prefsName, true, "should use getString() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putString("EXTRA_DEFAULT_VALUE", defValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_STRING", data);
        if (retBundle != null) {
            return retBundle.getString("EXTRA_VALUE", defValue);
        } else {
            return defValue;
        }
    }

    /**
     * putLong caches a boxed Long, which matches the cast here. A value cached by putInt under the
     * same key is an Integer and would fail the cast.
     */
    @Override
    public final long getLong(String key, long defaultValue) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                return getLongViaProvider(key, defaultValue);
            }
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null && cached.containsKey(key)) {
                return cached.get(key) == memoryCache ? defaultValue : (Long) cached.get(key);
            } else if (Boolean.TRUE == clearedNames.get(prefsName)) {
                return defaultValue;
            }
            logUsage(prefsName, false, "should use getLongInterProcess() instead");
        }
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public final long getLongViaProvider(String key, long defaultValue) {
        logUsage(prefsName, true, "should use getLong() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putLong("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_LONG", data);
        if (retBundle != null) {
            return retBundle.getLong("EXTRA_VALUE", defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Takes no default: 0f is both sent to the provider and returned when the reply is null or
     * lacks EXTRA_VALUE.
     */
    @Override
    public final float getFloatViaProvider(String key) {
        logUsage(prefsName, true, "should use getFloat() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putFloat("EXTRA_DEFAULT_VALUE", 0f);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_FLOAT", data);
        if (retBundle != null) {
            return retBundle.getFloat("EXTRA_VALUE", 0f);
        } else {
            return 0f;
        }
    }

    /**
     * A pending Boolean is unboxed; the sentinel and the cleared flag both map to defValue.
     */
    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                return getBooleanViaProvider(key, defValue);
            }
            Map<String, Object> cached = memoryCache.get(prefsName);
            if (cached != null && cached.containsKey(key)) {
                return cached.get(key) == memoryCache ? defValue : (Boolean) cached.get(key);
            } else if (Boolean.TRUE == clearedNames.get(prefsName)) {
                return defValue;
            }
            logUsage(prefsName, false, "should use getBooleanInterProcess() instead");
        }
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Unlike containsViaProvider, this reads the answer from EXTRA_VALUE in the reply.
     */
    @Override
    public final boolean getBooleanViaProvider(String key, boolean defValue) {
        logUsage(prefsName, true, "should use getBoolean() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putBoolean("EXTRA_DEFAULT_VALUE", defValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_BOOLEAN", data);
        if (retBundle != null) {
            return retBundle.getBoolean("EXTRA_VALUE", defValue);
        } else {
            return defValue;
        }
    }

    /**
     * For the default name, the value goes to the provider inside the lock and nothing is cached.
     * Otherwise the value is cached before the commit is posted, so getString on any instance with
     * this name returns it at once, and a later put to the same key overwrites the pending value.
     */
    @Override
    public final void putString(final String key, final String value) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                putStringViaProvider(key, value);
                return;
            }
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            cacheValue(key, value);
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                logUsage(prefsName, false, "should use putStringInterProcess() instead");
                prefs.edit().putString(key, value).commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * The reply from ProviderBridge.call is discarded, so the caller gets no result from the
     * write.
     */
    @Override
    public final void putStringViaProvider(String key, String value) {
        logUsage(prefsName, true, "should use putString() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putString("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_STRING", data);
    }

    // Stores 0 under the given key.
    @Override
    public final void putInt(final String key) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                putIntViaProvider(key, 0);
                return;
            }
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            // 0 is autoboxed to Integer, the type getInt casts pending values to.
            cacheValue(key, 0);
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                logUsage(prefsName, false, "should use putIntInterProcess() instead");
                prefs.edit().putInt(key, 0).commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    @Override
    public final void putIntViaProvider(String key, int value) {
        logUsage(prefsName, true, "should use putInt() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putInt("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_INT", data);
    }

    /**
     * Same order as putString: cache the boxed Long under the lock, then post the commit with the
     * captured final value.
     */
    @Override
    public final void putLong(final String key, final long value) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                putLongViaProvider(key, value);
                return;
            }
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            cacheValue(key, value);
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                logUsage(prefsName, false, "should use putLongInterProcess() instead");
                prefs.edit().putLong(key, value).commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    @Override
    public final void putLongViaProvider(String key, long value) {
        logUsage(prefsName, true, "should use putLong() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putLong("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_LONG", data);
    }

    /**
     * Caches a boxed Boolean for getBoolean to unbox, then posts the commit.
     */
    @Override
    public final void putBoolean(final String key, final boolean value) {
        synchronized (memoryCache) {
            if (prefsName.equals(packageName + "_preferences")) {
                putBooleanViaProvider(key, value);
                return;
            }
            EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            cacheValue(key, value);
        }
        EventReporter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                logUsage(prefsName, false, "should use putBooleanInterProcess() instead");
                prefs.edit().putBoolean(key, value).commit();
                EventReporter.report("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    @Override
    public final void putBooleanViaProvider(String key, boolean value) {
        logUsage(prefsName, true, "should use putBoolean() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putBoolean("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_BOOLEAN", data);
    }

    /**
     * Like every ...ViaProvider method in this class, it sends to the provider whatever the name.
     */
    @Override
    public final void putFloatViaProvider(String key, float value) {
        logUsage(prefsName, true, "should use putFloat() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putFloat("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_FLOAT", data);
    }

    /**
     * The caller must hold memoryCache's lock, as every put does. This replaces any earlier value
     * or sentinel, so a put after remove or clear makes the key readable again; the cleared flag
     * stays set, but the pending entry is checked first.
     */
    private void cacheValue(String key, Object value) {
        Map<String, Object> cached = memoryCache.get(prefsName);
        if (cached == null) {
            cached = new HashMap<>();
            cached.put(key, value);
            memoryCache.put(prefsName, cached);
        } else {
            cached.put(key, value);
        }
    }
}
