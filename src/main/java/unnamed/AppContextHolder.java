package unnamed;

import android.content.Context;

/*
 * Holds the application context for ProviderPreferences.getDefault(). The app calls init() once.
 */
public final class AppContextHolder {

    private static Context context;

    public static void init(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
