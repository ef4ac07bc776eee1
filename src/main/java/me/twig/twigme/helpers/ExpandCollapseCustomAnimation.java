/*
 * Animates a view's layout height frame by frame, from the height found at construction to the
 * target, asking for a new layout on each frame. Any type other than 0 collapses.
 */
package me.twig.twigme.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Type 1 collapses the view to no height and then hides it; type 0 shows it and grows it back to
 * its measured height.
 */
public class ExpandCollapseCustomAnimation extends Animation {

    private final View view;
    private final int type;
    private final int startHeight;
    private final int targetHeight;

    public ExpandCollapseCustomAnimation(View view, int duration, int type) {
        this.view = view;
        this.type = type;
        setDuration(duration);
        startHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        if (type == 0) {
            // Measuring at the parent's exact width with no height limit gives the full content
            // height; the view must already have a parent.
            int width = ((View) view.getParent()).getWidth();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = view.getMeasuredHeight();
            // The start height is set before the view is made visible, so it does not show at full
            // size for a frame.
            view.getLayoutParams().height = startHeight;
            view.setVisibility(View.VISIBLE);
        } else {
            targetHeight = 0;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (interpolatedTime == 1) {
            // At the end an expanded view goes back to WRAP_CONTENT, so later content changes
            // resize it; a collapsed one keeps its old height but is GONE.
            layoutParams.height = type == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : startHeight;
            if (type == 1) {
                view.setVisibility(View.GONE);
            }
        } else {
            // From 0 to 200 at time 0.25 this gives 50.
            layoutParams.height = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
