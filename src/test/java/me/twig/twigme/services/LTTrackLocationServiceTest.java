/*
 * Robolectric tests of LTTrackLocationService. The service is started with a track URL, method and
 * JSON body, and requests that URL. Each successful answer is broadcast locally under the
 * REQUEST_LOCATION_RECEIVED action with the body in the jsondata extra, and the request repeats on
 * the main looper every 20 seconds. The first test posts a location to the server beforehand; the
 * second does not, so every request fails. Both tests advance the main looper's clock by hand to
 * reach the next poll.
 */
package me.twig.twigme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.StubServerTest;
import me.twig.twigme.api.Constants;

@RunWith(RobolectricTestRunner.class)
public class LTTrackLocationServiceTest extends StubServerTest {

    private static final String LOCATION = Constants.URL_HOST + "/v17/demo/location";
    /**
     * Each entry is the jsondata extra of one broadcast caught by the receiver registered in
     * startTracking.
     */
    private final List<String> received = new ArrayList<>();

    private ServiceController<LTTrackLocationService> startTracking(String trackUrl) {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("jsondata"));
            }
        }, new IntentFilter("me.twig.twigme.service.LocationTrackerService.REQUEST_LOCATION_RECEIVED"));
        Intent intent = new Intent(context, LTTrackLocationService.class)
                .putExtra("track_url", trackUrl).putExtra("track_url_method", "GET").putExtra("track_url_jsondata", "{}");
        // create() then startCommand(flags 0, startId 1) run onCreate and onStartCommand with the
        // track intent, which begins the first request.
        return Robolectric.buildService(LTTrackLocationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void postedLocationIsBroadcastAtOnceAndPolledAgainEvery20Seconds() throws Exception {
        // The location is posted directly over HTTP so the service's GET has something to return.
        HttpURLConnection post = (HttpURLConnection) new URL(LOCATION).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"lat\":18.52,\"lng\":73.85}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        ServiceController<LTTrackLocationService> service = startTracking(LOCATION);
        waitFor(() -> received.size() == 1);
        assertTrue(received.get(0).contains("\"lat\":18.52"));

        // idleFor moves the paused main looper 20 seconds ahead, which runs the delayed poll;
        // waitFor then lets its request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> received.size() == 2);
        assertEquals(2, count("GET /v17/demo/location"));
        service.destroy();
        // destroy() must leave no pending message with what 0 on mHandler, or polling would go on
        // after the service is gone.
        assertFalse("no poll stays scheduled", service.get().mHandler.hasMessages(0));
    }

    @Test
    public void failedRequestSendsNoBroadcastAndPollingGoesOn() throws Exception {
        ServiceController<LTTrackLocationService> service = startTracking(LOCATION);
        waitFor(() -> count("GET /v17/demo/location") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> count("GET /v17/demo/location") == 2);
        // The sleep and idle give any late broadcast from the second failed request time to be
        // delivered before the test checks that none arrived.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.isEmpty());
        service.destroy();
    }
}
