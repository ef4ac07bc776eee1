/*
 * Robolectric tests of the table-report pager. They start MainActivity through helpers statically
 * imported from MainActivityTest, take page fragments out of the pager's adapter and select tabs
 * on the table TabLayout. They then wait for the loaded views and check their texts and layout
 * weights. In the first and third tests a page is taken before its tab is selected, so the test
 * can first assert that nothing has loaded and then that selecting the tab starts the load.
 * Request counts and waitFor polling come from StubServerTest.
 */
package me.twig.twigme.fragments;

import static me.twig.twigme.activities.MainActivityTest.report;
import static me.twig.twigme.activities.MainActivityTest.startMainActivity;
import static me.twig.twigme.activities.MainActivityTest.tabTitles;
import static me.twig.twigme.activities.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.StubServerTest;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.providers.ApiResponseCardListSource;

@RunWith(RobolectricTestRunner.class)
public class ReportTabsTest extends StubServerTest {

    /**
     * Returns the adapter's fragment for a position; the casts in the tests assume positions 0 and
     * 3 hold gantt pages and position 1 a table page.
     */
    static Fragment page(TableReportPagerFragment report, int position) {
        return report.pagerAdapterTable.getItem(position);
    }

    /**
     * Selects through the TabLayout in the fragment's view, so the fragment must already be
     * attached; getView() is null before its view is created.
     */
    static void selectTableTab(TableReportPagerFragment report, int position) {
        ((TabLayout) report.getView().findViewById(R.id.tabLayoutTable)).getTabAt(position).select();
    }

    @Test
    public void tableTabsLoadTheirRowsWhenSelected() throws Exception {
        TableReportPagerFragment report = report(startMainActivity());
        TableReportTabsWithChartsFragment stores = (TableReportTabsWithChartsFragment) page(report, 1);
        // The stores table is still empty because its rows load only when its tab is chosen.
        assertEquals(0, stores.tableLayout.getChildCount());

        selectTableTab(report, 1);
        // waitFor polls until the table has seven children; the first six texts are the three
        // column titles followed by the first row's three cells.
        waitFor(() -> stores.tableLayout.getChildCount() == 7);

        assertEquals(List.of("Store", "City", "Status", "Andheri", "Mumbai", "Open"), texts(stores.tableLayout).subList(0, 6));
        // Selecting tab 1 must not also fetch the staff table on the neighbouring tab.
        assertEquals(0, count("GET /v17/demo/tables/staff"));
    }

    @Test
    public void tableOnlyReportShowsTableTabsWithoutCardsAndLoadsTheFirstAtStart() throws Exception {
        MainActivity activity = startMainActivity();
        // The test expects a null second argument to give a pager with no card strip (layTabCards
        // absent) and only table tabs, built from the tabs model of the report the activity
        // already shows.
        TableReportPagerFragment tableOnly = TableReportPagerFragment.createInstance(report(activity).tableReportTabsModel, null);
        tableOnly.setArguments(new Bundle());
        // commitNow attaches the fragment synchronously, so getView() below is already non-null.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, tableOnly).commitNow();

        assertNull(tableOnly.getView().findViewById(R.id.layTabCards));
        assertEquals(List.of("Stores", "Staff", "Launch plan"), tabTitles(tableOnly.getView(), R.id.tabLayoutTable));
        // No select call is made here: the first tab's page loads on its own at start.
        TableReportTabsWithChartsFragment stores = (TableReportTabsWithChartsFragment) page(tableOnly, 0);
        waitFor(() -> stores.tableLayout.getChildCount() == 7);
        // Indexes 9 to 11 are the third row, since 0 to 2 are the titles and each row adds three
        // cells.
        assertEquals(List.of("Kothrud", "Pune", "Open"), texts(stores.tableLayout).subList(9, 12));
    }

    @Test
    public void ganttTabLoadsItsTasksAsBarsWhenSelected() throws Exception {
        TableReportPagerFragment report = report(startMainActivity());
        GanntViewFragment gantt = (GanntViewFragment) page(report, 3);
        // The gantt page exists in the adapter, but until its tab is selected no request for it
        // has been made.
        assertEquals(0, count("GET /v17/demo/gantt/launch"));

        selectTableTab(report, 3);
        waitFor(gantt::isDataLoadedInsideGantt);

        assertEquals(List.of("Site survey", "Fit-out", "Staff hiring", "Opening day"), texts(gantt.tableFixHeaders));
        // From 2026-01-05 to the end of 2026-03-15: 70 days; the site survey takes the first 16.
        LinearLayout track = (LinearLayout) ((LinearLayout) gantt.tableFixHeaders.getChildAt(0)).getChildAt(1);
        assertEquals(70f, track.getWeightSum(), 0f);
        // In each track the first child is the empty offset before the bar and the second is the
        // bar; a task starting on the first day has offset 0, and this bar is 16 of the 70 units.
        assertEquals(0f, ((LinearLayout.LayoutParams) track.getChildAt(0).getLayoutParams()).weight, 0f);
        assertEquals(16f, ((LinearLayout.LayoutParams) track.getChildAt(1).getLayoutParams()).weight, 0f);
        LinearLayout lastTrack = (LinearLayout) ((LinearLayout) gantt.tableFixHeaders.getChildAt(3)).getChildAt(1);
        // The last task sits on the last of the 70 days, so its offset is 69 units.
        assertEquals(69f, ((LinearLayout.LayoutParams) lastTrack.getChildAt(0).getLayoutParams()).weight, 0f);
    }

    @Test
    public void workflowGanttIsTheFirstPageAndShowsTheTasksOfAllThirteenElements() throws Exception {
        TableReportPagerFragment report = report(startMainActivity());
        GanntViewFragment workflow = (GanntViewFragment) page(report, 0);
        // Position 0 loads without a select call because it is the page shown first.
        waitFor(workflow::isDataLoadedInsideGantt);

        // There is one request per workflow element, thirteen in all, although only six task names
        // end up in the table.
        assertEquals(13, count("GET /v17/demo/workflows/42/elements/"));
        assertEquals(List.of("Lease signing", "Floor plan", "Signage design", "Civil works", "Launch campaign", "Local flyers"),
                texts(workflow.tableFixHeaders));
        // apisJson parses into an ApiResponseCardListSource whose data.apis list holds the element
        // URLs; index 12 is the last of the thirteen, fetched with light=true.
        ApiResponseCardListSource apis = new Gson().fromJson(workflow.apisJson, ApiResponseCardListSource.class);
        assertTrue(apis.data.apis.get(12).getUrl().endsWith("/v17/demo/workflows/42/elements/VM:WFID_42?light=true"));
    }
}
