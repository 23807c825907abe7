package crash;

import android.util.Log;

/**
 * Installed as the default uncaught-exception handler by the notification service: logs the crash
 * and hands it on to the handler that was the default before.
 * Written from its caller (no-arg constructor, Thread.UncaughtExceptionHandler).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "Uncaught exception in " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
