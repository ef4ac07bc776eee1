/*
 * Starts MainActivity in Robolectric on a 411 by 731 dp screen with native graphics and waits for
 * the report pager fragment and its view. It prints the card and table tab titles, then selects
 * the first table tab not titled Gantt. It waits until the visible table page shows text, prints
 * those rows, and draws the whole window into a PNG.
 */
package example;

import static me.twig.twigme.StubServerTest.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.MainActivityTest;
import me.twig.twigme.fragments.TableReportPagerFragment;

/**
 * The host's part only: launches MainActivity under Robolectric against the stub server that is
 * already running, prints what the screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class ShowHomePage {

    @Test
    public void show() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both checks are needed because the pager fragment is committed only after the
        // asynchronous home request has succeeded, so setup() returns before the report exists,
        // and later before its view does.
        waitFor(() -> MainActivityTest.report(activity) != null && MainActivityTest.report(activity).getView() != null);
        View root = MainActivityTest.report(activity).getView();
        System.out.println("Card tabs: " + MainActivityTest.tabTitles(root, R.id.tabLayoutCards));
        System.out.println("Table tabs: " + MainActivityTest.tabTitles(root, R.id.tabLayoutTable));

        TabLayout tables = root.findViewById(R.id.tabLayoutTable);
        for (int i = 0; i < tables.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null", so such a tab counts as
            // non-Gantt. If every tab is Gantt, no tab is selected and the current one stays.
            if (!"Gantt".equals(String.valueOf(tables.getTabAt(i).getText()))) {
                tables.getTabAt(i).select();
                break;
            }
        }
        TableReportPagerFragment report = MainActivityTest.report(activity);
        // Picks the child page that is visible and whose class name starts with TableReport; get()
        // throws when there is no such page.
        View page = report.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getUserVisibleHint() && f.getClass().getSimpleName().startsWith("TableReport")).findFirst().get().getView();
        waitFor(() -> MainActivityTest.texts(page).size() > 0);
        System.out.println("Rows of " + tables.getTabAt(tables.getSelectedTabPosition()).getText() + ": " + MainActivityTest.texts(page));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
