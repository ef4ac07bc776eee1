/*
 * Robolectric tests that start MainActivity against the stub server and check the home page's
 * report fragment. They cover the card and table tab titles, the text on each card page, the arrow
 * that hides and shows the card strip, and refresh. The static helpers startMainActivity, report,
 * tabTitles and texts are imported by FilterAndActionsTest, so a change to them affects those
 * tests too.
 */
package me.twig.twigme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.StubServerTest;
import me.twig.twigme.fragments.TableReportPagerFragment;

/**
 * The Robolectric runner provides the Android framework on the JVM, and StubServerTest starts and
 * stops the server around each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StubServerTest {

    public static MainActivity startMainActivity() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // page data arrives afterwards, which is why the wait follows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Also waits for the fragment's view, so callers can look up its tabs straight away.
        waitFor(() -> report(activity) != null && report(activity).getView() != null);
        return activity;
    }

    public static TableReportPagerFragment report(MainActivity activity) {
        // Returns whatever fragment fills R.id.container; if it is of another type, the cast
        // throws.
        return (TableReportPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static List<String> tabTitles(View root, int tabLayoutId) {
        TabLayout tabLayout = root.findViewById(tabLayoutId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // String.valueOf gives "null" for a tab without text instead of throwing.
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The texts of all TextViews under view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Button and EditText are TextViews too, so they are collected as texts and their contents
        // are not searched further.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The walk is depth-first, so texts come in view-tree order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void startShowsTheCardTabsAndTableTabsOfTheHomePage() throws Exception {
        MainActivity activity = startMainActivity();
        View root = report(activity).getView();

        // These titles come from stubs/twigme-data.json, which the stub server serves.
        assertEquals(List.of("Open stores", "Planned stores", "Managers"), tabTitles(root, R.id.tabLayoutCards));
        assertEquals(List.of("Gantt", "Stores", "Staff", "Launch plan"), tabTitles(root, R.id.tabLayoutTable));
        // The fragment's arguments keep the raw page response under cardsJson, and it should
        // include the "elements" key.
        assertEquals("cardsJson holds the response", true, report(activity).getArguments().getString("cardsJson").contains("\"elements\""));
    }

    @Test
    public void cardTabsShowTheirCardAndTheArrowCollapsesAndExpandsTheStrip() throws Exception {
        MainActivity activity = startMainActivity();
        View root = report(activity).getView();
        List<String> cardTexts = new ArrayList<>();
        for (Fragment page : report(activity).getChildFragmentManager().getFragments()) {
            // Keeps only the card pages among the child fragments, matching them by simple class
            // name.
            if (page.getClass().getSimpleName().equals("CardsListFragment")) {
                cardTexts.addAll(texts(page.getView()));
            }
        }
        // The texts come in child-fragment order, one card text per tab.
        assertEquals(List.of("3 of 6 stores are Open", "2 of 6 stores are Planned", "2 of 5 staff are Managers"), cardTexts);

        View strip = root.findViewById(R.id.layTabCards);
        ImageView arrow = root.findViewById(R.id.imgExpandCollapse);
        arrow.performClick();
        // Advances the main looper by 700 ms so that delayed work posted by the click finishes
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(R.mipmap.ic_action_expand_more, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        arrow.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, strip.getVisibility());
        // A height above 0 shows that the strip was laid out again, not only marked visible.
        assertTrue(strip.getHeight() > 0);
        assertEquals(R.mipmap.ic_action_expand_less, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshLoadsThePageAgainAndShowsItAnew() throws Exception {
        MainActivity activity = startMainActivity();
        TableReportPagerFragment first = report(activity);

        // Calls the menu handler directly with a fake item, so the toolbar is not involved.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Waits for a different fragment instance, because refresh replaces the fragment rather
        // than updating the old one.
        waitFor(() -> report(activity) != first && report(activity).getView() != null);

        // Two GETs: one for the first load and one for the refresh.
        assertEquals(2, count("GET /v17/demo/home"));
        assertNotSame(first, report(activity));
        assertEquals(List.of("Open stores", "Planned stores", "Managers"), tabTitles(report(activity).getView(), R.id.tabLayoutCards));
    }
}
