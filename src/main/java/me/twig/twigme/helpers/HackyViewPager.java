/*
 * Extends the support ViewPager so that one flag gates all touch handling and, while autoHeight
 * holds, measuring sizes the pager to the tallest of its current children.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose swiping can be switched off (the tabs still change its pages) and that, while
 * autoHeight is true, is as tall as its tallest page.
 */
public class HackyViewPager extends ViewPager {

    /**
     * Read on every measure pass; false passes the incoming height spec to ViewPager unchanged.
     */
    public boolean autoHeight = true;
    private boolean enableSwipe = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipe off this returns false without asking ViewPager, so a drag is never taken
        // away from the children.
        return enableSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableSwipe && super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoHeight) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each child report its natural height rather than one
                // clamped to the parent's.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // E.g. children of 120 and 300 px make the pager exactly 300 px tall; with no children
            // it is 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
