/*
 * Shows one table page in a TableLayout that scrolls both ways. Rows load when the view is made if
 * dataLoadedFirst is set, or when checkAndShowTableData is called, which waits for view creation
 * if the view is not there yet. A load expects data.columns for a bold grey header row and
 * data.rows as arrays of cells. On failure the table shows the failure message, and the next check
 * tries again.
 */
package me.twig.twigme.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.TableReportTabsModel;

/**
 * A table tab: requests its tab's url and shows the rows that come back, under a header row.
 */
public class TableReportTabsWithChartsFragment extends Fragment {

    TableReportTabsModel.TableReportTab reportTab;
    String userContext;
    boolean dataLoadedFirst;
    /**
     * Null until onCreateView; checkAndShowTableData reads null as the view not being made yet.
     */
    TableLayout tableLayout;
    /**
     * Set when a request starts rather than when it ends, so a second check while one is pending
     * sends nothing more.
     */
    private boolean dataLoaded = false;

    /**
     * dataLoadedFirst loads the rows as soon as the page is made; other pages load through
     * checkAndShowTableData. tableOnly is the pager's layout; the table shows the same in both.
     */
    public static TableReportTabsWithChartsFragment createInstance(TableReportTabsModel.TableReportTab reportTab, String userContext, boolean dataLoadedFirst, boolean tableOnly) {
        TableReportTabsWithChartsFragment frag = new TableReportTabsWithChartsFragment();
        frag.reportTab = reportTab;
        frag.userContext = userContext;
        frag.dataLoadedFirst = dataLoadedFirst;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tableLayout = new TableLayout(getContext());
        // The horizontal scroll inside the vertical one lets a table wider than the screen be
        // scrolled sideways.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
        horizontalScrollView.addView(tableLayout);
        // Scrolling the page also moves the app bar that MainActivity.expandToolBar collapses.
        NestedScrollView scrollView = new NestedScrollView(getContext());
        scrollView.addView(horizontalScrollView);
        if (dataLoadedFirst) {
            loadTableData();
        }
        return scrollView;
    }

    /**
     * Loads the rows unless they are loaded; before the page is made, it marks them to load then.
     */
    public void checkAndShowTableData() {
        if (tableLayout == null) {
            dataLoadedFirst = true;
        } else if (!dataLoaded) {
            loadTableData();
        }
    }

    private void loadTableData() {
        dataLoaded = true;
        TwigmeAPI.fetch(getContext(), reportTab.getUrl(), reportTab.getMethod(), reportTab.getJsondata(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                try {
                    // If columns is read but rows is missing or bad, the header stays shown and
                    // the error is printed. dataLoaded stays true, so later checks do not reload.
                    JSONObject data = new JSONObject(result.getResponseText()).getJSONObject("data");
                    // Clearing first makes a reload replace the table instead of adding to it.
                    tableLayout.removeAllViews();
                    addRow(data.getJSONArray("columns"), true);
                    JSONArray rows = data.getJSONArray("rows");
                    for (int i = 0; i < rows.length(); i++) {
                        addRow(rows.getJSONArray(i), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // Resetting lets the next checkAndShowTableData try again.
                dataLoaded = false;
                tableLayout.removeAllViews();
                TextView message = new TextView(tableLayout.getContext());
                message.setText(result.getFailureMessage());
                tableLayout.addView(message);
            }
        });
    }

    private void addRow(JSONArray cells, boolean header) throws Exception {
        TableRow row = new TableRow(tableLayout.getContext());
        if (header) {
            row.setBackgroundColor(Color.LTGRAY);
        }
        for (int i = 0; i < cells.length(); i++) {
            TextView cell = new TextView(tableLayout.getContext());
            // JSONArray.getString gives the text of any non-null value, so a cell holding the
            // number 3 shows 3.
            cell.setText(cells.getString(i));
            cell.setPadding(16, 8, 16, 8);
            if (header) {
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.addView(cell);
        }
        tableLayout.addView(row);
    }
}
