/*
 * Answers ContentResolver.call requests for preference files. Each call opens the
 * SharedPreferences file named by the EXTRA_FILE_NAME extra, then reads or writes the key in
 * EXTRA_KEY and replies with a Bundle. Reads reply under EXTRA_VALUE and fall back to the caller's
 * EXTRA_DEFAULT_VALUE when the key is absent, while contains replies under the key itself. Puts,
 * removes and clears reply null. The query, insert, update, delete and getType overrides return
 * null or 0, so call() carries all the data.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/*
 * Serves ProviderPreferences' and CachedPreferences' provider calls on the file named by
 * EXTRA_FILE_NAME. METHOD_X_STABLE does the same as METHOD_X.
 */
public class PreferencesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The extras bundle must be non-null, since the file name, key, value and default are all
        // read from it.
        SharedPreferences prefs = getContext().getSharedPreferences(extras.getString("EXTRA_FILE_NAME"), Context.MODE_PRIVATE);
        String key = extras.getString("EXTRA_KEY");
        Bundle reply = new Bundle();
        // Stripping "_STABLE" lets both spellings share one branch: METHOD_GET_INT_STABLE becomes
        // METHOD_GET_INT.
        switch (method.replace("_STABLE", "")) {
            case "METHOD_CONTAINS":
                // Replied under the key itself, where containsViaProvider reads it.
                reply.putBoolean(key, prefs.contains(key));
                return reply;
            case "METHOD_GET_INT":
                // Bundle.getInt gives 0 when the caller sent no EXTRA_DEFAULT_VALUE, so 0 becomes
                // the answer for an absent key.
                reply.putInt("EXTRA_VALUE", prefs.getInt(key, extras.getInt("EXTRA_DEFAULT_VALUE")));
                return reply;
            case "METHOD_GET_LONG":
                reply.putLong("EXTRA_VALUE", prefs.getLong(key, extras.getLong("EXTRA_DEFAULT_VALUE")));
                return reply;
            case "METHOD_GET_STRING":
                reply.putString("EXTRA_VALUE", prefs.getString(key, extras.getString("EXTRA_DEFAULT_VALUE")));
                return reply;
            case "METHOD_GET_BOOLEAN":
                reply.putBoolean("EXTRA_VALUE", prefs.getBoolean(key, extras.getBoolean("EXTRA_DEFAULT_VALUE")));
                return reply;
            case "METHOD_GET_FLOAT":
                reply.putFloat("EXTRA_VALUE", prefs.getFloat(key, extras.getFloat("EXTRA_DEFAULT_VALUE")));
                return reply;
            case "METHOD_PUT_INT":
                // apply() updates the in-memory file at once and writes to disk later, so a later
                // call on the same file in this process already reads the new value.
                prefs.edit().putInt(key, extras.getInt("EXTRA_VALUE")).apply();
                return null;
            case "METHOD_PUT_LONG":
                prefs.edit().putLong(key, extras.getLong("EXTRA_VALUE")).apply();
                return null;
            case "METHOD_PUT_STRING":
                prefs.edit().putString(key, extras.getString("EXTRA_VALUE")).apply();
                return null;
            case "METHOD_PUT_BOOLEAN":
                prefs.edit().putBoolean(key, extras.getBoolean("EXTRA_VALUE")).apply();
                return null;
            case "METHOD_PUT_FLOAT":
                prefs.edit().putFloat(key, extras.getFloat("EXTRA_VALUE")).apply();
                return null;
            case "METHOD_REMOVE":
                prefs.edit().remove(key).apply();
                return null;
            case "METHOD_CLEAR":
                prefs.edit().clear().apply();
                return null;
            default:
                // Unrecognised methods fall through to ContentProvider's base call, which returns
                // null.
                return super.call(method, arg, extras);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
