/*
 * Runs wheel view work on the handler's thread for codes sent by the scroll tasks: 1000 redraws,
 * 2000 starts a fling smooth scroll and 3000 reports the selected item, while other codes are
 * ignored.
 */
package app.wheel;

import android.os.Handler;
import android.os.Message;

import com.contrarywind.view.WheelView;

// 消息处理类
public final class WheelHandler extends Handler
{
    private final WheelView wheelView;

    public WheelHandler(WheelView wheelview) {
        this.wheelView = wheelview;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1000: // 刷新View
                wheelView.invalidate();
                break;
            case 2000: // 平滑滚动
                wheelView.smoothScroll(WheelView.ACTION.FLING);
                break;
            case 3000: // 处理项目选中
                wheelView.onItemSelected();
                break;
            default:
                break;
        }
    }
}
