/*
 * Builds the share grid's entries. createItems maps each requested channel to an icon and a
 * Chinese label. isAvailable tells whether the app behind an entry is installed, so that callers
 * can drop the entries it can't serve.
 */
package model;

import android.content.Context;

import com.yx.R;

import java.util.ArrayList;
import java.util.List;

import app.common.CryptoUtil;
import y4.ShareChannel;

/**
 * One entry of the share dialog's grid.
 */
public class ShareItem {
    public int iconRes;
    public String title;
    /**
     * Both the icon choice and isAvailable switch on this.
     */
    public ShareChannel channel;

    public ShareItem(int iconRes, String title, ShareChannel channel) {
        this.iconRes = iconRes;
        this.title = title;
        this.channel = channel;
    }

    /**
     * One item per channel, in the given order; NULL gets none.
     */
    public static List<ShareItem> createItems(ShareChannel... channels) {
        List<ShareItem> items = new ArrayList<>();
        // Order and duplicates are kept: createItems(QQ, MORE, QQ) gives three items, two of them
        // QQ. A channel the switch does not list adds nothing.
        for (ShareChannel channel : channels) {
            switch (channel) {
                case WEIXIN:
                    items.add(new ShareItem(R.drawable.wx_share_icon_weixin, "微信", channel));
                    break;
                case WEIXIN_CIRCLE:
                    items.add(new ShareItem(R.drawable.wx_share_icon_circle, "朋友圈", channel));
                    break;
                case QQ:
                    items.add(new ShareItem(R.drawable.wx_share_icon_qq, "QQ", channel));
                    break;
                case QZONE:
                    items.add(new ShareItem(R.drawable.wx_share_icon_qzone, "QQ空间", channel));
                    break;
                case COPY:
                    // COPY and COPY_URL share one icon and differ only in label.
                    items.add(new ShareItem(R.drawable.wx_share_icon_copy, "复制", channel));
                    break;
                case COPY_URL:
                    items.add(new ShareItem(R.drawable.wx_share_icon_copy, "复制链接", channel));
                    break;
                case SAVE_GALLERY:
                    items.add(new ShareItem(R.drawable.wx_share_icon_gallery, "保存", channel));
                    break;
                case MORE:
                    items.add(new ShareItem(R.drawable.wx_share_icon_more, "更多", channel));
                    break;
                default:
                    break;
            }
        }
        return items;
    }

    /**
     * WeChat channels need WeChat installed, QQ channels QQ; the others are always offered.
     */
    public static boolean isAvailable(Context context, ShareItem item) {
        switch (item.channel) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                // Checked on every call and not cached here.
                return CryptoUtil.isWeChatInstalled(context);
            case QQ:
            case QZONE:
                return CryptoUtil.isQqInstalled(context);
            default:
                return true;
        }
    }
}
