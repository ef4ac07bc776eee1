/*
 * Shows a report page made of an optional strip of card tabs, one page per CardModel, above a row
 * of table and Gantt tabs built from a TableReportTabsModel, with an extra Gantt tab first when a
 * workflow id is given. The factory methods set the fields before onCreateView, which picks the
 * layout by whether cardModels is null and builds both pagers. Picking a table tab lazily loads
 * that tab's data through getDataForTab. The filter menu item opens FilterSortDialog; applying it
 * posts typingTimeout, which builds a query URL and calls TwigmeAPI.fetch. On success,
 * refreshVariables swaps in the new models and the table tabs are rebuilt.
 */
package me.twig.twigme.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.ExpandCollapseCustomAnimation;
import me.twig.twigme.helpers.FilterSortDialog;
import me.twig.twigme.helpers.HackyViewPager;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.providers.CardListDataSource;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

// this fragment is used by Tab level...
public class TableReportPagerFragment extends Fragment {

    /**
     * Source of the table and Gantt tabs; refreshVariables replaces it after a filter search
     * succeeds.
     */
    TableReportTabsModel tableReportTabsModel;
    private MenuInflater menuInflater;
    private Menu menu;
    View lineSeparator;
    /**
     * Card strip: tab row and pager, present only in the layout used when cardModels is non-null.
     */
    TabLayout tabLayoutCards;
    HackyViewPager viewPagerCards;
    private ImageView imgExpandCollapse;
    private LinearLayout layTabCards;
    /**
     * Table strip, present in both layouts; rebuilt by setupPagerAndTabsForTables.
     */
    TabLayout tabLayoutTable;
    HackyViewPager viewPagerTable;
    /**
     * A new adapter is made on each rebuild of its strip, so these always point at the latest
     * pages.
     */
    PagerAdapter pagerAdapterTable, pagerAdapterCards;
    boolean isSearchResult = false;
    String userContext;
    /**
     * When non-null, setupPagerAndTabsForTables puts a workflow Gantt tab before the report tabs.
     */
    private String wid;
    /**
     * Filled from the fragment arguments by initVariables, which onCreateView runs after the first
     * pager build. That first build passes these values as they stood before, and later rebuilds
     * after a search see the argument values.
     */
    public String bgImgUrl = null, toolbarbgimgurl = null, businesstagid = null, orgZviceID = null;

    // Filter...
    ArrayList<CardModel> cardModels;
    /**
     * When non-null, the filter menu item is shown and typingTimeout is created. Applying the
     * dialog replaces it with a deep clone.
     */
    SearchFilterSortModel searchFilterSortModel;
    private ImageView imgFilterMenu;
    private TextView txtFilterBadge;
    /**
     * Together with filterRunnable this repeats the filter icon shake every 5 seconds while
     * filters are applied.
     */
    private Handler filterHandler;
    private Runnable filterRunnable;
    private Animation filterShake;
    Button btnFilter;
    /**
     * Runs typingTimeout; a plain Handler binds to the looper of the thread that constructs the
     * fragment.
     */
    private Handler timeoutHandler;
    private final int TYPING_TIMEOUT = 1000;
    private boolean isTyping = false;
    private Runnable typingTimeout;
    /**
     * Search endpoint and HTTP method, copied from the filter model's search model in
     * initSearchAndFilterVariables.
     */
    private String auto_complete_url, auto_complete_method;
    /**
     * Request body of the search call, rebuilt from the search model's jsondata on each apply; its
     * "searchQuery" value also goes into the URL.
     */
    JSONObject jsonObject;
    private TransparentProgressDialog transparentProgressDialog;
    /**
     * True while the card strip is expanded; flipped on each tap of imgExpandCollapse and kept
     * across rebuilds of the card strip.
     */
    private boolean cardTabExpand = true;
    /**
     * Page that the card pager opens on; the table pager always opens on page 0.
     */
    private int defaultTabSelectionNumber = 0;
    /**
     * Only stored here, for callers to read and change through the accessors below.
     */
    private boolean onRefreshRemoveTillTopAndThenRefresh = false;

    /**
     * The Handler is made here, so timeoutHandler exists before any filter apply can post to it.
     */
    public TableReportPagerFragment() {
        timeoutHandler = new Handler();
    }

    /**
     * Table-only variant: cardModels, the filter model and wid stay null, so onCreateView uses the
     * table layout with no filter item and no workflow Gantt tab.
     */
    public static TableReportPagerFragment createInstance(TableReportTabsModel tableReportTabsModel, String userContext) {
        TableReportPagerFragment frag = new TableReportPagerFragment();
        frag.tableReportTabsModel = tableReportTabsModel;
        frag.userContext = userContext;
        return frag;
    }

    /**
     * Full variant; every value must be set before the fragment is added, because onCreateView
     * reads these fields directly rather than from a Bundle.
     */
    public static TableReportPagerFragment createInstance(ArrayList<CardModel> cardModels, TableReportTabsModel tableReportTabsModel, SearchFilterSortModel searchFilterSortModel, String userContext, String wid, int defaultTabSelectionNumber, boolean onRefreshRemoveTillTopAndThenRefresh)
    {
        TableReportPagerFragment frag = new TableReportPagerFragment();
        frag.cardModels = cardModels;
        frag.tableReportTabsModel = tableReportTabsModel;
        frag.searchFilterSortModel = searchFilterSortModel;
        frag.userContext = userContext;
        frag.wid = wid;
        frag.defaultTabSelectionNumber = defaultTabSelectionNumber;
        frag.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // Non-null cards choose the layout holding both strips; otherwise only the table strip is
        // inflated.
        if (cardModels != null) {
            rootView =  inflater.inflate(
                    R.layout.fragment_table_report_pager, container, false);
            initViewPagerAndTabsViews(rootView);

        } else {
            rootView =  inflater.inflate(
                    R.layout.fragment_table_pager, container, false);
            initTableView(rootView);
        }
        // Runs after the pagers are built, so the first build sees the image and id fields before
        // the arguments are applied.
        initVariables();
        initSearchAndFilterView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Copies optional values from the arguments Bundle; without arguments the fields keep what
     * they had. Both image fields read the "bgimgurl" key.
     */
    private void initVariables() {
        Bundle args = getArguments();
        if (args != null) {
            bgImgUrl = args.getString("bgimgurl");
            toolbarbgimgurl = args.getString("bgimgurl");
            orgZviceID = args.getString("orgZviceID");
            businesstagid = args.getString("businesstagid");
        }
    }

    private void initSearchAndFilterView(View rootView)
    {
        btnFilter = (Button) rootView.findViewById(R.id.btnFilter);
        initSearchAndFilterVariables();
    }

    /**
     * Makes a new progress dialog on each call and, when a filter model is set, rebuilds
     * typingTimeout from its current search URL and method. It is called again after each
     * successful search, so the next search uses the URL from the refreshed model.
     */
    public void initSearchAndFilterVariables()
    {
        transparentProgressDialog = new TransparentProgressDialog(getContext(), R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);
        if (searchFilterSortModel != null) {
            auto_complete_url = this.searchFilterSortModel.getSearchModel().getUrl();
            auto_complete_method = this.searchFilterSortModel.getSearchModel().getMethod();

            // Builds the request URL from three query values in order: filter, sort, then search
            // text. Each time it re-parses the URL to choose "?" or "&". For example, "/search"
            // with filter "a=b", sort "name" and no searchQuery becomes
            // "/search?fns_filter=a%3Db&fns_sort=name&searchQuery=".
            typingTimeout = new Runnable() {
                @Override
                public void run() {
                    // user is done typing, fire off the query
                    isTyping = false;
                    String url = auto_complete_url;
                    Uri myUri = Uri.parse(url);
                    String keyValueTypeFilter = searchFilterSortModel.getKeyValueTypeFilter();
                    // The filter part is added only when the model returns a non-null filter
                    // string; an encoding exception is printed and the URL is left as it was.
                    if(keyValueTypeFilter!= null) {
                        try {
                            if (myUri.getQueryParameterNames().size() == 0) {
                                url = url.concat("?fns_filter=").concat(URLEncoder.encode(keyValueTypeFilter, "UTF-8"));
                            } else {
                                url = url.concat("&fns_filter=").concat(URLEncoder.encode(keyValueTypeFilter, "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String selectedSort = searchFilterSortModel.getSelectedSort();
                    if(selectedSort!= null) {
                        // Re-parsed because the filter step may already have added a query, which
                        // turns the separator into "&".
                        Uri myUri1 = Uri.parse(url);
                        try {
                            if (myUri1.getQueryParameterNames().size() == 0) {
                                url = url.concat("?fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
                            } else {
                                url = url.concat("&fns_sort=").concat(URLEncoder.encode(selectedSort, "UTF-8"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Uri myUri1 = Uri.parse(url);
                    try {
                        // Unlike filter and sort, searchQuery is always appended, with an empty
                        // value when jsonObject lacks that key.
                        if (myUri1.getQueryParameterNames().size() == 0) {
                            url = url.concat("?searchQuery=").concat(URLEncoder.encode((jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery") : "","UTF-8"));
                        } else {
                            url = url.concat("&searchQuery=").concat(URLEncoder.encode((jsonObject != null && jsonObject.has("searchQuery")) ? jsonObject.getString("searchQuery") : "","UTF-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Shown before the request; both callbacks dismiss it.
                    showScanProgress(true);
                    // invoke APi here
                    TwigmeAPI.fetch(getContext(), url, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
                        @Override
                        public void success(TwigmeAPI.CallResult result) {
                            showScanProgress(false);
                            try {
                                // The order matters: the models are replaced first, then the
                                // runnable is rebuilt from the new search URL, then the table
                                // strip is rebuilt from the new tabs model. The card strip is not
                                // rebuilt. Any exception here is printed and stops the remaining
                                // steps.
                                refreshVariables(result.getResponseText());
                                initSearchAndFilterVariables();
                                setupPagerAndTabsForTables();
                                Utils.hideKeyboard(getActivity());
                                if(getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).expandToolBar(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(TwigmeAPI.CallResult result) {
                            showScanProgress(false);
                            // Prefixing with "" turns a null failure message into the text "null"
                            // instead of passing null to the toast.
                            Utils.showToast(getContext(), "" + result.getFailureMessage());
                        }
                    });
                }
            };
        }
    }

    /**
     * Used for the combined layout; looks up both strips and builds the card pages before the
     * table pages.
     */
    private void initViewPagerAndTabsViews(View rootView) {
        layTabCards = (LinearLayout) rootView.findViewById(R.id.layTabCards);
        tabLayoutCards = (TabLayout) rootView.findViewById(R.id.tabLayoutCards);
        viewPagerCards = (HackyViewPager) rootView.findViewById(R.id.viewPagerCards);
        imgExpandCollapse = (ImageView) rootView.findViewById(R.id.imgExpandCollapse);
        tabLayoutTable = (TabLayout) rootView.findViewById(R.id.tabLayoutTable);
        viewPagerTable = (HackyViewPager) rootView.findViewById(R.id.viewPagerTable);
        lineSeparator = rootView.findViewById(R.id.lineSeparator);
        setupPagerAndTabsForCards();
        setupPagerAndTabsForTables();
    }

    /**
     * Looks up only the card strip views and builds its pages, without touching the table strip.
     */
    private void initCardView(View rootView) {
        layTabCards = (LinearLayout) rootView.findViewById(R.id.layTabCards);
        tabLayoutCards = (TabLayout) rootView.findViewById(R.id.tabLayoutCards);
        viewPagerCards = (HackyViewPager) rootView.findViewById(R.id.viewPagerCards);
        imgExpandCollapse = (ImageView) rootView.findViewById(R.id.imgExpandCollapse);
        lineSeparator = rootView.findViewById(R.id.lineSeparator);
        setupPagerAndTabsForCards();
    }

    /**
     * Used for the table-only layout, where the card strip views are absent.
     */
    private void initTableView(View rootView) {
        tabLayoutTable = (TabLayout) rootView.findViewById(R.id.tabLayoutTable);
        viewPagerTable = (HackyViewPager) rootView.findViewById(R.id.viewPagerTable);
        setupPagerAndTabsForTables();
    }

    /**
     * White is skipped so the tab row keeps its layout background. Only the table tab row is
     * colored, even when called from the card setup.
     */
    public void setTabPagerBackgroundColor(int color) {
        if(color != Color.WHITE) {
            tabLayoutTable.setBackgroundColor(color);
        }
    }

    /**
     * Clears the old tabs and adapter first, so repeated calls don't stack pages. With null cards
     * the strip and separator are hidden and nothing else is set up, including the expand toggle.
     */
    public void setupPagerAndTabsForCards() {
        tabLayoutCards.removeAllTabs();
        viewPagerCards.setAdapter(null);
        viewPagerCards.autoHeight = false;
        if (cardModels == null) {
            tabLayoutCards.setVisibility(View.GONE);
            viewPagerCards.setVisibility(View.GONE);
            lineSeparator.setVisibility(View.GONE);
            return;
        }
        else {
            lineSeparator.setVisibility(View.VISIBLE);
            tabLayoutCards.setVisibility(View.VISIBLE);
            viewPagerCards.setVisibility(View.VISIBLE);
        }
        int defaultPosition = defaultTabSelectionNumber;
        pagerAdapterCards = new PagerAdapter(getChildFragmentManager());
        try {
            // Each card is wrapped in its own single-element CardListDataSource and shown by a
            // CardsListFragment. Its title moves from the card to the tab label. The index given
            // is the page count before adding, so for [A, null, B] the cards get 0 and 1, because
            // null entries take no index.
            for (CardModel cardTab : cardModels) {
                if (cardTab != null) {
                    String title = cardTab.getTitle();
                    cardTab.setTitle(null);//to hide the title, we need to do this
                    cardTab.setCardInTabTableIndex(pagerAdapterCards.getCount());
                    ApiResponseCardListSource source = new ApiResponseCardListSource();
                    CardListDataSource cardListDataSource = new CardListDataSource();
                    cardListDataSource.elements = new LinkedList<>();
                    cardListDataSource.elements.add(cardTab);
                    source.data = cardListDataSource;
                    pagerAdapterCards.addFragment(CardsListFragment.createInstance(source,true,true), title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", "" + e.getMessage());
        }
        viewPagerCards.setAdapter(pagerAdapterCards);
        viewPagerCards.setCurrentItem(defaultPosition);
        tabLayoutCards.setupWithViewPager(viewPagerCards);
        // Keeps every card page alive, so switching tabs never recreates them.
        viewPagerCards.setOffscreenPageLimit(pagerAdapterCards.getCount());
        if (getActivity() instanceof MainActivity) {
            setTabPagerBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
        }
        imgExpandCollapse.setVisibility(View.VISIBLE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When collapsed, the animation is made with a last argument of 0 and ends on the
                // "less" icon; when expanded it uses 1 and ends on the "more" icon.
                if (!cardTabExpand) {
                    ExpandCollapseCustomAnimation animation = new ExpandCollapseCustomAnimation(layTabCards, 500, 0);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_less);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    layTabCards.startAnimation(animation);
                } else {
                    ExpandCollapseCustomAnimation animation = new ExpandCollapseCustomAnimation(layTabCards, 500, 1);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_more);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    layTabCards.startAnimation(animation);
                }
                // Flipped as soon as the animation starts, not when it ends, so a second tap
                // during the animation starts the opposite one.
                cardTabExpand = !cardTabExpand;
            }
        };
        imgExpandCollapse.setOnClickListener(onClickListener);
        // A rebuild keeps the current state: a collapsed strip is hidden at once without
        // animation, and an expanded one gets the "less" icon.
        if (!cardTabExpand) {
            layTabCards.setVisibility(View.GONE);
        } else {
            imgExpandCollapse.setImageResource(R.mipmap.ic_action_expand_less);
        }
    }

    /**
     * Held in a field so setupPagerAndTabsForTables can remove it before adding it again; it loads
     * data only when a tab is picked.
     */
    private TabLayout.OnTabSelectedListener onTableTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            //if tab is table or gantt, pls call its respective api load method
            getDataForTab(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Rebuilds the table strip from tableReportTabsModel and wid. It runs at creation and again
     * after each successful search.
     */
    public void setupPagerAndTabsForTables() {
        tabLayoutTable.removeAllTabs();
        viewPagerTable.setAdapter(null);
        // Swiping is off, so only tab taps change pages and trigger the lazy load in
        // getDataForTab.
        viewPagerTable.setEnableSwipe(false);
        if(cardModels != null) {
            viewPagerTable.autoHeight = false;
        }
        // Removing first keeps a rebuild from registering the listener twice.
        tabLayoutTable.removeOnTabSelectedListener(onTableTabSelectedListener);
        pagerAdapterTable = new PagerAdapter(getChildFragmentManager());
        try {
            // Preparing table for workflow
            if(wid != null){
                JSONObject postData = new JSONObject();
                try {
                    JSONArray workflow = new JSONArray();
                    JSONObject workflowGanttObjectJson = new JSONObject();
                    // Thirteen GET requests follow, all built the same way for this workflow id
                    // with "light=true"; they differ only in the element prefix before ":WFID_".
                    workflowGanttObjectJson.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/RealEstate:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson.put("method", "GET");

                    workflow.put(workflowGanttObjectJson);
                    JSONObject workflowGanttObjectJson1 = new JSONObject();
                    workflowGanttObjectJson1.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Design:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson1.put("method", "GET");
                    workflow.put(workflowGanttObjectJson1);

                    JSONObject workflowGanttObjectJson2 = new JSONObject();
                    workflowGanttObjectJson2.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Commercial:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson2.put("method", "GET");
                    workflow.put(workflowGanttObjectJson2);

                    JSONObject workflowGanttObjectJson3 = new JSONObject();
                    workflowGanttObjectJson3.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Projects:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson3.put("method", "GET");
                    workflow.put(workflowGanttObjectJson3);

                    JSONObject workflowGanttObjectJson4 = new JSONObject();
                    workflowGanttObjectJson4.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/NSO:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson4.put("method", "GET");
                    workflow.put(workflowGanttObjectJson4);

                    JSONObject workflowGanttObjectJson5 = new JSONObject();
                    workflowGanttObjectJson5.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Marketing:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson5.put("method", "GET");
                    workflow.put(workflowGanttObjectJson5);

                    JSONObject workflowGanttObjectJson6 = new JSONObject();
                    workflowGanttObjectJson6.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Membership:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson6.put("method", "GET");
                    workflow.put(workflowGanttObjectJson6);

                    JSONObject workflowGanttObjectJson7 = new JSONObject();
                    workflowGanttObjectJson7.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/SupplyChain:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson7.put("method", "GET");
                    workflow.put(workflowGanttObjectJson7);

                    JSONObject workflowGanttObjectJson8 = new JSONObject();
                    workflowGanttObjectJson8.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Merchandising:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson8.put("method", "GET");
                    workflow.put(workflowGanttObjectJson8);

                    JSONObject workflowGanttObjectJson9 = new JSONObject();
                    workflowGanttObjectJson9.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/TA:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson9.put("method", "GET");
                    workflow.put(workflowGanttObjectJson9);

                    JSONObject workflowGanttObjectJson10 = new JSONObject();
                    workflowGanttObjectJson10.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/Training:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson10.put("method", "GET");
                    workflow.put(workflowGanttObjectJson10);

                    JSONObject workflowGanttObjectJson11 = new JSONObject();
                    workflowGanttObjectJson11.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/IT:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson11.put("method", "GET");
                    workflow.put(workflowGanttObjectJson11);

                    JSONObject workflowGanttObjectJson12 = new JSONObject();
                    workflowGanttObjectJson12.put("url", Constants.URL_HOST + "/v17/" + Constants.BUSINESS_TAG_ID + "/workflows/" + wid + "/elements/VM:WFID_" + wid + "?light=true");
                    workflowGanttObjectJson12.put("method", "GET");
                    workflow.put(workflowGanttObjectJson12);

                    // Getting top level object for workflow tabs
                    JSONObject workflowObjectJson = new JSONObject();
                    // The body has the shape {"data":{"apis":[...]}}. If any put fails, postData
                    // stays the empty object from above and the Gantt tab still gets "{}".
                    workflowObjectJson.put("apis", workflow);

                    postData = new JSONObject();
                    postData.put("data", workflowObjectJson);
                }catch (Exception e){
                    e.printStackTrace();
                }
                String apisJson = postData.toString();
                // Added first, so the page count is already 1 and every report tab below gets
                // dataLoadedFirst false.
                pagerAdapterTable.addFragment(GanntViewFragment.createInstance(apisJson,  false, false, null,toolbarbgimgurl,orgZviceID), "Gantt");
            }
            for (TableReportTabsModel.TableReportTab reportTab : tableReportTabsModel.getTableReportTabs()) {
                if (reportTab != null) {
                    // True only for the first page in the adapter, so only that tab loads at once;
                    // the others wait for getDataForTab.
                    boolean dataLoadedFirst = pagerAdapterTable.getCount() == 0;
                    // tabs without a type are shown as tables
                    if (reportTab.getType() == null || reportTab.getType().equals("table")) {
                        // The last factory argument is false when the card strip is shown and true
                        // in the table-only layout.
                        if (cardModels != null) {
                            pagerAdapterTable.addFragment(TableReportTabsWithChartsFragment.createInstance(reportTab, userContext, dataLoadedFirst, false), reportTab.getTitle());
                        } else {
                            pagerAdapterTable.addFragment(TableReportTabsWithChartsFragment.createInstance(reportTab, userContext, dataLoadedFirst, true), reportTab.getTitle());
                        }
                    } else if (reportTab.getType().equals("gantt")) {
                        pagerAdapterTable.addFragment(GanntViewFragment.createInstance(reportTab.getUrl(), reportTab.getMethod(), reportTab.getJsondata(), dataLoadedFirst, false, false, bgImgUrl,toolbarbgimgurl,orgZviceID), reportTab.getTitle());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TwigMe", "" + e.getMessage());
        }
        viewPagerTable.setAdapter(pagerAdapterTable);
        viewPagerTable.setCurrentItem(0); //on start always select 0th one only
        // The listener is added only after this, so the selection made during setup doesn't call
        // getDataForTab; the first page relies on dataLoadedFirst instead.
        tabLayoutTable.setupWithViewPager(viewPagerTable);
        // Keeps all table pages alive, so loaded data survives tab switches.
        viewPagerTable.setOffscreenPageLimit(pagerAdapterTable.getCount());
        tabLayoutTable.addOnTabSelectedListener(onTableTabSelectedListener);
        if (getActivity() instanceof MainActivity) {
            setTabPagerBackgroundColor(((MainActivity) getActivity()).toolbarBackGroundColor);
        }
    }

    /**
     * Parses the "data" object of a search response as a CardListDataSource and replaces each
     * model only when the response carries it. If "data" is missing or parsing fails, both fields
     * keep their old values.
     */
    public void refreshVariables(String json) {
        try {
            JSONObject rootJson = new JSONObject(json);
            if (!rootJson.has("data")) return;
            // getString on a nested object returns its JSON text, which Gson then parses.
            CardListDataSource cardListDataSource = new Gson().fromJson(rootJson.getString("data"), CardListDataSource.class);
            if(cardListDataSource != null && cardListDataSource.searchAndFilter != null) {
                searchFilterSortModel = cardListDataSource.searchAndFilter;
            }
            if(cardListDataSource != null && cardListDataSource.table != null) {
                tableReportTabsModel = cardListDataSource.table;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works because the adapter's getItem returns the stored fragment instance for that position,
     * not a new one. A table tab is asked to check and show its data. A Gantt tab whose
     * tableFixHeaders is still null only gets loadDataInitially set; otherwise it fetches unless
     * isDataLoadedInsideGantt reports data already present.
     */
    private void getDataForTab(int position) {
        Fragment fragment = pagerAdapterTable.getItem(position);
        if(fragment instanceof TableReportTabsWithChartsFragment) {
            TableReportTabsWithChartsFragment tableReportTabsWithChartsFragment = (TableReportTabsWithChartsFragment) fragment;
            tableReportTabsWithChartsFragment.checkAndShowTableData();
        } else if(fragment instanceof GanntViewFragment) {
            GanntViewFragment ganntViewFragment = (GanntViewFragment) fragment;
            if (ganntViewFragment.tableFixHeaders == null) {
                ganntViewFragment.loadDataInitially = true;
            }else {
                if(!ganntViewFragment.isDataLoadedInsideGantt()) {
                    ganntViewFragment.fetchAndLoadDataFromAPI();
                }
            }
        }
    }

    /**
     * Forwards to MainActivity and does nothing under any other activity.
     */
    private void enableSwipeToRefresh(boolean enable) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableSwipeToRefresh(enable);
        }
    }

    /**
     * Sets the support Fragment's private mChildFragmentManager field to null by reflection. Any
     * exception, such as the field not being found, is printed and ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created in initSearchAndFilterVariables, so this must not run before
     * onCreateView.
     */
    public synchronized void showScanProgressDialog(final boolean show) {
        if (show) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    public synchronized void showScanProgress(final boolean show) {
        showScanProgressDialog(show);
    }

    /**
     * The menu is built only under MainActivity. There, the fragment arguments must be set,
     * because "cardsJson" is read from them without a null check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, menuInflater);
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        this.menu.clear();
        menuInflater.inflate(R.menu.menu_main, this.menu);
        this.menuInflater = menuInflater;
        generatePageLevelMenu(getArguments().getString("cardsJson"));
    }

    /**
     * page level menu: refresh, the filter and the actions from json
     */
    private void generatePageLevelMenu(String cardsJson) {
        // Cleared and re-inflated so the menu starts from the same base items on every call.
        menu.clear();
        menuInflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_progress).setVisible(false);
        menu.findItem(R.id.action_map_view).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_me).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(true);
        // The filter item and its badge appear only when a filter model exists.
        if(searchFilterSortModel != null) {
            setupFilterWithBadgeOnTopBar(menu);
        }
        // Adding action buttons from json ...
        if(cardsJson != null) {
            // Actions in the cards JSON are added after the inflated items, in list order, titled
            // by their action; MenuItemActionsListener handles their taps.
            ApiResponseCardListSource source = new Gson().fromJson(cardsJson,ApiResponseCardListSource.class);
            if(source!= null && source.data != null && source.data.actions != null) {
                for (int i = 0; i < source.data.actions.size(); i++) {
                    InputWidgetDataSource action = source.data.actions.get(i);

                    menu.add(action.title).setOnMenuItemClickListener(new MenuItemActionsListener(getContext(), getActivity(), action));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here; refresh and the JSON actions fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_filter:
                showFilterPopUp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a centered, cancelable dialog with a 0.75 dim behind it. Applying updates the badge,
     * stores a clone of the dialog's model and posts typingTimeout after 100 ms to run the search.
     */
    private void showFilterPopUp() {
        FilterSortDialog filterSortDialog = new FilterSortDialog(getActivity(), searchFilterSortModel);
        filterSortDialog.setCancelable(true);
        WindowManager.LayoutParams lp = filterSortDialog.getWindow().getAttributes();
        lp.dimAmount = 0.75f;
        filterSortDialog.getWindow().setAttributes(lp);
        filterSortDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        filterSortDialog.getWindow().setGravity(Gravity.CENTER);
        filterSortDialog.setCallback(new FilterSortDialog.FilterSortDialogListener() {
            @Override
            public void onApplyFilterPressed(SearchFilterSortModel filterSortModel) {
                showAppliedFilterCountOnFilterBadge(filterSortModel.getAppliedFilterCount());
                searchFilterSortModel = filterSortModel.deepClone();
                try {
                    // Jsondata that is null or the text "null" gives an empty request body;
                    // otherwise the string is parsed as the body, and a parse error skips posting
                    // the search.
                    if (searchFilterSortModel.getSearchModel().getJsondata() != null && !searchFilterSortModel.getSearchModel().getJsondata().equalsIgnoreCase("null")) {
                        jsonObject = new JSONObject(searchFilterSortModel.getSearchModel().getJsondata());
                    } else {
                        jsonObject = new JSONObject();
                    }
                    timeoutHandler.postDelayed(typingTimeout, 100);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        filterSortDialog.show();
    }

    /*****************page level filter starts*****************/
    public void setupFilterWithBadgeOnTopBar(Menu menu) {
        Utils.tintMenuIcon(getContext(), menu.findItem(R.id.action_filter), R.color.md_white_1000);
        final MenuItem filterMenuItem = menu.findItem(R.id.action_filter);
        filterMenuItem.setVisible(true);
        View actionView = filterMenuItem.getActionView();
        txtFilterBadge = (TextView) actionView.findViewById(R.id.txt_filter_badge);
        imgFilterMenu = (ImageView) actionView.findViewById(R.id.img_filter_menu);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(filterMenuItem);
            }
        });

        // Each time the shake ends, the next one is scheduled 5 seconds later. Removing first
        // keeps at most one run pending.
        filterHandler = new Handler();
        filterRunnable = new Runnable() {
            @Override
            public void run() {
                startFilterShakeAnimation();
            }
        };
        filterShake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        filterShake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterHandler.removeCallbacks(filterRunnable);
                filterHandler.postDelayed(filterRunnable, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Does nothing until the filter menu is set up. A count of 0 hides the badge and stops the
     * shake; otherwise 7 shows "7" and 150 shows "99+", and the shake loop starts.
     */
    private void showAppliedFilterCountOnFilterBadge(int count) {
        if (txtFilterBadge != null) {
            if (count == 0) {
                txtFilterBadge.setVisibility(View.GONE);
                stopFilterShakeAnimation();
            } else {
                if (count > 99) {
                    txtFilterBadge.setText("99+");
                } else {
                    txtFilterBadge.setText(String.valueOf(count));
                }
                txtFilterBadge.setVisibility(View.VISIBLE);
                txtFilterBadge.requestLayout();
                startFilterShakeAnimation();
            }
        }
    }

    /**
     * Needs setupFilterWithBadgeOnTopBar to have run, since it sets both the icon and the
     * animation.
     */
    private void startFilterShakeAnimation() {
        imgFilterMenu.startAnimation(filterShake);
    }

    /**
     * Removes the pending repeat first, then clears the shake that may be running on the icon.
     */
    private void stopFilterShakeAnimation() {
        filterHandler.removeCallbacks(filterRunnable);
        imgFilterMenu.clearAnimation();
    }

    public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh) {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }

    /**
     * adapter to show the pages
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Parallel lists: the fragment and title at the same index make up one page.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentList.clear();
            fragmentTitleList.clear();
        }

        /**
         * Every call in this class happens before setAdapter, so the page count is final when the
         * pager first reads it.
         */
        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        /**
         * Returns the held instance, so the page shown and the one getDataForTab reaches are the
         * same object.
         */
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

        /**
         * POSITION_NONE marks every page as changed, so a data change on this adapter makes the
         * pager recreate its pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
