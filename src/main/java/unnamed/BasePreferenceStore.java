package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * The helpers that ProviderPreferences and CachedPreferences share.
 */
public abstract class BasePreferenceStore implements PreferenceStore {

    // The path this process used first for each file name: true for the provider, false for direct.
    private static final Map<String, Boolean> firstPaths = new ConcurrentHashMap<>();

    /**
     * The authority is the package name plus ".provider", as the manifest declares it.
     */
    static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".provider");
    }

    /**
     * Warns, naming the file, when a call reaches it by another path than the first one used.
     */
    void logUsage(String prefsName, boolean viaProvider, String hint) {
        Boolean first = firstPaths.putIfAbsent(prefsName, viaProvider);
        if (first != null && first != viaProvider) {
            Log.w(getClass().getSimpleName(), prefsName + " " + hint);
        }
    }
}
