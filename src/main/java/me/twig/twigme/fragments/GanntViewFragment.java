/*
 * Draws a simple gantt chart from one or more task requests. onCreateView makes an empty row
 * container and starts the fetch at once when loadDataInitially is set; otherwise
 * fetchAndLoadDataFromAPI must be called after the view exists. The fetch sends every request in
 * parallel, stores each answer's data.tasks at its request's index, and draws only after the last
 * answer, whether it succeeded or not. showTasks turns dates into day numbers, finds the earliest
 * start and latest end, and gives each task a row with its name and a weighted bar.
 */
package me.twig.twigme.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.UrlMethodJsonDataModel;
import me.twig.twigme.providers.ApiResponseCardListSource;

/**
 * A gantt tab: fetches the tasks of one request, or of every api of a workflow, and shows each
 * task as a bar placed between the earliest start and the latest end.
 */
public class GanntViewFragment extends Fragment {

    /**
     * Milliseconds per day; dividing a time by it gives a whole day number.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Holds the task rows; null until the view is made.
     */
    public LinearLayout tableFixHeaders;
    public boolean loadDataInitially = false;
    private String url, method, jsondata;
    /**
     * When set, fetchAndLoadDataFromAPI uses these apis instead of url, method and jsondata.
     */
    String apisJson;
    private boolean dataLoaded = false;

    /**
     * One request; the flags and image urls are the page's options, which this chart does not use.
     */
    public static GanntViewFragment createInstance(String url, String method, String jsondata, boolean dataLoadedFirst, boolean isWorkflow, boolean isTableOnly,
                                                   String bgImgUrl, String toolbarbgimgurl, String orgZviceID) {
        GanntViewFragment frag = new GanntViewFragment();
        frag.url = url;
        frag.method = method;
        frag.jsondata = jsondata;
        frag.loadDataInitially = dataLoadedFirst;
        return frag;
    }

    /**
     * The apis of {"data":{"apis":[{url,method},...]}}, shown together; it is always page 0, so it
     * loads when its view is made.
     */
    public static GanntViewFragment createInstance(String apisJson, boolean isWorkflow, boolean isTableOnly, String bgImgUrl, String toolbarbgimgurl, String orgZviceID) {
        GanntViewFragment frag = new GanntViewFragment();
        frag.apisJson = apisJson;
        frag.loadDataInitially = true;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tableFixHeaders = new LinearLayout(getContext());
        tableFixHeaders.setOrientation(LinearLayout.VERTICAL);
        tableFixHeaders.setPadding(16, 16, 16, 16);
        // Scrolling the page also moves the app bar that MainActivity.expandToolBar collapses.
        NestedScrollView scrollView = new NestedScrollView(getContext());
        scrollView.addView(tableFixHeaders);
        if (loadDataInitially) {
            fetchAndLoadDataFromAPI();
        }
        return scrollView;
    }

    public boolean isDataLoadedInsideGantt() {
        return dataLoaded;
    }

    public void fetchAndLoadDataFromAPI() {
        final List<String[]> requests = new ArrayList<>();
        if (apisJson != null) {
            ApiResponseCardListSource source = new Gson().fromJson(apisJson, ApiResponseCardListSource.class);
            // apisJson must hold data.apis. With an empty list nothing is sent, pending starts at
            // 0 and showTasks never runs, so the chart stays empty.
            for (UrlMethodJsonDataModel api : source.data.apis) {
                requests.add(new String[]{api.getUrl(), api.getMethod(), api.getJsondata()});
            }
        } else {
            requests.add(new String[]{url, method, jsondata});
        }
        // results is indexed by request order, so rows keep the api order whatever order the
        // answers arrive in. pending is a one-element array so that the callbacks can change it;
        // all callbacks run on the main thread, so the count needs no lock.
        final JSONArray[] results = new JSONArray[requests.size()];
        final int[] pending = {requests.size()};
        for (int i = 0; i < requests.size(); i++) {
            final int index = i;
            String[] request = requests.get(i);
            TwigmeAPI.fetch(getContext(), request[0], request[1], request[2], true, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    try {
                        // A body without data.tasks leaves this slot null; it still counts as
                        // answered, and showTasks skips null slots.
                        results[index] = new JSONObject(result.getResponseText()).getJSONObject("data").getJSONArray("tasks");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    done();
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    done();
                }

                private void done() {
                    // Counting down from the number of requests, e.g. 3 to 2 to 1 to 0, only the
                    // last answer draws the chart.
                    if (--pending[0] == 0) {
                        showTasks(results);
                    }
                }
            });
        }
    }

    private void showTasks(JSONArray[] results) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<String> names = new ArrayList<>();
        List<long[]> spans = new ArrayList<>();
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (JSONArray tasks : results) {
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                try {
                    JSONObject task = tasks.getJSONObject(i);
                    long start = format.parse(task.getString("start")).getTime() / DAY;
                    // Adding one makes the end day inclusive: a task that starts and ends on day d
                    // spans d to d plus 1, one day wide.
                    long end = format.parse(task.getString("end")).getTime() / DAY + 1;
                    // Both adds come after every field is read, so a task with a bad date or a
                    // missing field is skipped whole, and names and spans stay the same length.
                    names.add(task.getString("name"));
                    spans.add(new long[]{start, end});
                    first = Math.min(first, start);
                    last = Math.max(last, end);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing first lets a second fetch replace the rows instead of adding to them.
        tableFixHeaders.removeAllViews();
        for (int i = 0; i < names.size(); i++) {
            LinearLayout row = new LinearLayout(tableFixHeaders.getContext());
            row.setPadding(0, 4, 0, 4);
            TextView name = new TextView(tableFixHeaders.getContext());
            name.setText(names.get(i));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout track = new LinearLayout(tableFixHeaders.getContext());
            track.setBackgroundColor(Color.rgb(236, 239, 241));
            // With first 10 and last 20 the weights sum to 10. A task from 12 to 15 then gets a
            // spacer of 2 and a bar of 3, and the rest of the grey track stays empty.
            track.setWeightSum(last - first);
            addBar(track, spans.get(i)[0] - first, Color.TRANSPARENT);
            addBar(track, spans.get(i)[1] - spans.get(i)[0], Color.rgb(46, 125, 50));
            // Weights 1 and 2 give the name a third of the row and the track two thirds; the track
            // is 40 pixels high.
            row.addView(track, new LinearLayout.LayoutParams(0, 40, 2));
            tableFixHeaders.addView(row);
        }
        dataLoaded = !names.isEmpty();
    }

    private void addBar(LinearLayout track, long days, int color) {
        View bar = new View(track.getContext());
        bar.setBackgroundColor(color);
        track.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, days));
    }
}
