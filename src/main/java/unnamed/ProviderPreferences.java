/*
 * Routes each typed read and write for one preferences name either to a ContentProvider or to the
 * local SharedPreferences file, and keeps no cache of its own. Provider calls go through
 * ProviderBridge.call with method strings ending in _STABLE. Each call picks its path by comparing
 * prefsName with packageName + "_preferences". Local writes use apply(), so the change is visible
 * through that SharedPreferences object at once and reaches disk in the background. Each
 * ...ViaProvider method always takes the provider path, whatever the name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/*
 * Preference store with two behaviors:
 * 1, via ContentProvider;
 * 2, via SharedPreferences.
 * The default "<package>_preferences" file is manipulated via ContentProvider, other named prefs via the original SharedPreferences.
 */
public class ProviderPreferences extends BasePreferenceStore {

    private static final String TAG = ProviderPreferences.class.getSimpleName();

    /**
     * Every branching method compares this with packageName + "_preferences". A getNamed instance
     * with exactly that name takes the provider path.
     */
    private String prefsName;
    private String packageName;
    private Context context;
    private SharedPreferences prefs;

    /**
     * getDefault and getInstance share this field, so whichever runs first fixes the context and
     * the other returns the same object. It is volatile for the double-checked locking.
     */
    private static volatile ProviderPreferences instance;

    private ProviderPreferences(Context context) {
        this.prefsName = context.getPackageName() + "_preferences";
        this.packageName = context.getPackageName();
        // Stores only the application context, so the singleton does not keep a short-lived caller
        // context alive.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private ProviderPreferences(Context context, String prefsName) {
        this.prefsName = prefsName;
        this.packageName = context.getPackageName();
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Needs no Context argument: the first caller builds the instance from
     * AppContextHolder.getContext(). If getInstance ran first, its instance is returned instead.
     */
    public static PreferenceStore getDefault() {
        if (instance == null) {
            synchronized (ProviderPreferences.class) {
                if (instance == null) {
                    instance = new ProviderPreferences(AppContextHolder.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * The passed context is used only if no instance exists yet; later calls ignore it.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (ProviderPreferences.class) {
                if (instance == null) {
                    instance = new ProviderPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new instance on each call and never touches the singleton.
     */
    public static ProviderPreferences getNamed(Context context, String prefsName) {
        return new ProviderPreferences(context, prefsName);
    }

    /**
     * The provider call sends only the file name. The local path uses apply(), which empties the
     * in-memory view at once and writes the file later, so the caller does not wait for disk.
     */
    @Override
    public final void clear() {
        if (prefsName.equals(packageName + "_preferences")) {
            logUsage(prefsName, true, "should use clear() instead");

            Bundle data = new Bundle();
            data.putString("EXTRA_FILE_NAME", prefsName);
            ProviderBridge.call(context, getProviderUri(context), "METHOD_CLEAR_STABLE", data);
        } else {
            logUsage(prefsName, false, "should use clearInterProcess() instead");
            prefs.edit().clear().apply();
        }
    }

    /**
     * Named files need no provider call: the answer comes straight from the local
     * SharedPreferences.
     */
    @Override
    public final boolean contains(String key) {
        if (prefsName.equals(packageName + "_preferences")) {
            return containsViaProvider(key);
        } else {
            logUsage(prefsName, false, "should use containsInterProcess() instead");
            return prefs.contains(key);
        }
    }

    /**
     * The reply carries the answer under the key's own name rather than EXTRA_VALUE. A null reply,
     * or one without that entry, gives false.
     */
    @Override
    public final boolean containsViaProvider(String key) {
        logUsage(prefsName, true, "should use contains() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_CONTAINS_STABLE", data);
        if (retBundle != null) {
            return retBundle.getBoolean(key);
        } else {
            return false;
        }
    }

    /**
     * For the default name, the provider is asked to remove the key and the reply is discarded;
     * otherwise the key is removed through apply().
     */
    @Override
    public final void remove(String key) {
        if (prefsName.equals(packageName + "_preferences")) {
            logUsage(prefsName, true, "should use remove() instead");

            Bundle data = new Bundle();
            data.putString("EXTRA_FILE_NAME", prefsName);
            data.putString("EXTRA_KEY", key);
            ProviderBridge.call(context, getProviderUri(context), "METHOD_REMOVE_STABLE", data);
        } else {
            logUsage(prefsName, false, "should use removeInterProcess() instead");
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Falls back to -1, a fixed default the caller cannot change; getIntViaProvider takes its own
     * default instead. Example: for a named file with no entry k, getInt("k") returns -1.
     */
    @Override
    public final int getInt(String key) {
        if (prefsName.equals(packageName + "_preferences")) {
            return getIntViaProvider(key, -1);
        } else {
            logUsage(prefsName, false, "should use getIntInterProcess() instead");
            return prefs.getInt(key, -1);
        }
    }

    /**
     * The default is sent with the key and is also returned locally when the reply is null or
     * lacks EXTRA_VALUE.
     */
    @Override
    public final int getIntViaProvider(String key, int defaultValue) {
        logUsage(prefsName, true, "should use getInt() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putInt("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_INT_STABLE", data);
        if (retBundle != null) {
            return retBundle.getInt("EXTRA_VALUE", defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Same branch as getInt, with the caller's default passed on to either path.
     */
    @Override
    public final String getString(String key, String defValue) {
        if (prefsName.equals(packageName + "_preferences")) {
            return getStringViaProvider(key, defValue);
        } else {
            logUsage(prefsName, false, "should use getStringInterProcess() instead");
            return prefs.getString(key, defValue);
        }
    }

    @Override
    public final String getStringViaProvider(String key, String defValue) {
        logUsage(prefsName, true, "should use getString() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putString("EXTRA_DEFAULT_VALUE", defValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_STRING_STABLE", data);
        if (retBundle != null) {
            return retBundle.getString("EXTRA_VALUE", defValue);
        } else {
            return defValue;
        }
    }

    @Override
    public final long getLong(String key, long defaultValue) {
        if (prefsName.equals(packageName + "_preferences")) {
            return getLongViaProvider(key, defaultValue);
        } else {
            logUsage(prefsName, false, "should use getLongInterProcess() instead");
            return prefs.getLong(key, defaultValue);
        }
    }

    /**
     * A null reply, or one without EXTRA_VALUE, yields the caller's default, just as the local
     * path does for an absent key.
     */
    @Override
    public final long getLongViaProvider(String key, long defaultValue) {
        logUsage(prefsName, true, "should use getLong() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putLong("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_LONG_STABLE", data);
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
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_FLOAT_STABLE", data);
        if (retBundle != null) {
            return retBundle.getFloat("EXTRA_VALUE", 0f);
        } else {
            return 0f;
        }
    }

    /**
     * Passes defValue to whichever path the name selects; SharedPreferences returns it when the
     * key is absent.
     */
    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        if (prefsName.equals(packageName + "_preferences")) {
            return getBooleanViaProvider(key, defValue);
        } else {
            logUsage(prefsName, false, "should use getBooleanInterProcess() instead");
            return prefs.getBoolean(key, defValue);
        }
    }

    /**
     * Reads the answer from EXTRA_VALUE, unlike containsViaProvider.
     */
    @Override
    public final boolean getBooleanViaProvider(String key, boolean defValue) {
        logUsage(prefsName, true, "should use getBoolean() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putBoolean("EXTRA_DEFAULT_VALUE", defValue);
        Bundle retBundle = ProviderBridge.call(context, getProviderUri(context), "METHOD_GET_BOOLEAN_STABLE", data);
        if (retBundle != null) {
            return retBundle.getBoolean("EXTRA_VALUE", defValue);
        } else {
            return defValue;
        }
    }

    /**
     * For named files, apply() updates the in-memory SharedPreferences before returning, so an
     * immediate getString in this process sees the value.
     */
    @Override
    public final void putString(String key, String value) {
        if (prefsName.equals(packageName + "_preferences")) {
            putStringViaProvider(key, value);
        } else {
            logUsage(prefsName, false, "should use putStringInterProcess() instead");

            prefs.edit().putString(key, value).apply();
        }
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
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_STRING_STABLE", data);
    }

    // Stores 0 under the given key.
    @Override
    public final void putInt(String key) {
        // 0 is the only int this method writes, on either path.
        if (prefsName.equals(packageName + "_preferences")) {
            putIntViaProvider(key, 0);
        } else {
            logUsage(prefsName, false, "should use putIntInterProcess() instead");
            prefs.edit().putInt(key, 0).apply();
        }
    }

    @Override
    public final void putIntViaProvider(String key, int value) {
        logUsage(prefsName, true, "should use putInt() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putInt("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_INT_STABLE", data);
    }

    /**
     * Local writes go through apply(), so the value is readable at once through the same
     * SharedPreferences and the disk write happens later.
     */
    @Override
    public final void putLong(String key, long value) {
        if (prefsName.equals(packageName + "_preferences")) {
            putLongViaProvider(key, value);
        } else {
            logUsage(prefsName, false, "should use putLongInterProcess() instead");

            prefs.edit().putLong(key, value).apply();
        }
    }

    @Override
    public final void putLongViaProvider(String key, long value) {
        logUsage(prefsName, true, "should use putLong() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putLong("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_LONG_STABLE", data);
    }

    /**
     * Same branch as putLong; the provider path sends the boolean as EXTRA_VALUE.
     */
    @Override
    public final void putBoolean(String key, boolean value) {
        if (prefsName.equals(packageName + "_preferences")) {
            putBooleanViaProvider(key, value);
        } else {
            logUsage(prefsName, false, "should use putBooleanInterProcess() instead");

            prefs.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public final void putBooleanViaProvider(String key, boolean value) {
        logUsage(prefsName, true, "should use putBoolean() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putBoolean("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_BOOLEAN_STABLE", data);
    }

    /**
     * Provider-only: goes through ProviderBridge whatever prefsName is, and discards the reply.
     */
    @Override
    public final void putFloatViaProvider(String key, float value) {
        logUsage(prefsName, true, "should use putFloat() instead");

        Bundle data = new Bundle();
        data.putString("EXTRA_FILE_NAME", prefsName);
        data.putString("EXTRA_KEY", key);
        data.putFloat("EXTRA_VALUE", value);
        ProviderBridge.call(context, getProviderUri(context), "METHOD_PUT_FLOAT_STABLE", data);
    }
}
