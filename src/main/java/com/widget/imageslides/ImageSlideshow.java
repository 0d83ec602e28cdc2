/*
 * Turns pages with a timer on the main-thread Handler: scheduleNext posts nextPage after delay,
 * nextPage moves the ViewPager, and the page listener calls scheduleNext again, so every
 * selection, automatic or by swipe, restarts the wait. commit arms it after building the adapter
 * and the dots; release and detaching cancel it, and attaching re-arms it only while committed.
 * The adapter and the timer read the URL list directly.
 */
package com.widget.imageslides;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner carousel: images loaded by URL (Glide) in a ViewPager, with a row of dots, turning to the
 * next page every delay ms while there is more than one. Add the URLs, then commit().
 */
public class ImageSlideshow extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final ViewPager viewPager;
    private final LinearLayout dotLayout;
    private final List<String> imageUrls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int count = imageUrls.size();
            if (count > 1) {
                // Example with 3 images: from page 2, (2 + 1) % 3 gives 0, so the pager jumps back
                // instantly, while turns to pages 1 and 2 animate.
                int next = (viewPager.getCurrentItem() + 1) % count;
                // Back to the first page without scrolling past all the others.
                viewPager.setCurrentItem(next, next != 0);
            }
        }
    };
    /**
     * A delay of 0 or less stops the automatic turning, as scheduleNext then posts nothing.
     */
    private int delay = 5000;
    /**
     * Set by commit and cleared by release; it keeps onAttachedToWindow from restarting a released
     * slideshow.
     */
    private boolean committed;
    private OnItemClickListener onItemClickListener;

    public ImageSlideshow(Context context) {
        this(context, null);
    }

    public ImageSlideshow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageSlideshow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotParams.bottomMargin = dp(8);
        addView(dotLayout, dotParams);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                // This is what keeps the cycle going: nextPage's own page change lands here and
                // posts the next turn.
                scheduleNext();
            }
        });
    }

    /** Time each page stays, in ms. */
    public void setDelay(int delay) {
        // Used from the next scheduling on; a turn already posted keeps the old delay.
        this.delay = delay;
    }

    public void addImageUrl(String url) {
        imageUrls.add(url);
    }

    /** Shows the added images from the first one and starts turning the pages. */
    public void commit() {
        viewPager.setAdapter(new SlideAdapter());
        dotLayout.removeAllViews();
        // One image gets no dots, so updateDots then has nothing to color.
        if (imageUrls.size() > 1) {
            for (int i = 0; i < imageUrls.size(); i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                dotLayout.addView(dot, params);
            }
        }
        committed = true;
        // Colors the first dot and arms the first turn; later turns are armed from onPageSelected.
        updateDots(0);
        scheduleNext();
    }

    /** Stops the page turning; call when the screen goes away. */
    public void release() {
        committed = false;
        handler.removeCallbacks(nextPage);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void scheduleNext() {
        // Removing first leaves at most one turn pending, however often commit, attaching and page
        // changes call this.
        handler.removeCallbacks(nextPage);
        if (committed && imageUrls.size() > 1 && delay > 0) {
            handler.postDelayed(nextPage, delay);
        }
    }

    private void updateDots(int selected) {
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            // Each dot gets a new drawable on every selection, white for the selected page and
            // translucent white for the others.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? Color.WHITE : 0x88FFFFFF);
            dotLayout.getChildAt(i).setBackground(circle);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // No turn runs while detached; committed stays set, so the timer resumes on the next
        // attach.
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5, plus 0.5 truncates to 17.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class SlideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is keyed by its ImageView, which instantiateItem returns as the page
            // object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed when the page is made, but the listener is read at
                    // click time, so one set after commit still gets clicks.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(imageView).load(imageUrls.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
