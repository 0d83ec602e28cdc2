/*
 * Timer task that eases a wheel view by a given offset, moving a tenth of the remaining distance
 * each run, at least 1, and asking the handler to redraw (1000). When at most 1 remains, or a
 * non-looping end is reached, it calls cancelFuture and requests item selection (3000).
 */
package app.wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

// 自动回滚到中间的移动任务
public final class SnapScrollTask extends TimerTask
{
    private final WheelView wheelView;

    private int initialOffset; // 初始移动偏移量

    private int remaining;

    private int step;

    public SnapScrollTask(WheelView wheelView, int offset) {
        this.wheelView = wheelView;
        this.initialOffset = offset;
        // MAX_VALUE marks the first run, which loads the offset into remaining.
        this.remaining = Integer.MAX_VALUE;
        this.step = 0;
    }

    @Override
    public final void run() {
        if (remaining == Integer.MAX_VALUE) {
            remaining = initialOffset;
        }

        // Example: an offset of 50 moves 5, then 4 of 45, then 4 of 41, with steps shrinking until
        // steps of 1 finish it.
        step = (int)(remaining * 0.1F); // 移动系数0.1F

        if (step == 0) {
            step = remaining < 0 ? -1: 1;
        }

        if (Math.abs(remaining) <= 1) {
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(3000); // 处理项目选中
        }
        else {
            wheelView.setTotalScrollY(wheelView.getTotalScrollY() + step);

            // 非循环滚动
            if (!wheelView.isLoop()) {
                float itemHeight = wheelView.getItemHeight();
                float top = -wheelView.getInitPosition() * itemHeight;
                float bottom = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;
                if ((wheelView.getTotalScrollY() <= top) || (wheelView.getTotalScrollY() >= bottom)) {
                    // The step is undone, so the wheel stays at its previous position instead of
                    // passing an end.
                    wheelView.setTotalScrollY(wheelView.getTotalScrollY() - step);
                    wheelView.cancelFuture();
                    wheelView.getHandler().sendEmptyMessage(3000); // 处理项目选中
                    return;
                }
            }

            // 通知更新View
            wheelView.getHandler().sendEmptyMessage(1000);
            remaining -= step;
        }
    }
}
