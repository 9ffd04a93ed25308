package unnamed;

/*
 * The operations of a preference store. Each plain call routes by the store's file name; each
 * *ViaProvider call always goes through the preferences ContentProvider.
 */
public interface PreferenceStore {

    void clear();

    boolean contains(String key);

    boolean containsViaProvider(String key);

    void remove(String key);

    int getInt(String key);

    int getIntViaProvider(String key, int defaultValue);

    String getString(String key, String defValue);

    String getStringViaProvider(String key, String defValue);

    long getLong(String key, long defaultValue);

    long getLongViaProvider(String key, long defaultValue);

    float getFloatViaProvider(String key);

    boolean getBoolean(String key, boolean defValue);

    boolean getBooleanViaProvider(String key, boolean defValue);

    void putString(String key, String value);

    void putStringViaProvider(String key, String value);

    void putInt(String key);

    void putIntViaProvider(String key, int value);

    void putLong(String key, long value);

    void putLongViaProvider(String key, long value);

    void putBoolean(String key, boolean value);

    void putBooleanViaProvider(String key, boolean value);

    void putFloatViaProvider(String key, float value);
}
