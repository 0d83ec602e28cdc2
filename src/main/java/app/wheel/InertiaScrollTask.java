/*
 * Timer task that plays out a fling on a wheel view: each run moves the scroll by a hundredth of
 * the current velocity, then slows it by 20. It asks the view's handler to redraw (1000), and once
 * speed is at most 20 it calls cancelFuture and requests smooth scrolling (2000).
 */
package app.wheel;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

// 惯性滑动操作类
public final class InertiaScrollTask extends TimerTask
{
    private final WheelView wheelView;

    private final float velocity; // 速度

    private float currentVelocity; // 当前速度

    public InertiaScrollTask(WheelView wheelView, float velocity) {
        this.wheelView = wheelView;
        this.velocity = velocity;
        // MAX_VALUE marks the first run, when the velocity gets clamped.
        this.currentVelocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {

        // 首次运行时初始化速度，最大限制为2000F
        if (currentVelocity == Integer.MAX_VALUE) {
            if (Math.abs(velocity) > 2000F) {
              currentVelocity = velocity > 0.0F ? 2000F: -2000F;
            }
            else {
              currentVelocity = velocity;
            }
        }

        if (Math.abs(currentVelocity) >= 0F && Math.abs(currentVelocity) <= 20F) { // 如果处理后的速度小于20F，则取消定时器
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(2000); // 平滑滚动
            return;
        }

        // Example: velocity 3000 is clamped to 2000, so the first run moves 20; speed then decays
        // 2000, 1980, and so on, and the fling ends after 99 moving runs.
        int delta = (int)(currentVelocity / 100F); // 计算本次移动距离

        wheelView.setTotalScrollY(wheelView.getTotalScrollY() - delta);

        // 如果滚动是非循环模式
        // 当滚动到最开始或者最后的item时需要回滚
        if (!wheelView.isLoop()) {
            float itemHeight = wheelView.getItemHeight();
            float top = -wheelView.getInitPosition() * itemHeight;
            float bottom = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;

            // Within a quarter item of an end, that end becomes the position before this step, so
            // the check below pulls the wheel back to it.
            if (wheelView.getTotalScrollY() - itemHeight * 0.25 < top) {
                top = wheelView.getTotalScrollY() + delta;
            }
            else if (wheelView.getTotalScrollY() + itemHeight * 0.25 > bottom) {
                bottom = wheelView.getTotalScrollY() + delta;
            }

            if (wheelView.getTotalScrollY() <= top) {
                // Setting 40 or -40 leaves 20 after this run's decay, so the next run stops the
                // fling and snaps.
                currentVelocity = 40;
                wheelView.setTotalScrollY((int)top);
            }
            else if (wheelView.getTotalScrollY() >= bottom) {
                wheelView.setTotalScrollY((int)bottom);
                currentVelocity = -40;
            }
        }

        if (currentVelocity < 0.0F) { // 速度逐步向0衰减
            currentVelocity += 20.0F;
        }
        else {
            currentVelocity -= 20.0F;
        }

        wheelView.getHandler().sendEmptyMessage(1000); // 通知更新View
    }
}
