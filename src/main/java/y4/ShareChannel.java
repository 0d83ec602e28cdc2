package y4;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Where a share goes. NULL is the choice "cancel" of the share dialog.
 */
public enum ShareChannel {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, COPY, COPY_URL, SAVE_GALLERY, MORE, NULL;

    /**
     * The WeChat scene of the channel: Moments for WEIXIN_CIRCLE, a chat otherwise.
     */
    public static int getWXScene(ShareChannel channel) {
        if (channel == WEIXIN_CIRCLE) {
            return SendMessageToWX.Req.WXSceneTimeline;
        }
        return SendMessageToWX.Req.WXSceneSession;
    }
}
