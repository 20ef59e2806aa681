/*
 * Sizes itself to the bottom-right corner its visible children reach and lays each one out at the
 * padding plus its x and y, so a child moves only through its LayoutParams. GONE children take no
 * space. Children added with other LayoutParams get converted ones at 0, 0, because
 * checkLayoutParams accepts only this LayoutParams class.
 */
package room;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that places each child at the position of its LayoutParams (x, y in pixels), like the
 * framework's deprecated AbsoluteLayout. Its size is the extent of its children.
 */
public class MyAbsoluteLayout extends ViewGroup {

    public MyAbsoluteLayout(Context context) {
        super(context);
    }

    public MyAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        // Children are measured first, with the parent's specs, so their measured sizes exist for
        // the extent loop below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // The extent is the farthest right edge. A child at x 100 that is 50 wide and another
            // at x 20 that is 200 wide give 220.
            maxWidth = Math.max(maxWidth, params.x + child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, params.y + child.getMeasuredHeight());
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        // resolveSizeAndState keeps the extent within an AT_MOST bound and takes an EXACTLY size
        // as given, so a parent can impose a size larger or smaller than the children's extent.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0), resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + params.x;
            int top = getPaddingTop() + params.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // A foreign LayoutParams keeps only its width and height; x and y start at 0, which places
        // the child at the top-left.
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // From XML only layout width and height are read; no attribute sets x or y, so such
        // children start at 0, 0.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height, int x, int y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
