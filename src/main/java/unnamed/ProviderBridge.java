package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/*
 * Calls the preferences ContentProvider.
 */
final class ProviderBridge {

    /**
     * Returns the provider's reply, or null when it replies nothing.
     */
    static Bundle call(Context context, Uri uri, String method, Bundle extras) {
        return context.getContentResolver().call(uri, method, null, extras);
    }
}
