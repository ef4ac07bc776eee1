/*
 * Holds a page's search request, filters and sorts as Gson reads them, and derives three things
 * from the current selections: the filter JSON, the selected sort key and the count of ticked
 * values. The list getters return a fresh empty list for null, so loops never see null, but adding
 * to such a list does not change the model. deepClone returns a copy that shares no lists or items
 * with the original.
 */
package me.twig.twigme.models;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The search, filters and sorts of a page ("searchAndFilter").
 */
public class SearchFilterSortModel {

    private UrlMethodJsonDataModel search;
    private ArrayList<Filter> filters;
    private ArrayList<Sort> sorts;

    public UrlMethodJsonDataModel getSearchModel() {
        return search;
    }

    public ArrayList<Filter> getFilters() {
        return filters != null ? filters : new ArrayList<Filter>();
    }

    public ArrayList<Sort> getSorts() {
        return sorts != null ? sorts : new ArrayList<Sort>();
    }

    /**
     * The selected filter values as JSON text, key to values, e.g. {"city":["Pune"]}; null when
     * none is selected.
     */
    public String getKeyValueTypeFilter() {
        JSONObject selected = new JSONObject();
        try {
            for (Filter filter : getFilters()) {
                JSONArray values = new JSONArray();
                for (FilterValue value : filter.getValues()) {
                    // Only ticked values are collected; a filter with none ticked is left out
                    // rather than sent as an empty array.
                    if (value.selected) {
                        values.put(value.value);
                    }
                }
                if (values.length() > 0) {
                    // With two ticked values in one filter, Pune then Delhi, this puts
                    // {"city":["Pune","Delhi"]}, in list order.
                    selected.put(filter.key, values);
                }
            }
        } catch (Exception e) {
            // A JSONException from put ends the loop, but the keys put before it are kept.
            e.printStackTrace();
        }
        return selected.length() > 0 ? selected.toString() : null;
    }

    /**
     * The key of the selected sort, or null.
     */
    public String getSelectedSort() {
        // If several sorts are marked, the first in list order wins.
        for (Sort sort : getSorts()) {
            if (sort.selected) {
                return sort.key;
            }
        }
        return null;
    }

    /**
     * Counts ticked values, not filters: Pune and Delhi both ticked under one filter give 2.
     */
    public int getAppliedFilterCount() {
        int count = 0;
        for (Filter filter : getFilters()) {
            for (FilterValue value : filter.getValues()) {
                if (value.selected) {
                    count++;
                }
            }
        }
        return count;
    }

    public SearchFilterSortModel deepClone() {
        Gson gson = new Gson();
        // Rebuilding from JSON creates new objects all the way down; only the fields that Gson
        // serializes carry over.
        return gson.fromJson(gson.toJson(this), SearchFilterSortModel.class);
    }

    public static class Filter {
        public String key;
        public String title;
        /**
         * Private with a null-safe getter, unlike the public key and title.
         */
        private ArrayList<FilterValue> values;

        public ArrayList<FilterValue> getValues() {
            return values != null ? values : new ArrayList<FilterValue>();
        }
    }

    public static class FilterValue {
        public String value;
        public boolean selected;
    }

    public static class Sort {
        public String key;
        public String title;
        public boolean selected;
    }
}
