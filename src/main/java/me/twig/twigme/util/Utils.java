/*
 * Static helpers that keep no state beyond constants. They cover UI feedback, app details read
 * from preferences and the package manager, gzip compression of text, trimming payloads for
 * offline lookups, and system checks for connectivity and running services. Each helper handles
 * failure in its own way: some fall back to a default, the gzip pair wraps errors in
 * IllegalStateException, and the payload cleaner returns its input unchanged.
 */
package me.twig.twigme.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * Name of the shared preferences file that getUsername reads.
     */
    public static final String PREFERENCES = "twigme";
    public static final String PREF_USERNAME = "username";

    /**
     * Payload fields that change with every request (the device's clock and place) and so are
     * left out when a payload is looked up in the offline store.
     */
    private static final String[] NOT_REQUIRED_PAYLOAD_FIELDS = {"timestamp", "lat", "lng"};

    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored, and so is an activity with no focused view, since then there
        // is no window token to hide the keyboard from.
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            // With a null context the toast is silently dropped instead of throwing.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives the wrapped drawable its own state, so the tint does not spread to
            // other users of the same icon resource.
            Drawable wrapped = DrawableCompat.wrap(icon).mutate();
            // color is a color resource id resolved through ContextCompat, not an ARGB value.
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, color));
            item.setIcon(wrapped);
        }
    }

    /**
     * The signed-in user's name as the sign-in keeps it in the app's preferences.
     */
    public static String getUsername(Context context) {
        // Falls back to "guest" when no name is stored.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREF_USERNAME, "guest");
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to 1 when the package info cannot be read.
            return 1;
        }
    }

    public static byte[] gzip(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream at the end of the try block writes the gzip trailer before
            // toByteArray runs; read inside the block, the bytes would be incomplete.
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            // Checked I/O errors become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String ungzip(byte[] data) {
        // data must be a complete gzip stream, such as the output of gzip; anything else ends in
        // an IllegalStateException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The payload without NOT_REQUIRED_PAYLOAD_FIELDS; a payload that is not a JSON object comes
     * back as it is.
     */
    public static String removeNotRequiredFieldFromPayload(String payload) {
        try {
            // Text that is not a JSON object, including a JSON array, throws here and falls
            // through to the catch.
            JSONObject jsonObject = new JSONObject(payload);
            for (String field : NOT_REQUIRED_PAYLOAD_FIELDS) {
                jsonObject.remove(field);
            }
            // E.g. {"id":5,"lat":18.5,"timestamp":99} comes back as {"id":5}; a payload without
            // those fields is still rewritten by toString.
            return jsonObject.toString();
        } catch (Exception e) {
            return payload;
        }
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for an active network that is connected; it does not show that any server can
        // be reached.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports, so the check does
        // not stop early at a small limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are compared by their fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
