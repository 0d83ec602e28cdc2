/*
 * Builds the settings page, which shows account and VIP status, the size of cached files, and rows
 * for help, sharing, privacy, updates, permissions and the audio save format. One click listener
 * sends each registered row to a dialog, a popup, an external intent or another screen. Login,
 * config loading and cache sizing report back through callbacks or a worker thread that post
 * numbered messages to one Handler, and that Handler updates the views. refreshUserState runs on
 * each resume and after login steps, and it sets the badges, the texts and whether the VIP card is
 * visible. The card's repeating shine animation starts and stops with that visibility.
 */
package com.solvavio.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.HelpItemsActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.PayActivity;
import com.solvavio.audiocut.R;
import com.solvavio.audiocut.UserInfoActivity;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;
import com.yx.activitys.YXBasePayActivity;

import app.callback.StatusCallback;
import app.callback.TaskCallback;
import app.media.CacheSizeUtil;
import app.media.MediaUtils;
import app.media.NetworkUtil;
import app.media.TimeFormatter;
import app.popup.PrivacyPopup;
import app.popup.SharePopup;

import java.io.File;
import java.util.Date;

import pay.ConfirmDialog;
import pay.FormatDialog;

import payment.sdk.PaySdk;

import dialog.MessageDialog;

import y4.ShareChannel;

import z4.ShareListener;

/**
 * Created through newInstance. onCreate must run before onCreateView, because the click handlers,
 * the dialogs and the cache worker all use the context and app fields set there.
 */
public class MoreFragment extends Fragment {

    /**
     * statusText shows the formatted cache size and swaps visibility with loadingIndicator.
     * vipActionText is the VIP card's action label. icpLink opens a fixed web address in the
     * browser.
     */
    TextView statusText, vipActionText, icpLink;
    /**
     * shineView is the light strip swept across vipCard. onDestroyView sets it to null, and that
     * stops the repeating shine from rescheduling once the view is gone. honorDivider is hidden
     * together with rateLayout for some channels.
     */
    View honorDivider, shineView;
    SharePopup sharePopup;
    PrivacyPopup privacyPopup;
    /**
     * Written by the cache-size worker thread and read by the handler when message 3 arrives, so
     * it holds the size from the last finished measurement.
     */
    String cacheSizeText;
    Context context;
    RelativeLayout userInfoLayout, clearCacheLayout, helpLayout, rateLayout, shareLayout, marketLayout, privacyLayout, tutorialLayout, permissionLayout;
    RelativeLayout updateLayout, formatLayout;
    TextView versionText,nicknameText,membershipText;
    ImageView vipBadge, updateBadge;
    SimpleDraweeView avatarView;
    /**
     * Only one loading dialog is kept. showLoading dismisses the previous one before replacing it,
     * and dismissLoading closes whichever one is current.
     */
    MessageDialog loadingDialog;
    MyApplication app;
    CardView vipCard, promoCard;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Account snapshot taken from the application in refreshUserState. A null value or a user who
     * is not logged in gets the guest layout.
     */
    UserInfoBean userInfo;
    TextView vipTitleText;
    TextView vipDescText;
    /**
     * Reschedules itself every 3600 ms while shineView exists. Each sweep lasts 900 ms, so the
     * strip is idle for about 2700 ms between sweeps. Removing the callback in stopShineAnimation,
     * or clearing shineView, ends the loop.
     */
    final Runnable shineRunnable = new Runnable() {
        @Override
        public void run() {
            playShineAnimation();
            if (shineView != null) {
                shineView.postDelayed(this, 3600L);
            }
        }
    };
    /**
     * Finds the clicked view by comparing identity with the fields bound in onCreateView. A view
     * does nothing here unless it is both bound to a field and given this listener.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == clearCacheLayout) {
                showClearCacheDialog();
            } else if (view == icpLink) {
                // Opens a fixed web address in whichever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse("https://beian.miit.gov.cn");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (view == helpLayout) {
                // The signed query string from buildSignedParams goes after the trailing question
                // mark, so the help page receives it as request parameters.
                String helpUrl = "http://app.example/audiocut/help.jsp?";
                helpUrl = helpUrl + app.buildSignedParams(null);
                Intent intent = new Intent( context, HelpItemsActivity.class);
                intent.putExtra("url",helpUrl);
                startActivity(intent);

            } else if (view == rateLayout) {
                MyApplication.showCustomerService(getActivity());
            } else if (view == shareLayout) {
                showSharePopup(view);
            } else if (view == promoCard) {
                PaySdk.showAppComplaint(context);
            } else if (view == marketLayout) {
                // Opens the store page for this app's own package. The same row also has a
                // long-click handler that sends the error log instead.
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())
                );
                startActivity(intent);
            } else if (view == privacyLayout) {
                showPrivacyPopup(view);
            } else if (view == tutorialLayout) {
                String tutorialUrl = "http://app.example/audiocut/myhtml.jsp?id=97";
                Intent intent = new Intent( context, HelpItemsActivity.class);
                intent.putExtra("url",tutorialUrl);
                startActivity(intent);
            } else if (view == permissionLayout) {
                // Opens the system settings page for this package, where the user can change
                // granted permissions.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                intent.setData(uri);
                startActivity(intent);
            } else if (view == updateLayout) {
                // An update is offered only when the server-reported version number is strictly
                // greater than the installed one. An equal or lower version only gets a toast.
                if (MyApplication.latestVersion>MyApplication.currentVersion) {
                    app.checkUpdate(getActivity());
                } else {
                    ToastUtils.show("已经是最新版本了！");
                }
            } else if (view == userInfoLayout) {
                // Both account paths need the network, so this check runs before the login state
                // is examined.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    showMessageDialog("网络异常", "需要先链接好网络");
                    return;
                }
                if (app.isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    // Login needs the app config. If the config is not loaded yet, it is fetched
                    // first, and payCallback resumes the login through message 1 once it arrives.
                    if(MyApplication.configLoaded) {
                        // The hosting activity must be a YXBasePayActivity, otherwise this cast
                        // throws ClassCastException.
                        app.loginByThirdParty((YXBasePayActivity) getActivity(), loginCallback);
                    } else {
                        showLoading("准备中。。", false);
                        app.fetchAppConfig(payCallback);
                    }
                }
            } else if (view == vipCard) {
                // The purchase screen opens only with a network connection. Without one, the same
                // error dialog as the account row is shown.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    Intent intent = new Intent( context, PayActivity.class);
                    startActivity(intent);
                } else {
                    showMessageDialog("网络异常", "需要先链接好网络");
                }

            }else if (view == formatLayout) {
                showFormatDialog();
            }
        }
    };

    /**
     * All login, config and cache results pass through this handler, so view updates run on the
     * thread whose Looper the no-argument constructor captured when the fragment was created.
     * Codes 15 and 1 dismiss loading and refresh the page, and 1 then starts login. Codes 16, 17
     * and 2 show error dialogs. Code 3 shows the cache size.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 15:
                    dismissLoading();
                    refreshUserState();
                    break;
                case 17:
                    dismissLoading();
                    showMessageDialog("账户异常", "该账户存在异常问题，请联系客服处理。");
                    break;
                case 16:
                    String errorMessage = "服务器获取失败，请稍后再试。";
                    // A failure with blank text arrives without obj, so the default server-failure
                    // text is shown.
                    if (null != msg.obj) {
                        errorMessage = (String) msg.obj;
                    }
                    dismissLoading();
                    showMessageDialog("登录失败", errorMessage);
                    break;
                // The config has just loaded. The page is refreshed first, then the login that was
                // waiting on the config continues.
                case 1:
                    dismissLoading();
                    refreshUserState();
                    app.loginByThirdParty((YXBasePayActivity) getActivity(), loginCallback);
                    break;
                case 2:
                    dismissLoading();
                    showMessageDialog("登录失败", "服务器获取失败，请稍后再试。");
                    break;
                // The cache size is ready. The spinner is swapped for the text the worker thread
                // stored in cacheSizeText.
                case 3:
                    loadingIndicator.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(cacheSizeText);
                    break;
            }
        }
    };
    /**
     * Passed to fetchAppConfig. onComplete marks the config as loaded for the whole app before
     * posting message 1, so later clicks on the account row go straight to login.
     */
    StatusCallback payCallback = new StatusCallback() {
        @Override
        public void onFailure(String text) {
            messageHandler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            messageHandler.sendEmptyMessage(1);
        }
    };
    /**
     * Receives login progress. The onStart, onProgress and onFailure methods only post messages
     * and leave view work to messageHandler. onFinish opens the loading dialog directly, and
     * onCancel does nothing.
     */
    TaskCallback loginCallback = new TaskCallback() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(String message) {
            // Whitespace-only text is swapped for the handler's default message. The trim is only
            // used for this test; non-blank text is passed on untrimmed in obj.
            if (TextUtils.isEmpty(message.trim())) {
                messageHandler.sendEmptyMessage(16);
            } else {
                Message msg = new Message();
                msg.what = 16;
                msg.obj = message;
                messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void onStart() {
            messageHandler.sendEmptyMessage(15);
        }

        @Override
        public void onProgress() {
            messageHandler.sendEmptyMessage(17);
        }

        @Override
        public void onFinish() {
            showLoading("登录中。。",false);
        }
    };
    /**
     * Holds the format last read or chosen in showFormatDialog.
     */
    String audioFormat = "";

    /**
     * Opens the format picker with the saved format preselected, falling back to mp3 when none is
     * stored. Confirming saves the picked value under saveFormatKey; cancelling just closes the
     * dialog.
     */
    private void showFormatDialog() {
        SharedPreferences sharedPreferences = app.getPrefs();
        audioFormat = sharedPreferences.getString(MyApplication.saveFormatKey, "mp3");
        new FormatDialog(getActivity(),audioFormat )
                .setNegativeListener(new FormatDialog.OnFormatClickListener() {
                    @Override
                    public void onClick(FormatDialog writeFormatDialog) {
                        writeFormatDialog.dismiss();
                    }
                }).setPositiveListener(new FormatDialog.OnFormatClickListener() {
                    @Override
                    public void onClick(FormatDialog writeFormatDialog) {
                        writeFormatDialog.dismiss();
                        audioFormat=writeFormatDialog.getSelectedFormat();
                        SharedPreferences sharedPreferences = app.getPrefs();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(MyApplication.saveFormatKey, audioFormat);
                        // commit writes synchronously, so the new format is stored before the
                        // toast appears.
                        editor.commit();
                        ToastUtils.show("音频保存格式设置为:" + audioFormat);
                    }
                }).show();
    }

    private void showPrivacyPopup(View anchorView) {
        Activity activity = getActivity();
        // Returns early for a detached or finishing activity, because the popup needs a live
        // activity window to attach to.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // At most one privacy popup exists at a time. An open one is closed before it is replaced.
        if (privacyPopup != null && privacyPopup.isShowing()) {
            privacyPopup.dismiss();
        }

        privacyPopup = new PrivacyPopup(activity, new PrivacyPopup.OnPrivacyItemListener() {
            @Override
            public void onPrivacyItemClick(PrivacyPopup.PrivacyItem item) {
                openPrivacyPage(item);
            }
        });
        privacyPopup.show(anchorView);
    }

    /**
     * Asks before withdrawing consent. Confirming stores 0 under showDiscKey, and finishAffinity
     * then closes this activity and those below it in the task, so the change takes effect on the
     * next launch.
     */
    private void confirmWithdrawPrivacy() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new ConfirmDialog(
                context,
                "撤回隐私政策",
                "如您撤回隐私政策，将无法为您提供部分功能，撤回后会退出软件，重新进入才能生效。",
                "确认",
                "取消"
        ).setPositiveListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog dialog) {
                SharedPreferences sharedPreferences = app.getPrefs();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(MyApplication.showDiscKey, 0);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the value is already visible to later reads even though
                // finishAffinity follows immediately.
                editor.apply();
                dialog.dismiss();
                activity.finishAffinity();
            }
        }).setNegativeListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Starts the loop only while the card is visible. Pending callbacks are removed first, so
     * repeated calls from each resume or refresh never queue a second loop. The first sweep comes
     * 600 ms later.
     */
    private void startShineAnimation() {
        if (shineView == null || vipCard == null || vipCard.getVisibility() != View.VISIBLE) {
            return;
        }
        shineView.removeCallbacks(shineRunnable);
        shineView.postDelayed(shineRunnable, 600L);
    }

    /**
     * Cancels both the pending loop and any running sweep, and hides the strip so an interrupted
     * sweep does not stay on screen.
     */
    private void stopShineAnimation() {
        if (shineView == null) {
            return;
        }
        shineView.removeCallbacks(shineRunnable);
        shineView.animate().cancel();
        shineView.setAlpha(0f);
    }

    /**
     * Keeps the animation in step with vipCard's visibility. refreshUserState calls this only
     * after it has set that visibility.
     */
    private void updateShineAnimation() {
        if (vipCard == null || shineView == null || vipCard.getVisibility() != View.VISIBLE) {
            stopShineAnimation();
            return;
        }
        startShineAnimation();
    }

    /**
     * Puts the share URL on the clipboard. If the clipboard service is unavailable, nothing is
     * copied and no toast appears.
     */
    private void copyLink() {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            clipboard.setPrimaryClip(
                    ClipData.newPlainText("软件分享", MyApplication.shareUrl)
            );
            ToastUtils.show("链接已复制");
        }
    }

    /**
     * Maps a popup choice to an action. Three targets go to SDK share channels, the copy target
     * goes to the clipboard and the system target goes to the Android chooser. Any other target is
     * ignored.
     */
    private void shareToPlatform(final SharePopup.ShareTarget target) {
        if (target == SharePopup.ShareTarget.WECHAT) {
            shareToSdk(ShareChannel.WEIXIN);
            return;
        }
        if (target == SharePopup.ShareTarget.WECHAT_CIRCLE) {
            shareToSdk(ShareChannel.WEIXIN_CIRCLE);
            return;
        }
        if (target == SharePopup.ShareTarget.QQ) {
            shareToSdk(ShareChannel.QQ);
            return;
        }
        if (target == SharePopup.ShareTarget.COPY_LINK) {
            copyLink();
            return;
        }
        if (target == SharePopup.ShareTarget.SYSTEM) {
            shareBySystem();
        }
    }

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    /**
     * Withdrawal goes to a confirmation dialog. The two list items each open their own page, and
     * every other item opens the third page.
     */
    private void openPrivacyPage(PrivacyPopup.PrivacyItem item) {
        if (item == PrivacyPopup.PrivacyItem.WITHDRAW_PRIVACY) {
            confirmWithdrawPrivacy();
            return;
        }
        String pageUrl;
        if (item == PrivacyPopup.PrivacyItem.PERSONAL_INFO_LIST) {
            pageUrl = "http://app.example/audiocut/myhtml.jsp?id=122";
        } else if (item == PrivacyPopup.PrivacyItem.THIRD_PARTY_INFO_LIST) {
            pageUrl = "http://app.example/audiocut/myhtml.jsp?id=123";
        } else {
            pageUrl = "http://app.example/audiocut/myhtml.jsp?id=96";
        }

        Intent intent = new Intent(context, HelpItemsActivity.class);
        intent.putExtra("url", pageUrl);
        startActivity(intent);
    }

    /**
     * Sweeps the strip from fully left of the card to fully right of it. For example, a card 600
     * px wide and a strip 80 px wide give a start translation of -160 and an end of 600 + 160 =
     * 760, covered in 900 ms. Before layout both widths are 0, so the sweep is skipped and the
     * loop tries again on its next tick.
     */
    private void playShineAnimation() {
        if (shineView == null || vipCard == null || vipCard.getVisibility() != View.VISIBLE) {
            return;
        }

        int cardWidth = vipCard.getWidth();
        int lightWidth = shineView.getWidth();
        if (cardWidth <= 0 || lightWidth <= 0) {
            return;
        }

        // Cancelling first makes the sweep restart from the left if a previous one is still
        // running.
        shineView.animate().cancel();
        shineView.setAlpha(0.72f);
        shineView.setTranslationX(-lightWidth * 2f);
        shineView.animate()
                .translationX(cardWidth + lightWidth * 2f)
                .setDuration(900L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The end action can run after onDestroyView has cleared the field, hence
                        // the null check.
                        if (shineView != null) {
                            shineView.setAlpha(0f);
                        }
                    }
                })
                .start();
    }

    /**
     * Plain-text share through the system chooser, with the share URL appended on a new line.
     */
    private void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "软件分享");
        intent.putExtra(Intent.EXTRA_TITLE, "软件分享");
        String shareText = "【音频剪辑专家】分享给你，一个功能超级强大的音频剪辑工具！。\n" + MyApplication.shareUrl;
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(intent, "软件分享"));
    }

    /**
     * Passes the share to the SDK share manager with the app icon as the thumbnail. Success shows
     * a toast; failure shows the SDK's message, or a default text when that message is blank.
     */
    private void shareToSdk(ShareChannel channel) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        PaySdk.getShareManager(activity).shareUrlWithChooser(
                activity,
                channel,
                "软件分享",
                "【音频剪辑专家】分享给你，一个功能超级强大的音频剪辑工具！。",
                MyApplication.shareUrl,
                com.yx.infos.ShareImage.getImageResource(R.mipmap.icon_share),
                new ShareListener() {
                    @Override
                    public void onSuccess(ShareChannel platform) {
                        ToastUtils.show("分享成功");
                    }

                    @Override
                    public void onFailure(String message) {
                        ToastUtils.show(FileUtils.isNotBlank(message) ? message : "分享失败");
                    }

                    @Override
                    public void onShareStart(ShareChannel platform) {
                    }
                }
        );
    }

    private void showSharePopup(View anchorView) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Same single-instance rule as the privacy popup: an open share popup is closed before a
        // new one replaces it.
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        }

        sharePopup = new SharePopup(activity, new SharePopup.OnShareListener() {
            @Override
            public void onShareTarget(SharePopup.ShareTarget target) {
                shareToPlatform(target);
            }
        });
        sharePopup.show(anchorView);
    }

    /**
     * Shows the spinner, then measures the cache on a worker thread, since walking the directories
     * can be slow. The result comes back through message 3. If measuring throws, no message is
     * sent and the spinner stays visible.
     */
    public void refreshCacheSize() {
        loadingIndicator.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        new Thread() {
            public void run() {
                super.run();
                try {
                    long size = CacheSizeUtil.totalCacheSize(context);
                    cacheSizeText = MediaUtils.formatFileSize(size);
                    messageHandler.sendEmptyMessage(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Offers the stored error log file for sending, or shows a notice when no log file exists. The
     * confirm dialog can only be closed with its buttons.
     */
    public void sendErrorLog() {
        final String filePath = FileUtils.resolveFilePath(MyApplication.dataDir, "errorlog.dat");
        if (!FileUtils.fileExists(filePath)) {
            showMessageDialog("提示", "暂无错误日志");
            return;
        }

        MessageDialog sendLogDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE)
                .setTitleText("发送错误日志文件")
                .setContentText("确认要发送错误日志文件吗？")
                .setConfirmText("确认")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        File file = new File(filePath);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_SEND);
                        Uri fileUri;
                        // From API 24 a file URI passed to another app throws
                        // FileUriExposedException, so a FileProvider content URI with read
                        // permission is used instead. The authority string must match the provider
                        // declared for this package.
                        if (Build.VERSION.SDK_INT >= 24) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }

                        intent.setType("text/*");
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "错误日志 ");
                        intent.putExtra(Intent.EXTRA_TITLE, "错误日志 ");
                        intent.putExtra(Intent.EXTRA_TEXT, "错误日志");
                        startActivity(Intent.createChooser(intent, "发送错误日志"));
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        sendLogDialog.setCancelable(false);
        sendLogDialog.setCanceledOnTouchOutside(false);
        sendLogDialog.show();
    }

    /**
     * Error-style dialog with a single confirm button. Tapping outside it also closes it.
     */
    public void showMessageDialog(String message, String text) {
        MessageDialog msgDialog = new MessageDialog(context, MessageDialog.ERROR_TYPE)
                .setTitleText(message)
                .setContentText(text)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        msgDialog.setCanceledOnTouchOutside(true);
        msgDialog.show();
    }
    /**
     * Replaces any loading dialog that is already showing, so only one spinner is ever referenced
     * by loadingDialog.
     */
    public void showLoading(String message, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = new MessageDialog(context, MessageDialog.PROGRESS_TYPE)
                .setTitleText(message);
        loadingDialog.show();
        // 设置对话框是否可取消
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * Rebuilds the header and the VIP card from current state, and later steps override earlier
     * ones. First the update badge is set, then the logged-in VIP, logged-in non-VIP or guest
     * branch runs, and finally the pay switch hides the card whenever payOpen is 0 once the config
     * or the pay state has loaded.
     */
    public void refreshUserState() {
        if (MyApplication.latestVersion>MyApplication.currentVersion) {
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateBadge.setVisibility(View.GONE);
        }
        userInfo = app.getUserInfo();
        if (userInfo != null && userInfo.isLogin()) {
            if (app.isVip()) {
                vipBadge.setVisibility(View.VISIBLE);
                String date = TimeFormatter.formatDate("yyyy.MM.dd", userInfo.getExpireVipDate());
                // Remaining days are counted from the server time, not the device clock, so
                // changing the phone's date does not affect them.
                long days = TimeFormatter.daysBetween(new Date(app.getServerTime()), userInfo.getExpireVipDate());
                if(days>3650){// 超过3650天视为永久会员
                    date="永久";
                    // This branch hides the VIP card, so a member counted as permanent gets no
                    // renew button.
                    vipTitleText.setText("暂未开通VIP");
                    vipCard.setVisibility(View.GONE);
                }else{
                    vipTitleText.setText("尊贵的VIP会员");
                    vipDescText.setText("已获得软件的全部高级特权");
                    vipActionText.setText("续期");
                    vipCard.setVisibility(View.VISIBLE);
                }
                membershipText.setText("会员有效期："+date);
            } else {
                membershipText.setText("普通注册用户");
                vipBadge.setVisibility(View.GONE);
                vipCard.setVisibility(View.VISIBLE);
                vipTitleText.setText("暂未开通VIP");
                vipDescText.setText("去除限制/解锁功能/支持软件");
                vipActionText.setText("开通");
            }
            avatarView.setImageURI(userInfo.getAvatarUrl());
            nicknameText.setText(userInfo.getNickname());

        } else {
            vipBadge.setVisibility(View.GONE);
            // The guest avatar is loaded through a res URI that points at the bundled default
            // image by its resource id.
            avatarView.setImageURI(Uri.parse("res://com.solvavio.audiocut/" + R.mipmap.default_avatar));
            nicknameText.setText(getResources().getString(R.string.no_login));
            membershipText.setText(getResources().getString(R.string.no_login_info));
            vipCard.setVisibility(View.VISIBLE);
            vipTitleText.setText("暂未开通VIP");
            vipActionText.setText("开通");
            vipDescText.setText("去除限制/解锁功能/支持软件");
        }
        if(MyApplication.configLoaded||MyApplication.payStateLoaded){
            if( MyApplication.payOpen==0){
                vipCard.setVisibility(View.GONE);
            }
        }
        // Called last, so the shine follows the card's final visibility after the pay switch.
        updateShineAnimation();
    }

    /**
     * Fresco must be initialized before any SimpleDraweeView is inflated in onCreateView. The
     * check limits this to one initialization per process.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is captured once here and then used by every later dialog, intent and worker
        // thread.
        context = getContext();
        app = MyApplication.getInstance();
        if(!Fresco.hasBeenInitialized()){
            Fresco.initialize(context);
        }
    }

    /**
     * Binds the views, sends the row clicks to clickListener, fills in the version label and
     * starts the first cache measurement.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_more, viewGroup, false);
        honorDivider = view.findViewById(R.id.honorDivider);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        statusText = view.findViewById(R.id.statusText);
        icpLink = view.findViewById(R.id.icpLink);
        updateBadge = view.findViewById(R.id.updateBadge);
        vipTitleText = view.findViewById(R.id.vipTitleText);
        vipDescText = view.findViewById(R.id.vipDescText);
        vipActionText = view.findViewById(R.id.vipActionText);
        userInfoLayout = view.findViewById(R.id.userInfoLayout);
        vipBadge = view.findViewById(R.id.vipBadge);
        vipCard = view.findViewById(R.id.vipCard);
        shineView = view.findViewById(R.id.shineView);
        avatarView = view.findViewById(R.id.avatarView);
        clearCacheLayout = view.findViewById(R.id.clearCacheLayout);
        helpLayout = view.findViewById(R.id.helpLayout);
        nicknameText = view.findViewById(R.id.nicknameText);
        membershipText = view.findViewById(R.id.membershipText);
        rateLayout = view.findViewById(R.id.rateLayout);
        shareLayout = view.findViewById(R.id.shareLayout);
        promoCard = view.findViewById(R.id.promoCard);
        marketLayout = view.findViewById(R.id.marketLayout);
        privacyLayout = view.findViewById(R.id.privacyLayout);
        tutorialLayout = view.findViewById(R.id.tutorialLayout);
        permissionLayout = view.findViewById(R.id.permissionLayout);
        updateLayout = view.findViewById(R.id.updateLayout);
        formatLayout = view.findViewById(R.id.formatLayout);
        versionText = view.findViewById(R.id.versionText);
        clearCacheLayout.setOnClickListener(clickListener);
        formatLayout.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);
        rateLayout.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);
        promoCard.setOnClickListener(clickListener);
        marketLayout.setOnClickListener(clickListener);
        privacyLayout.setOnClickListener(clickListener);
        tutorialLayout.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);
        updateLayout.setOnClickListener(clickListener);
        userInfoLayout.setOnClickListener(clickListener);
        vipCard.setOnClickListener(clickListener);
        icpLink.setOnClickListener(clickListener);
        versionText.setText(MyApplication.currentVersionName);
        // Channels whose name contains this substring lose the rate row and its divider.
        if (MyApplication.channelName.contains("honor")) {
            honorDivider.setVisibility(View.GONE);
            rateLayout.setVisibility(View.GONE);
        }
        refreshCacheSize();

        // 长按应用市场入口发送错误日志
        marketLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                sendErrorLog();
                // Returning true consumes the long press, so releasing the touch does not also
                // deliver the normal click on this row.
                return true;
            }
        });
        return view;
    }

    /**
     * Stops the shine loop before clearing shineView, closes any open popups and drops their
     * references so new ones are built for the next view.
     */
    @Override
    public void onDestroyView() {
        stopShineAnimation();
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        }
        sharePopup = null;
        if (privacyPopup != null && privacyPopup.isShowing()) {
            privacyPopup.dismiss();
        }
        privacyPopup = null;
        // With shineView null, the shine runnable stops rescheduling and the other shine methods
        // return early.
        shineView = null;
        super.onDestroyView();
    }

    /**
     * Stops the loop while the page is not in the foreground. onResume restarts it through
     * refreshUserState.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopShineAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserState();
    }

    /**
     * Confirming deletes the app temp directory (only when storage permission is granted), the
     * internal and external cache directories and all WebView storage. It then turns the same
     * dialog into a success notice with no listener, so the next tap just closes it, and measures
     * the cache again.
     */
    public void showClearCacheDialog() {
        MessageDialog clearCacheDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE)
                .setTitleText("确定吗?")
                .setContentText("仅删除使用过程中产生缓存文件，不会删除保存的音频文件！")
                .setConfirmText("确定!")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        if (XXPermissions.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            FileUtils.deleteRecursively(FileUtils.resolveDirPath(MyApplication.tempDir));
                        }
                        FileUtils.deleteRecursively(context.getCacheDir().getPath());
                        // The external cache directory is null when shared storage is unavailable,
                        // so it is only deleted when present.
                        File externalCacheDir = context.getExternalCacheDir();
                        if (externalCacheDir != null) {
                            FileUtils.deleteRecursively(externalCacheDir.getPath());
                        }
                        WebStorage.getInstance().deleteAllData();


                        dialog.setTitleText("完成!")
                                .setContentText("清除成功!")
                                .setConfirmText("确定")
                                .setConfirmClickListener(null)
                                .changeAlertType(MessageDialog.SUCCESS_TYPE);
                        refreshCacheSize();
                    }
                });
        clearCacheDialog.setCanceledOnTouchOutside(true);
        clearCacheDialog.show();
    }

    /**
     * Does nothing when no loading dialog is showing, so callbacks can call it without checking.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

    }
}
