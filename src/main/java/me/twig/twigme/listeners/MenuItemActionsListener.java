/*
 * Sends the action's url, method and jsondata through TwigmeAPI.fetch when its menu item is
 * clicked, then toasts the outcome: on success the response's "message" field or its raw text, on
 * failure the failure message.
 */
package me.twig.twigme.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import org.json.JSONObject;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

/**
 * Sends a page action's request and shows the server's answer, or the failure, in a toast.
 */
public class MenuItemActionsListener implements MenuItem.OnMenuItemClickListener {

    private final Context context;
    private final Activity activity;
    private final InputWidgetDataSource action;

    public MenuItemActionsListener(Context context, Activity activity, InputWidgetDataSource action) {
        this.context = context;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        TwigmeAPI.fetch(context, action.url, action.method, action.jsondata, true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                String message = result.getResponseText();
                try {
                    // A missing key falls back to the raw text; a body that is not a JSON object
                    // throws, and the raw text is kept.
                    message = new JSONObject(message).optString("message", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utils.showToast(context, message);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // The "" prefix turns a null failure message into the text "null".
                Utils.showToast(context, "" + result.getFailureMessage());
            }
        });
        // The click counts as handled, so it goes no further.
        return true;
    }
}
