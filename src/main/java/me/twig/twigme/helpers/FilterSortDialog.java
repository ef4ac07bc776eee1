/*
 * Builds a dialog in code from a deep copy of the model. It holds a search box filled from the
 * search model's jsondata, one checkbox per filter value under each filter's title, and one radio
 * button per sort. Apply copies the checkbox and radio states back into that copy and writes the
 * search text into its jsondata as searchQuery. It then calls the listener if one is set and
 * dismisses.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.models.SearchFilterSortModel;

/**
 * Shows the search text, the filters and the sorts of a page. It edits a copy of the model;
 * Apply hands that copy to the listener, closing without Apply changes nothing.
 */
public class FilterSortDialog extends Dialog {

    public interface FilterSortDialogListener {
        void onApplyFilterPressed(SearchFilterSortModel filterSortModel);
    }

    private final SearchFilterSortModel model;
    private FilterSortDialogListener callback;
    private final EditText edtSearch;
    /**
     * Parallel lists: index i of both refers to the same value, because they are only ever added
     * to together.
     */
    private final List<CheckBox> filterChecks = new ArrayList<>();
    private final List<SearchFilterSortModel.FilterValue> filterValues = new ArrayList<>();
    private final RadioGroup sortGroup;

    public FilterSortDialog(Activity activity, SearchFilterSortModel searchFilterSortModel) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        model = searchFilterSortModel.deepClone();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels, e.g. 32 pixels at density 2.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        edtSearch = new EditText(activity);
        edtSearch.setHint("Search");
        edtSearch.setSingleLine(true);
        edtSearch.setText(readSearchQuery());
        layout.addView(edtSearch);

        for (SearchFilterSortModel.Filter filter : model.getFilters()) {
            addHeading(layout, filter.title);
            for (SearchFilterSortModel.FilterValue value : filter.getValues()) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(value.value);
                checkBox.setChecked(value.selected);
                layout.addView(checkBox);
                filterChecks.add(checkBox);
                filterValues.add(value);
            }
        }

        // Created even when there are no sorts, so apply can always read it.
        sortGroup = new RadioGroup(activity);
        if (!model.getSorts().isEmpty()) {
            addHeading(layout, "Sort");
        }
        for (int i = 0; i < model.getSorts().size(); i++) {
            SearchFilterSortModel.Sort sort = model.getSorts().get(i);
            RadioButton radioButton = new RadioButton(activity);
            // Each id is the sort's index plus one, and apply maps it back, e.g. the third sort
            // has id 3.
            radioButton.setId(i + 1);
            radioButton.setText(sort.title);
            sortGroup.addView(radioButton);
            if (sort.selected) {
                // If several sorts arrive marked selected, each check replaces the one before, so
                // the last one shows as checked.
                sortGroup.check(i + 1);
            }
        }
        layout.addView(sortGroup);

        Button btnApply = new Button(activity);
        btnApply.setText("Apply");
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        layout.addView(btnApply);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void addHeading(LinearLayout layout, String text) {
        TextView heading = new TextView(getContext());
        heading.setText(text);
        heading.setPadding(0, 16, 0, 0);
        layout.addView(heading);
    }

    private String readSearchQuery() {
        try {
            // optString gives an empty string when there is no searchQuery; missing or unparsable
            // jsondata also leaves the box empty.
            return new JSONObject(model.getSearchModel().getJsondata()).optString("searchQuery");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Without a listener, Apply only closes the dialog.
     */
    public void setCallback(FilterSortDialogListener callback) {
        this.callback = callback;
    }

    private void apply() {
        for (int i = 0; i < filterChecks.size(); i++) {
            filterValues.get(i).selected = filterChecks.get(i).isChecked();
        }
        for (int i = 0; i < model.getSorts().size(); i++) {
            // Every sort is rewritten, so after Apply at most one is selected. With no radio
            // checked the id is -1, so none is.
            model.getSorts().get(i).selected = sortGroup.getCheckedRadioButtonId() == i + 1;
        }
        try {
            String jsondata = model.getSearchModel().getJsondata();
            // The text null, in any case, counts as no data. Parsing the old object keeps its
            // other keys: {"page":2} with the query abc becomes an object holding page 2 and
            // searchQuery abc.
            JSONObject jsonObject = jsondata != null && !jsondata.equalsIgnoreCase("null") ? new JSONObject(jsondata) : new JSONObject();
            jsonObject.put("searchQuery", edtSearch.getText().toString());
            model.getSearchModel().setJsondata(jsonObject.toString());
        } catch (Exception e) {
            // If the jsondata cannot be parsed it stays as it was, but the listener is still
            // called with the other changes.
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onApplyFilterPressed(model);
        }
        dismiss();
    }
}
