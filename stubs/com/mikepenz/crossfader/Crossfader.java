// Stand-in for com.mikepenz:crossfader's Crossfader (not served here). It puts a wide first view
// (the full drawer) and a narrow second view (the mini drawer) in the same left panel of a
// SlidingPaneLayout, in front of the content. Closed, the content leaves the second view's width
// free and the second view shows; sliding the content open reveals the first view, fading one
// view into the other.
package com.mikepenz.crossfader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class Crossfader<T extends SlidingPaneLayout> {

    private View content;
    private View first;
    private int firstWidth;
    private View second;
    private int secondWidth;
    private T crossFadeSlidingPaneLayout;

    public Crossfader<T> withContent(View content) {
        this.content = content;
        return this;
    }

    public Crossfader<T> withFirst(View first, int width) {
        this.first = first;
        this.firstWidth = width;
        return this;
    }

    public Crossfader<T> withSecond(View second, int width) {
        this.second = second;
        this.secondWidth = width;
        return this;
    }

    /**
     * Takes the content out of its parent and puts the sliding layout at its place, with the
     * same layout parameters.
     */
    @SuppressWarnings("unchecked")
    public Crossfader<T> build() {
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = 0;
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        if (parent != null) {
            index = parent.indexOfChild(content);
            parent.removeView(content);
        }

        crossFadeSlidingPaneLayout = (T) new SlidingPaneLayout(content.getContext());
        crossFadeSlidingPaneLayout.setSliderFadeColor(0);

        FrameLayout panel = new FrameLayout(content.getContext());
        panel.addView(first, new FrameLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.addView(second, new FrameLayout.LayoutParams(secondWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        crossFadeSlidingPaneLayout.addView(panel, new SlidingPaneLayout.LayoutParams(firstWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        SlidingPaneLayout.LayoutParams params = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = secondWidth;
        crossFadeSlidingPaneLayout.addView(content, params);

        crossFadeSlidingPaneLayout.addPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(@NonNull View panelView, float slideOffset) {
                fade(slideOffset);
            }

            @Override
            public void onPanelOpened(@NonNull View panelView) {
                fade(1f);
            }

            @Override
            public void onPanelClosed(@NonNull View panelView) {
                fade(0f);
            }
        });

        if (parent != null) {
            if (contentParams != null)
                parent.addView(crossFadeSlidingPaneLayout, index, contentParams);
            else
                parent.addView(crossFadeSlidingPaneLayout, index);
        }

        fade(0f);
        return this;
    }

    // 0 shows only the second view, 1 only the first one.
    private void fade(float offset) {
        first.setAlpha(offset);
        first.setVisibility(offset > 0f ? View.VISIBLE : View.GONE);
        second.setAlpha(1f - offset);
        second.setVisibility(offset < 1f ? View.VISIBLE : View.GONE);
    }

    public boolean isCrossFaded() {
        return crossFadeSlidingPaneLayout.isOpen();
    }

    public void crossFade() {
        if (isCrossFaded())
            crossFadeSlidingPaneLayout.closePane();
        else
            crossFadeSlidingPaneLayout.openPane();
    }
}
