package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/*
 * Runs CachedPreferences' disk commits on one background thread and records its operation events.
 * There is no analytics service: an event is one log line.
 */
final class EventReporter {

    private static final String TAG = EventReporter.class.getSimpleName();

    private static Handler handler;

    /**
     * The thread is started on the first call and kept for the life of the process.
     */
    static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    static void report(String event, String key, String value) {
        Log.i(TAG, event + " " + key + " " + value);
    }
}
