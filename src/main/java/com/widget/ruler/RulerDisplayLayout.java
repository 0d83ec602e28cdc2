package com.widget.ruler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll host of a {@link RulerDisplayView}, the time ruler above a waveform or a mix
 * timeline. The ruler may be declared as the child in the layout; otherwise one is added.
 */
public class RulerDisplayLayout extends HorizontalScrollView {

    private RulerDisplayView ruler;

    public RulerDisplayLayout(Context context) {
        super(context);
        init();
    }

    public RulerDisplayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerDisplayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getRuler();
    }

    private RulerDisplayView getRuler() {
        if (ruler == null) {
            if (getChildCount() > 0 && getChildAt(0) instanceof RulerDisplayView) {
                ruler = (RulerDisplayView) getChildAt(0);
            } else {
                ruler = new RulerDisplayView(getContext());
                addView(ruler, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return ruler;
    }

    /**
     * Lays out the ruler from start to end seconds with a major tick and label every step
     * seconds, inset by marginDp on both sides so that it lines up with the bar below it.
     */
    public void setupRuler(int start, int end, int step, int marginDp, int viewWidth) {
        getRuler().configure(start, end, step, marginDp, viewWidth);
    }
}
