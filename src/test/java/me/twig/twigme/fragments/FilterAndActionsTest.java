/*
 * Robolectric tests of the report page's filter dialog and toolbar actions, run against the stub
 * server. applyFilter drives FilterSortDialog through its views. The tests then check several
 * outcomes: the badge, the progress dialog, the logged search request and the rebuilt table tabs;
 * the toast and unchanged tabs when the server is down; and a page action's single request and
 * toast. They reuse MainActivityTest's helpers and ReportTabsTest's tab selection.
 */
package me.twig.twigme.fragments;

import static me.twig.twigme.activities.MainActivityTest.report;
import static me.twig.twigme.activities.MainActivityTest.startMainActivity;
import static me.twig.twigme.activities.MainActivityTest.tabTitles;
import static me.twig.twigme.activities.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.StubServerTest;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.TransparentProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class FilterAndActionsTest extends StubServerTest {

    /**
     * Finds, depth-first, the first view of the given type whose text equals text, or any view of
     * that type when text is null; text must be null unless the type is a TextView kind, otherwise
     * the cast throws.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        // The loop condition stops at leaves, which are not ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the filter dialog from the menu, ticks the filter value, types the search text and
     * presses Apply.
     */
    static View applyFilter(MainActivity activity, String value, String searchText) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The filter item is an action view, and it contains the badge that the caller reads
        // afterwards.
        View filterView = menu.findItem(R.id.action_filter).getActionView();
        filterView.performClick();
        // ShadowDialog records the dialogs that were shown, so the latest one has to be the filter
        // dialog that was just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FilterSortDialog);
        View content = dialog.getWindow().getDecorView();
        ((CheckBox) find(content, CheckBox.class, value)).setChecked(true);
        ((EditText) find(content, EditText.class, null)).setText(searchText);
        // Finds the Apply button by its label.
        find(content, android.widget.Button.class, "Apply").performClick();
        // Gives the main looper 100 ms to run Apply's work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return filterView;
    }

    @Test
    public void appliedFilterAndSearchShowTheBadgeAndRebuildTheTablesWithTheMatchingRows() throws Exception {
        MainActivity activity = startMainActivity();
        // Ticks Pune and searches for "ko".
        View filterView = applyFilter(activity, "Pune", "ko");

        TextView badge = filterView.findViewById(R.id.txt_filter_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One ticked value gives a badge reading 1.
        assertEquals("1", badge.getText().toString());
        // The progress dialog is showing while the search request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TransparentProgressDialog);
        // Waits for the progress dialog to close, which happens once the response has been
        // handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // fns_filter carries the selected filters as percent-encoded JSON, and searchQuery carries
        // the typed text.
        assertTrue(server.requests().contains("POST /v17/demo/search?fns_filter=%7B%22city%22%3A%5B%22Pune%22%5D%7D&searchQuery=ko"));

        TableReportPagerFragment report = report(activity);
        // The search response has three table tabs, one fewer than the home page.
        assertEquals(List.of("Gantt", "Stores", "Staff"), tabTitles(report.getView(), R.id.tabLayoutTable));
        // Index 0 is Gantt, so index 1 selects Stores.
        ReportTabsTest.selectTableTab(report, 1);
        TableReportTabsWithChartsFragment stores = (TableReportTabsWithChartsFragment) ReportTabsTest.page(report, 1);
        // Two rows: the header and the single matching store.
        waitFor(() -> stores.tableLayout.getChildCount() == 2);
        assertEquals(List.of("Store", "City", "Status", "Kothrud", "Pune", "Open"), texts(stores.tableLayout));
    }

    @Test
    public void failedSearchShowsAToastAndKeepsTheTabs() throws Exception {
        MainActivity activity = startMainActivity();
        // With the server stopped, the search request cannot connect and fails.
        server.stop();
        applyFilter(activity, "Delhi", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The progress dialog is closed on failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The four home page tabs are left as they were.
        assertEquals(List.of("Gantt", "Stores", "Staff", "Launch plan"), tabTitles(report(activity).getView(), R.id.tabLayoutTable));
        // Restarts the server so that @After has a running server to stop.
        startServer();
    }

    @Test
    public void pageActionSendsItsRequestAndShowsTheAnswer() throws Exception {
        MainActivity activity = startMainActivity();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Looks for the page action by its title among the toolbar menu items.
            if ("Close open stores".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        // The action's answer arrives as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("3 stores set to Closed", ShadowToast.getTextOfLatestToast());
        // Exactly one POST, so the click sent its request once.
        assertEquals(1, count("POST /v17/demo/actions/close-open"));
    }
}
