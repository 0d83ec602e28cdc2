/* Stand-in for the NavigationTabBar library (devlight.io.library.ntb), which no registry serves: a tab bar
   that draws one cell per Model (icon, selected icon, title, optional badge dot, in the model's colour),
   switches the attached ViewPager when a cell is tapped, and follows the pager as it scrolls. */
package devlight.io.library.ntb;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View implements ViewPager.OnPageChangeListener {
    private final List<Model> models = new ArrayList<>();
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private int modelIndex;
    private float pointerPosition; // model index the pointer is drawn at, fractional while scrolling
    private int downIndex = -1;

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout's attributes go only to View, so none of the library's ntb_ attributes (colours,
     * titles, badge and animation settings) take effect in this stub.
     */
    public NavigationTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(12 * density);
    }

    public void setModels(List<Model> models) {
        this.models.clear();
        this.models.addAll(models);
        for (Model model : this.models) {
            model.bar = this;
        }
        modelIndex = Math.max(0, Math.min(modelIndex, this.models.size() - 1));
        pointerPosition = modelIndex;
        invalidate();
    }

    public List<Model> getModels() {
        return models;
    }

    /** Attaches the pager, shows page index in both, and from then on follows the pager's scrolling. */
    public void setViewPager(ViewPager viewPager, int index) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.addOnPageChangeListener(this);
        }
        setModelIndex(index, true);
    }

    /** Selects a model; with a pager attached the pager moves to it (at once when force, else smoothly). */
    public void setModelIndex(int index, boolean force) {
        if (models.isEmpty()) {
            modelIndex = Math.max(0, index);
        } else {
            modelIndex = Math.max(0, Math.min(index, models.size() - 1));
        }
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getCurrentItem() != modelIndex) {
            viewPager.setCurrentItem(modelIndex, !force);
        }
        if (force || viewPager == null) {
            pointerPosition = modelIndex;
        }
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pointerPosition = position + positionOffset;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        modelIndex = position;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pointerPosition = modelIndex;
            invalidate();
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (56 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private int indexAt(float x) {
        if (models.isEmpty() || getWidth() == 0) {
            return -1;
        }
        int index = (int) (x / ((float) getWidth() / models.size()));
        return Math.max(0, Math.min(index, models.size() - 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downIndex = indexAt(event.getX());
                return downIndex >= 0;
            case MotionEvent.ACTION_UP:
                int index = indexAt(event.getX());
                if (index >= 0 && index == downIndex) {
                    performClick();
                    setModelIndex(index, false);
                }
                downIndex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downIndex = -1;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = models.size();
        if (count == 0) {
            return;
        }
        float cellWidth = (float) getWidth() / count;
        float height = getHeight();
        float iconSize = Math.min(cellWidth, height) * 0.42f;
        float titleSpace = 0;
        // Titles appear as soon as any model has one; the library draws them only in titled mode,
        // which is switched on by its ntb_titled attribute or setIsTitled.
        for (Model model : models) {
            if (model.title != null) {
                titleSpace = titlePaint.getTextSize() * 1.3f;
                break;
            }
        }
        float iconTop = (height - iconSize - titleSpace) / 2f;

        // pointer: a rounded rectangle behind the selected cell, in the selected model's colour
        Model pointerModel = models.get(Math.max(0, Math.min(Math.round(pointerPosition), count - 1)));
        pointerPaint.setColor(pointerModel.color);
        pointerPaint.setAlpha(48);
        float inset = 4 * density;
        rect.set(pointerPosition * cellWidth + inset, inset, (pointerPosition + 1) * cellWidth - inset, height - inset);
        canvas.drawRoundRect(rect, 8 * density, 8 * density, pointerPaint);

        for (int i = 0; i < count; i++) {
            Model model = models.get(i);
            // how selected this cell is: 1 at the pointer, falling to 0 one cell away
            float selected = Math.max(0f, 1f - Math.abs(pointerPosition - i));
            Drawable icon = selected >= 0.5f && model.selectedIcon != null ? model.selectedIcon : model.icon;
            float left = cellWidth * i + (cellWidth - iconSize) / 2f;
            if (icon != null) {
                icon.setBounds((int) left, (int) iconTop, (int) (left + iconSize), (int) (iconTop + iconSize));
                icon.setAlpha((int) (255 * (0.6f + 0.4f * selected)));
                icon.draw(canvas);
            }
            if (model.title != null) {
                titlePaint.setColor(selected >= 0.5f ? model.color : Color.GRAY);
                canvas.drawText(model.title, cellWidth * (i + 0.5f), iconTop + iconSize + titleSpace * 0.85f, titlePaint);
            }
            if (model.badgeFraction > 0f) {
                badgePaint.setColor(model.color);
                canvas.drawCircle(left + iconSize, iconTop, 4 * density * model.badgeFraction, badgePaint);
            }
        }
    }

    public static class Model {
        private final Drawable icon;
        private final int color;
        private final Drawable selectedIcon;
        private final String title;
        private boolean badgeShowed;
        private float badgeFraction;
        private NavigationTabBar bar;

        Model(Builder builder) {
            icon = builder.icon;
            color = builder.color;
            selectedIcon = builder.selectedIcon;
            title = builder.title;
        }

        /** Shows this tab's badge: a dot at the icon's top corner (no badge title is ever set), scaled in. */
        public void showBadge() {
            if (badgeShowed) {
                return;
            }
            // Once shown, the badge stays: this stub has no hideBadge or toggleBadge, which the
            // library offers to take it away, and nothing here resets badgeShowed.
            badgeShowed = true;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    badgeFraction = (float) animation.getAnimatedValue();
                    if (bar != null) {
                        bar.invalidate();
                    }
                }
            });
            animator.start();
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private Drawable selectedIcon;
            private String title;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                this.selectedIcon = selectedIcon;
                return this;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
