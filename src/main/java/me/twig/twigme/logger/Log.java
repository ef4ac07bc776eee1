package me.twig.twigme.logger;

/**
 * The app's logger: forwards to android.util.Log.
 */
public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, "" + message);
    }
}
