/* Stand-in for the Android-PickerView wheel library (com.contrarywind), which no registry serves: a
   vertical wheel of items that scrolls by drag, fling (app.wheel.InertiaScrollTask) and tap, snaps the
   nearest item to the centre (app.wheel.SnapScrollTask), and reports the centred item. The tasks run on a
   scheduler thread and talk back through app.wheel.WheelHandler (messages 1000 redraw, 2000 snap,
   3000 item selected). Items that are picker.model.PickerViewItem show their getPickerViewText(). */
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.wheel.InertiaScrollTask;
import app.wheel.SnapScrollTask;
import app.wheel.WheelHandler;
import picker.model.PickerViewItem;

public class WheelView extends View {
    /**
     * Only FLING and DRAG exist in this stub; the library's enum also has CLICK and spells the
     * drag constant DAGGLE, so code that names those constants does not compile against this stub.
     */
    public enum ACTION {
        FLING, DRAG
    }

    /**
     * Fixed at seven in this stub with no setter, unlike the library, whose visible item count can
     * be set on each wheel.
     */
    private static final int VISIBLE_ITEMS = 7; // the centre item and three on each side

    /**
     * This stub shares one daemon thread among every wheel, whereas the library gives each
     * WheelView its own single-thread scheduler, so here a long task on one wheel delays the
     * scroll tasks of all the others.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WheelView");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler;
    private final GestureDetector gestureDetector;
    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDivider = new Paint();
    private final int touchSlop;
    private final float itemHeight; // whole pixels, so that snapping by int steps lands on an item exactly

    private volatile ScheduledFuture<?> future;
    private volatile float totalScrollY; // scroll from the item at initPosition, in pixels
    private WheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean loop = true;
    private String label;
    private boolean centerLabel = true;
    private int initPosition;

    private float previousY;
    private float downY;
    private long downTime;
    private boolean moved;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
        paintCenter.setTextSize(textSize);
        paintCenter.setTextAlign(Paint.Align.CENTER);
        paintCenter.setColor(0xFF2A2A2A);
        paintOuter.setTextSize(textSize);
        paintOuter.setTextAlign(Paint.Align.CENTER);
        paintOuter.setColor(0xFFA8A8A8);
        paintDivider.setColor(0xFFD5D5D5);
        paintDivider.setStrokeWidth(getResources().getDisplayMetrics().density);
        itemHeight = (float) Math.ceil(textSize * 2f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handler = new WheelHandler(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scrollBy(velocityY);
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public final void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        cancelFuture();
        totalScrollY = 0;
        initPosition = Math.max(0, Math.min(initPosition, getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public final WheelAdapter<?> getAdapter() {
        return adapter;
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public final void setCyclic(boolean cyclic) {
        loop = cyclic;
        invalidate();
    }

    public final void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /** With true the label follows the centre item only, with false every item. */
    public final void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        invalidate();
    }

    public final void setTextColorCenter(int color) {
        paintCenter.setColor(color);
        invalidate();
    }

    public final void setTextColorOut(int color) {
        paintOuter.setColor(color);
        invalidate();
    }

    public final void setDividerColor(int color) {
        paintDivider.setColor(color);
        invalidate();
    }

    public final void setCurrentItem(int currentItem) {
        cancelFuture();
        initPosition = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        totalScrollY = 0;
        invalidate();
    }

    /** The item at the centre, after wrapping (cyclic) or clamping. */
    public final int getCurrentItem() {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        int index = initPosition + Math.round(totalScrollY / itemHeight);
        return loop ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
    }

    // ---- members driven by app.wheel.InertiaScrollTask, SnapScrollTask and WheelHandler ----

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void cancelFuture() {
        ScheduledFuture<?> running = future;
        if (running != null && !running.isCancelled()) {
            running.cancel(true);
        }
        future = null;
    }

    public float getTotalScrollY() {
        return totalScrollY;
    }

    public void setTotalScrollY(float totalScrollY) {
        this.totalScrollY = totalScrollY;
    }

    public boolean isLoop() {
        return loop;
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public int getInitPosition() {
        return initPosition;
    }

    public final int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** Snaps the nearest item to the centre. */
    public void smoothScroll(ACTION action) {
        // The action argument is ignored in this stub, so every call snaps to the nearest item;
        // the library recomputes this offset only for fling and drag and, for a tap, keeps the
        // offset it set from the touch position.
        float offset = ((totalScrollY % itemHeight) + itemHeight) % itemHeight;
        snapBy((int) (offset > itemHeight / 2f ? itemHeight - offset : -offset));
    }

    public final void onItemSelected() {
        // This stub calls the listener at once, on whichever thread calls this method; the library
        // instead posts the listener call to run 200 ms later.
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(getCurrentItem());
        }
    }

    private void snapBy(int offset) {
        cancelFuture();
        future = EXECUTOR.scheduleWithFixedDelay(new SnapScrollTask(this, offset), 0, 10, TimeUnit.MILLISECONDS);
    }

    private void scrollBy(float velocityY) {
        cancelFuture();
        future = EXECUTOR.scheduleWithFixedDelay(new InertiaScrollTask(this, velocityY), 0, 5,
                TimeUnit.MILLISECONDS);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                previousY = event.getRawY();
                downY = event.getY();
                downTime = event.getEventTime();
                moved = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = previousY - event.getRawY();
                previousY = event.getRawY();
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                float scroll = totalScrollY + dy;
                if (!loop) {
                    float top = -initPosition * itemHeight;
                    float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
                    scroll = Math.max(top, Math.min(scroll, bottom));
                }
                totalScrollY = scroll;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!flung) {
                    boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && !moved
                            && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
                    if (tap) {
                        snapToTapped(event.getY());
                    } else {
                        smoothScroll(ACTION.DRAG);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void snapToTapped(float y) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float base = (float) Math.floor(totalScrollY / itemHeight);
        float frac = totalScrollY - base * itemHeight;
        int steps = Math.round((y - getHeight() / 2f + frac) / itemHeight);
        if (!loop) {
            int target = initPosition + (int) base + steps;
            target = Math.max(0, Math.min(target, count - 1));
            steps = target - initPosition - (int) base;
        }
        snapBy((int) (steps * itemHeight - frac));
    }

    // ---- layout and drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            widest = Math.max(widest, paintCenter.measureText(textAt(i, true)));
        }
        int width = (int) widest + getPaddingLeft() + getPaddingRight() + (int) itemHeight;
        int height = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private String textAt(int index, boolean centre) {
        Object item = adapter.getItem(index);
        String text;
        if (item == null) {
            text = "";
        } else if (item instanceof PickerViewItem) {
            text = ((PickerViewItem) item).getPickerViewText();
        } else {
            text = item.toString();
        }
        if (label != null && (centre || !centerLabel)) {
            text = text + label;
        }
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintDivider);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintDivider);
        if (count == 0) {
            return;
        }
        float scroll = totalScrollY;
        int base = (int) Math.floor(scroll / itemHeight);
        float frac = scroll - base * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = initPosition + base + k;
            if (loop) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY - frac + k * itemHeight;
            float distance = Math.abs(y - centerY) / itemHeight;
            boolean centre = distance < 0.5f;
            Paint paint = centre ? paintCenter : paintOuter;
            // Items shrink linearly in this stub, 8% for each item of distance from the centre and
            // at most 32%; for example, 1.5 items away gives a scale of 0.88. The library instead
            // projects the items onto a cylinder.
            float scale = 1f - Math.min(distance, 4f) * 0.08f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.save();
            canvas.scale(scale, scale, centerX, y);
            canvas.drawText(textAt(index, centre), centerX, y - (metrics.ascent + metrics.descent) / 2f, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelFuture();
        super.onDetachedFromWindow();
    }
}
