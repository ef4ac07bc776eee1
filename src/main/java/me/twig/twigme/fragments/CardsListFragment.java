/*
 * Builds its view in code: a ScrollView around a vertical list. Each card adds a bold title line
 * when it has a title, then an 18sp text line. The cards come only from the source field set by
 * createInstance; with no source, data or elements, the list is empty.
 */
package me.twig.twigme.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;

/**
 * Shows the cards of a source: each card's title, when it is set, and its text.
 */
public class CardsListFragment extends Fragment {

    ApiResponseCardListSource source;

    /**
     * The two flags are the callers' tab options; this list shows the same either way.
     */
    public static CardsListFragment createInstance(ApiResponseCardListSource source, boolean insideTab, boolean hideTitle) {
        CardsListFragment frag = new CardsListFragment();
        frag.source = source;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so these values are not scaled by screen density.
        layout.setPadding(24, 16, 24, 16);
        if (source != null && source.data != null && source.data.elements != null) {
            for (CardModel card : source.data.elements) {
                if (card.getTitle() != null) {
                    TextView title = new TextView(getContext());
                    title.setText(card.getTitle());
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    layout.addView(title);
                }
                TextView text = new TextView(getContext());
                text.setText(card.getText());
                // The single-argument setTextSize uses sp, so the text follows the user's font
                // scale.
                text.setTextSize(18);
                layout.addView(text);
            }
        }
        // A long list scrolls instead of being cut off at the bottom of the screen.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(layout);
        return scrollView;
    }
}
