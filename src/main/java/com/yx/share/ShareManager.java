/*
 * Routes share requests for text, links, images and emoji to WeChat, QQ or Qzone, or to the copy,
 * gallery and MORE paths that ShareHelper handles. Each entry point shows a ShareDialog limited to
 * the channels that suit its content type. The chosen channel goes to a *WithChooser method, which
 * passes the data to ShareHelper.shareAsync; in the action callback that method picks the
 * channel-specific sender. Every sender stores the request's listener and channel in shared
 * fields, which the WeChat broadcast receiver and the QQ UI listener read later to report the
 * outcome.
 */
package com.yx.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yx.infos.ShareHelper;
import com.yx.infos.ShareImage;

import app.util.AppStorage;
import app.util.ImageFiles;
import app.util.ToastUtil;

import java.io.File;

import app.pay.CommonData;

import app.common.CryptoUtil;


import app.share.ShareDialog;

import y4.ShareChannel;
import y4.ShareType;

import z4.ShareActionListener;
import z4.ShareChannelListener;
import z4.ShareListener;

public class ShareManager {
    /**
     * Shared manager created by getInstance and cleared by release; it keeps the Context passed to
     * the call that created it.
     */
    @SuppressLint("StaticFieldLeak")
    private static ShareManager instance;
    /**
     * Listens for the "wx_share_" + wxAppId action; it is registered in initSdks and unregistered
     * in release.
     */
    private final BroadcastReceiver wxShareReceiver;
    private final IUiListener qqListener;
    private Context context;
    /**
     * Listener and channel of the latest share request; every sender overwrites both before
     * sending, so both result callbacks report to whichever request set them last.
     */
    private ShareListener listener;
    private ShareChannel currentChannel;
    private IWXAPI wxApi;
    /**
     * Read in initSdks before the receiver is registered, because the receiver's action is built
     * from it.
     */
    private String wxAppId;
    private Tencent tencent;

    /**
     * Both callbacks are assigned before initSdks runs, because initSdks registers
     * wxShareReceiver; calling it earlier would pass the still-unset field.
     */
    public ShareManager(Context context) {
        new Handler();
        wxShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing errCode extra defaults to 0 and so counts as success. The code reports
                // -2 as a user cancel and passes any other code on with the errStr extra, which
                // can be null.
                int errCode = intent.getIntExtra("errCode", 0);
                if (listener != null) {
                    String action = intent.getAction();
                    if (action != null && action.equals("wx_share_" + wxAppId)) {
                        if (errCode == 0) {
                            listener.onSuccess(currentChannel);
                        } else if (errCode == -2) {
                            listener.onFailure("WX_SHARE_USER_CANCEL");
                        } else {
                            String errStr = intent.getStringExtra("errStr");
                            listener.onFailure(errStr);
                        }
                    }
                }
            }
        };
        // Used by every QQ and Qzone send and by handleActivityResult, so QQ results reach the
        // same stored listener and channel.
        qqListener = new IUiListener() {
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onFailure("QQ_SHARE_USER_CANCEL");
                }
            }

            @Override
            public void onComplete(Object response) {
                if (listener != null) {
                    listener.onSuccess(currentChannel);
                }
            }

            @Override
            public void onError(UiError e) {
                if (listener != null) {
                    listener.onFailure(e.errorMessage);
                }
            }
        };
        this.context = context;
        initSdks();
    }

    /**
     * Launches QQ's JumpActivity directly with a plain-text ACTION_SEND. FLAG_ACTIVITY_NEW_TASK is
     * set because the stored context need not be an activity. startActivity returns no result, so
     * the caller reports success itself.
     */
    private void shareViaQQIntent(ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, shareHelper.content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The text goes into both the WXTextObject and the description. The scene comes from the
     * channel through ShareChannel.getWXScene, so WEIXIN and WEIXIN_CIRCLE share this code. The
     * outcome arrives later through wxShareReceiver.
     */
    private void shareTextToWeChat(ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        WXTextObject textObj = new WXTextObject();
        textObj.text = shareHelper.content;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = shareHelper.content;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag passed to buildTransaction names the content kind: "text", "url", "img" or
        // "emoji" across the WeChat senders.
        req.transaction = CryptoUtil.buildTransaction("text");
        req.message = msg;
        req.scene = ShareChannel.getWXScene(shareHelper.shareChannel);
        wxApi.sendReq(req);
    }

    /**
     * Sends the title, summary and target link through the QQ SDK with req_type 1. The result
     * comes back through qqListener, directly or through handleActivityResult.
     */
    private void shareUrlToQQ(Activity activity, ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareHelper.title);
        params.putString("summary", shareHelper.content);
        params.putString("targetUrl", shareHelper.link);
        tencent.shareToQQ(activity, params, qqListener);
    }

    /**
     * Uses the same fields as the QQ link share, but with req_type 0 and sent through
     * shareToQzone.
     */
    private void shareUrlToQzone(Activity activity, ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Bundle params = new Bundle();
        params.putInt("req_type", 0);
        params.putString("title", shareHelper.title);
        params.putString("summary", shareHelper.content);
        params.putString("targetUrl", shareHelper.link);
        tencent.shareToQzone(activity, params, qqListener);
    }

    private void shareUrlToWeChat(ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        WXWebpageObject webPage = new WXWebpageObject();
        // The link passes through CryptoUtil.normalizeUrl before it is sent, and the thumbnail is
        // the helper's bitmap scaled to width 80.
        webPage.webpageUrl = CryptoUtil.normalizeUrl(shareHelper.link);
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareHelper.title;
        msg.description = shareHelper.content;
        msg.setThumbImage(ImageFiles.scaleBitmapToWidth(shareHelper.getBitmap(), 80));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = CryptoUtil.buildTransaction("url");
        req.message = msg;
        req.scene = ShareChannel.getWXScene(shareHelper.shareChannel);
        wxApi.sendReq(req);
    }

    /**
     * Creates the shared manager lazily on the first call. Later calls ignore their context
     * argument and return the existing instance until release clears it.
     */
    public static ShareManager getInstance(Context context) {
        if (instance == null) {
            synchronized (Object.class) {
                instance = new ShareManager(context);
            }
        }
        return instance;
    }

    /**
     * wxAppId is read first because registerWxReceiver builds its filter from it. Any exception,
     * including the one thrown when no provider authority is configured, is logged and shown as a
     * toast. Fields set before the failure keep their values, so with an empty authority wxApi
     * exists but tencent stays null. The QQ app id comes from app.pay2.CommonData and the WeChat
     * one from app.pay.CommonData.
     */
    private void initSdks() {
        try {
            wxAppId = CommonData.getInstance().appId;
            registerWxReceiver();
            wxApi = WXAPIFactory.createWXAPI(context, wxAppId);

            String authority = AppStorage.getProviderAuthority(context);
            if (TextUtils.isEmpty(authority)) {
                throw new Exception("need config <provider></provider> property in Manifest.");
            }
            tencent = Tencent.createInstance(app.pay2.CommonData.getInstance().appId, context, authority);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(context, "配置有误，请查看logcat日志", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shares a local file path with req_type 5; emoji shares to QQ also go through here.
     */
    private void shareImageToQQ(Activity activity, ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", shareHelper.imagePath);
        tencent.shareToQQ(activity, params, qqListener);
    }

    /**
     * Differs from shareImageToQQ only by the extra cflag value 1, and it is still sent with
     * shareToQQ.
     */
    private void shareImageToQzone(Activity activity, ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", shareHelper.imagePath);
        params.putInt("cflag", 1);
        tencent.shareToQQ(activity, params, qqListener);
    }

    /**
     * The image goes as a file URI string from ImageFiles.getFileUriString, not as bytes. The
     * thumbnail is the bitmap scaled to width 144 and converted by CryptoUtil.toThumbBytes.
     */
    private void shareImageToWeChat(ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        WXMediaMessage msg = new WXMediaMessage();
        Bitmap sendBitmap = shareHelper.getBitmap();

        WXImageObject smallImg = new WXImageObject();
        smallImg.imagePath = ImageFiles.getFileUriString(context, new File(shareHelper.imagePath));
        msg.mediaObject = smallImg;

        Bitmap thumbBitmap = ImageFiles.scaleBitmapToWidth(sendBitmap, 144);

        msg.thumbData = CryptoUtil.toThumbBytes(thumbBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = CryptoUtil.buildTransaction("img");
        req.message = msg;
        req.scene = ShareChannel.getWXScene(shareHelper.shareChannel);
        wxApi.sendReq(req);
    }

    /**
     * Offers WEIXIN, WEIXIN_CIRCLE, QQ and COPY. A NULL selection reports "Cancel Share.". With a
     * null listener, any selection is ignored, which also keeps the chooser from calling methods
     * on a null listener.
     */
    protected void shareText(Activity activity, final String text, final ShareListener listener) {
        ShareDialog shareDialog = new ShareDialog(context, ShareType.text, ShareChannel.WEIXIN, ShareChannel.WEIXIN_CIRCLE, ShareChannel.QQ, ShareChannel.COPY);
        shareDialog.display();
        shareDialog.setShareListener(new ShareChannelListener() {
            @Override
            public void onChannelSelected(ShareChannel shareChannel) {
                if (listener != null) {
                    if (shareChannel == ShareChannel.NULL) {
                        listener.onFailure("Cancel Share.");
                    } else {
                        shareTextWithChooser(activity, shareChannel, text, listener);
                    }
                }
            }
        });
    }

    /**
     * Follows the same pattern as shareText, but offers QZONE and COPY_URL instead of COPY.
     */
    protected void shareUrl(final Activity activity, final String url, final String title, final String description, final ShareImage imageResource, final ShareListener listener) {
        ShareDialog shareDialog = new ShareDialog(context, ShareType.url, ShareChannel.WEIXIN, ShareChannel.WEIXIN_CIRCLE, ShareChannel.QQ, ShareChannel.QZONE,
                ShareChannel.COPY_URL);
        shareDialog.display();
        shareDialog.setShareListener(new ShareChannelListener() {
            @Override
            public void onChannelSelected(ShareChannel shareChannel) {
                if (listener != null) {
                    if (shareChannel == ShareChannel.NULL) {
                        listener.onFailure("Cancel Share.");
                    } else {
                        shareUrlWithChooser(activity, shareChannel, title, description, url, imageResource, listener);
                    }
                }
            }
        });
    }

    /**
     * The receiver is unregistered only while instance is set, and instance is then cleared. A
     * second call therefore skips the unregister rather than repeating it, and the next
     * getInstance builds a new manager that registers again. Failures are logged and swallowed.
     */
    public void release() {
        try {
            if (instance != null) {
                context.unregisterReceiver(wxShareReceiver);
                instance = null;
            }
            if (wxApi != null) {
                wxApi.unregisterApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package name plus a fixed suffix: com.example.app gives com.example.app.YXShare_Broadcast.
     * YXShareActivity uses it both as the broadcast action and as a boolean extra key.
     */
    public String getShareAction() {
        return context.getPackageName() + ".YXShare_Broadcast";
    }

    /**
     * Must be called from the hosting activity's onActivityResult so that QQ SDK results reach
     * qqListener.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    protected void registerWxReceiver() {
        IntentFilter intentFilter = new IntentFilter("wx_share_" + wxAppId);
        context.registerReceiver(wxShareReceiver, intentFilter);
    }

    /**
     * Emoji can go only to WEIXIN, QQ or SAVE_GALLERY, with the same NULL-selection and
     * null-listener handling as shareText.
     */
    protected void shareEmoji(Activity activity, final ShareImage imageResource, final ShareListener listener) {
        ShareDialog shareDialog = new ShareDialog(context, ShareType.emoji, ShareChannel.WEIXIN, ShareChannel.QQ, ShareChannel.SAVE_GALLERY);
        shareDialog.display();
        shareDialog.setShareListener(new ShareChannelListener() {
            @Override
            public void onChannelSelected(ShareChannel shareChannel) {
                if (listener != null) {
                    if (shareChannel == ShareChannel.NULL) {
                        listener.onFailure("Cancel Share.");
                    } else {
                        shareEmojiWithChooser(activity, shareChannel, imageResource, listener);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other WeChat senders, this one fixes the scene at 0 instead of taking it from the
     * channel. The thumbnail is the bitmap scaled to width 120, and the emoji itself is sent as a
     * file URI string.
     */
    public void shareEmojiToWeChat(ShareHelper shareHelper) {
        listener = shareHelper.callback;
        currentChannel = shareHelper.shareChannel;

        Bitmap sendBitmap = shareHelper.getBitmap();
        Bitmap thumbBitmap = ImageFiles.scaleBitmapToWidth(sendBitmap, 120);
        byte[] thumbData = CryptoUtil.toThumbBytes(thumbBitmap, true);

        WXEmojiObject obj = new WXEmojiObject();
        obj.emojiPath = ImageFiles.getFileUriString(context, new File(shareHelper.imagePath));

        WXMediaMessage msg = new WXMediaMessage();
        msg.thumbData = thumbData;
        msg.mediaObject = obj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = CryptoUtil.buildTransaction("emoji");
        req.message = msg;
        req.scene = 0;
        wxApi.sendReq(req);
    }

    /**
     * Offers both WeChat channels, QQ, QZONE and SAVE_GALLERY.
     */
    protected void shareImage(Activity activity, final ShareImage imageResource, final ShareListener listener) {
        ShareDialog shareDialog = new ShareDialog(context, ShareType.image, ShareChannel.WEIXIN, ShareChannel.WEIXIN_CIRCLE, ShareChannel.QQ, ShareChannel.QZONE, ShareChannel.SAVE_GALLERY);
        shareDialog.display();
        shareDialog.setShareListener(new ShareChannelListener() {
            @Override
            public void onChannelSelected(ShareChannel shareChannel) {
                if (listener != null) {
                    if (shareChannel == ShareChannel.NULL) {
                        listener.onFailure("Cancel Share.");
                    } else {
                        shareImageWithChooser(activity, shareChannel, imageResource, listener);
                    }
                }
            }
        });
    }

    /**
     * Passes shareAsync a fixed title and description, an empty link and ShareType.emoji; the
     * action callback fires onShareStart before dispatching. listener must be non-null, because
     * onAction calls it without a check. QQ uses the image sender. Channels other than the four
     * tested do nothing beyond onShareStart.
     */
    public void shareEmojiWithChooser(final Activity activity, final ShareChannel shareChannel, ShareImage imageResource, final ShareListener listener) {
        ShareHelper.shareAsync(activity, "分享表情", "分享表情描述", "", imageResource, ShareType.emoji, shareChannel, listener, new ShareActionListener() {
            @Override
            public void onAction(ShareHelper shareHelper) {
                listener.onShareStart(shareChannel);
                if (shareChannel == ShareChannel.WEIXIN) {
                    shareEmojiToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.QQ) {
                    shareImageToQQ(activity, shareHelper);
                } else if (shareChannel == ShareChannel.SAVE_GALLERY) {
                    shareHelper.saveToGallery();
                } else if (shareChannel == ShareChannel.MORE) {
                    shareHelper.shareImage();
                }
            }
        });
    }

    /**
     * Both WeChat channels use the same sender, which picks the scene from the channel; Qzone gets
     * its own image sender.
     */
    public void shareImageWithChooser(final Activity activity, final ShareChannel shareChannel, ShareImage imageResource, final ShareListener listener) {
        ShareHelper.shareAsync(activity, "分享图片", "分享图片描述", "", imageResource, ShareType.image, shareChannel, listener, new ShareActionListener() {
            @Override
            public void onAction(ShareHelper shareHelper) {
                listener.onShareStart(shareChannel);
                if (shareChannel == ShareChannel.WEIXIN) {
                    shareImageToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.WEIXIN_CIRCLE) {
                    shareImageToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.QQ) {
                    shareImageToQQ(activity, shareHelper);
                } else if (shareChannel == ShareChannel.QZONE) {
                    shareImageToQzone(activity, shareHelper);
                } else if (shareChannel == ShareChannel.SAVE_GALLERY) {
                    shareHelper.saveToGallery();
                } else if (shareChannel == ShareChannel.MORE) {
                    shareHelper.shareImage();
                }
            }
        });
    }

    /**
     * For QQ the text is handed to QQ's activity by intent, and success is reported right after
     * launch because startActivity gives nothing back. COPY copies the text, and MORE uses
     * ShareHelper's own text share.
     */
    public void shareTextWithChooser(final Activity activity, final ShareChannel shareChannel, final String text, final ShareListener listener) {
        ShareHelper.shareAsync(activity, "", text, "", null, ShareType.text, shareChannel, listener, new ShareActionListener() {
            @Override
            public void onAction(ShareHelper shareHelper) {
                listener.onShareStart(shareChannel);
                if (shareChannel == ShareChannel.WEIXIN) {
                    shareTextToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.WEIXIN_CIRCLE) {
                    shareTextToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.QQ) {
                    shareViaQQIntent(shareHelper);
                    listener.onSuccess(shareChannel);
                } else if (shareChannel == ShareChannel.COPY) {
                    shareHelper.copyText(text);
                } else if (shareChannel == ShareChannel.MORE) {
                    shareHelper.shareText();
                }
            }
        });
    }

    /**
     * COPY_URL copies the title, description and url joined with a full-width comma. For example,
     * title "A", description "B" and url "C" give "A，B，C".
     */
    public void shareUrlWithChooser(final Activity activity, final ShareChannel shareChannel, final String title, final String description, final String url, ShareImage imageResource, final ShareListener listener) {
        ShareHelper.shareAsync(activity, title, description, url, imageResource, ShareType.url, shareChannel, listener, new ShareActionListener() {
            @Override
            public void onAction(ShareHelper shareHelper) {
                listener.onShareStart(shareChannel);
                if (shareChannel == ShareChannel.WEIXIN) {
                    shareUrlToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.WEIXIN_CIRCLE) {
                    shareUrlToWeChat(shareHelper);
                } else if (shareChannel == ShareChannel.QQ) {
                    shareUrlToQQ(activity, shareHelper);
                } else if (shareChannel == ShareChannel.QZONE) {
                    shareUrlToQzone(activity, shareHelper);
                } else if (shareChannel == ShareChannel.COPY_URL) {
                    shareHelper.copyUrl(title + "，" + description + "，" + url);
                } else if (shareChannel == ShareChannel.MORE) {
                    shareHelper.shareTextAndLink();
                }
            }
        });
    }
}
