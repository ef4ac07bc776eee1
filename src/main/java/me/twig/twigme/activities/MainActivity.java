/*
 * Fetches the home JSON from the server, parses it with Gson and shows it by swapping a
 * TableReportPagerFragment into the container view. A load starts in onCreate, on a swipe down and
 * on the refresh menu item. Each load turns the refresh spinner on, and the TwigmeAPI callback,
 * which runs on the main thread, turns it off and then either builds the fragment or shows a
 * toast. expandToolBar and enableSwipeToRefresh are public hooks on the app bar and the swipe
 * layout.
 */
package me.twig.twigme.activities;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.util.Utils;

/**
 * Loads the home page from the server and shows it as a report: card tabs above table tabs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Resolved from colorPrimary in onCreate and applied to the toolbar; it reads 0 before
     * onCreate runs.
     */
    public int toolbarBackGroundColor;
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarBackGroundColor = ContextCompat.getColor(this, R.color.colorPrimary);
        toolbar.setBackgroundColor(toolbarBackGroundColor);
        setSupportActionBar(toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHomePage();
            }
        });
        loadHomePage();
    }

    private void loadHomePage() {
        swipeRefreshLayout.setRefreshing(true);
        String url = Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/home";
        TwigmeAPI.fetch(this, url, "GET", null, true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                swipeRefreshLayout.setRefreshing(false);
                showHomePage(result.getResponseText());
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                swipeRefreshLayout.setRefreshing(false);
                // The "" + prefix turns a null failure message into the text null instead of
                // passing null to the toast.
                Utils.showToast(MainActivity.this, "" + result.getFailureMessage());
            }
        });
    }

    private void showHomePage(String cardsJson) {
        // The response arrives some time after the request, so by then the activity may be
        // finishing or may have saved its state. A fragment commit after state is saved throws
        // IllegalStateException, so the result is dropped instead.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // The body must hold a data object, because data is read without a check. Its elements,
        // filters, table and searchAndFilter may each be null.
        ApiResponseCardListSource source = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
        CardListDataSource data = source.data;
        // elements is copied into an ArrayList for createInstance; a missing list stays null.
        ArrayList<CardModel> cards = data.elements != null ? new ArrayList<>(data.elements) : null;
        // wid is the first entry of the filters' wid array, or null when filters or the array is
        // absent or the array is empty.
        String wid = data.filters != null && data.filters.getWid() != null && data.filters.getWid().length > 0 ? data.filters.getWid()[0] : null;
        TableReportPagerFragment fragment = TableReportPagerFragment.createInstance(cards, data.table, data.searchAndFilter,
                getIntent().getStringExtra("userContext"), wid, 0, false);
        Bundle args = new Bundle();
        args.putString("cardsJson", cardsJson);
        args.putString("bgimgurl", getIntent().getStringExtra("bgimgurl"));
        args.putString("orgZviceID", getIntent().getStringExtra("orgZviceID"));
        args.putString("businesstagid", Constants.BUSINESS_TAG_ID);
        fragment.setArguments(args);
        // replace drops the report of any earlier load, so each refresh shows only the newest
        // page.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the refresh item as handled, so the superclass never sees it.
        if (item.getItemId() == R.id.action_refresh) {
            loadHomePage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void expandToolBar(boolean expand) {
        appBarLayout.setExpanded(expand, true);
    }

    public void enableSwipeToRefresh(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }
}
