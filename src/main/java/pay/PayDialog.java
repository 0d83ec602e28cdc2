/*
 * Presents a purchase card for the last membership package in a shared goods list and drives
 * payment from login through order confirmation. A tap or long press goes through requestPay,
 * which waits for app config and login before calling startPurchase. startPurchase either pays at
 * once or first loads the goods list on a worker thread. After the pay SDK reports success, the
 * order is written to SharedPreferences and checked with the server on another thread. Every
 * worker thread and callback reports back through DialogHandler, whose dispatchMessage calls the
 * matching step on the handler's thread. Dismissal plays an exit animation before the window is
 * removed.
 */
package pay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.HelpItemsActivity;
import com.solvavio.audiocut.MainActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.PayGoodsBean;
import com.solvavio.bean.PayOrderBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.solvavio.util.VoiceUtil;
import com.yx.activitys.YXBasePayActivity;

import app.callback.StatusCallback;
import app.callback.TaskCallback;
import app.media.NetworkUtil;
import app.pay.WxPayConfig;
import payment.sdk.PaySdk;
import dialog.MessageDialog;
import paytype.PayType;
import paycallback.PayCallback2;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also sizes the card to the banner image's aspect ratio within the visible screen height, and
 * pulses the pay button while shown.
 */
public class PayDialog extends Dialog implements View.OnClickListener {
    /**
     * The ratios apply to the visible height (content height), to the parent's inner width
     * (content width) and to the card height (footer top and bottom).
     */
    private static final float CONTENT_HEIGHT_RATIO = 0.84f;
    private static final float CONTENT_WIDTH_RATIO = 0.96f;
    private static final float FOOTER_TOP_RATIO = 0.76f;
    private static final float FOOTER_BOTTOM_RATIO = 0.97f;
    private static final float CONTENT_EXIT_SCALE = 0.96f;
    private static final long CONTENT_ENTER_DURATION = 220L;
    private static final long CONTENT_EXIT_DURATION = 160L;
    private static final long PAY_BUTTON_PULSE_DURATION = 1300L;
    private static final float PAY_BUTTON_PULSE_SCALE = 1.06f;

    /**
     * Message codes that worker threads and SDK callbacks post to the handler; dispatchMessage
     * maps each one to a UI-thread method.
     */
    private static final int FLAG_INIT_COMPLETE = 1;
    private static final int FLAG_INIT_FAILED = 2;
    private static final int FLAG_LOAD_GOODS_SUCCESS = 3;
    private static final int FLAG_LOAD_GOODS_FAILED = 4;
    private static final int FLAG_LOGIN_SUCCESS = 5;
    private static final int FLAG_LOGIN_FAILED = 6;
    private static final int FLAG_LOGIN_ERROR = 7;
    private static final int FLAG_LOGIN_CANCEL = 8;
    private static final int FLAG_CHECK_ORDER_SUCCESS = 9;
    private static final int FLAG_CHECK_ORDER_FAILED = 10;
    private static final int FLAG_CHECK_ORDER_NO_INFO = 11;

    private final YXBasePayActivity activity;
    private final MyApplication app;
    private UserInfoBean userInfo;
    private PayGoodsBean selectedGoods;
    private PayOrderBean order;
    /**
     * Created during construction, so it is tied to the looper of the thread that constructs the
     * dialog.
     */
    private final DialogHandler handler = new DialogHandler(this);

    private MessageDialog loadingDialog;
    /**
     * True when a goods list that is still loading should go straight into payment once it
     * arrives; set by startPurchase.
     */
    private boolean pendingPurchase;
    /**
     * Set by requestPay from whether the press was long; it is forwarded to the pay SDK as its
     * longPress argument and kept across the config and login detours.
     */
    private boolean forceRefresh;

    /**
     * Filled from the pay SDK success callback and copied into the saved order.
     */
    private String payType = "";
    private String orderId = "";

    private AnimatorSet pulseAnimator;
    /**
     * Set once the exit animation starts so repeated dismiss calls are ignored while it runs.
     */
    private boolean dismissing;

    private View contentView;
    private FrameLayout container;
    private ImageView bannerImage;
    private View footerView;
    private TextView payButton;
    private TextView goodsText;

    /**
     * Called by the config fetch started in requestPay; completion marks config as loaded so the
     * next requestPay call skips the fetch.
     */
    private final StatusCallback initCallback = new StatusCallback() {
        @Override
        public void onFailure(String errorInfo) {
            Message msg = handler.obtainMessage(FLAG_INIT_FAILED);
            msg.obj = errorInfo;
            handler.sendMessage(msg);
        }

        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            handler.sendEmptyMessage(FLAG_INIT_COMPLETE);
        }
    };

    private final TaskCallback loginCallback = new TaskCallback() {
        @Override
        public void onFailure(String errorInfo) {
            Message msg = handler.obtainMessage(FLAG_LOGIN_FAILED);
            msg.obj = errorInfo;
            handler.sendMessage(msg);
        }

        // The SDK's start event is treated as a login success and leads to startPurchase(true).
        @Override
        public void onStart() {
            handler.sendEmptyMessage(FLAG_LOGIN_SUCCESS);

        }

        // The progress event is routed to the account-problem error dialog.
        @Override
        public void onProgress() {
            handler.sendEmptyMessage(FLAG_LOGIN_ERROR);
        }

        // Shows a non-cancelable loading dialog directly instead of posting a message.
        @Override
        public void onFinish() {
            showLoading("登录中。。", false);

        }

        @Override
        public void onCancel() {
            handler.sendEmptyMessage(FLAG_LOGIN_CANCEL);
        }
    };

    private final PayCallback2 paymentCallback = new PayCallback2() {
        // Records the pay type and trade number, saves the order before the server check so it
        // survives if the check does not finish, then starts queryOrderStatus.
        @Override
        public void onSuccess(WxPayConfig config, PayType PAY, String outTradeNo, String extra) {
            payType = PAY.name();
            orderId = outTradeNo;
            saveOrder();
            MyApplication.vipStatusChanged = true;
            showLoading("正在同步订单信息，请不要关闭界面...", false);
            queryOrderStatus();
        }

        @Override
        public void onFailure(int code, String reason) {
            ToastUtils.show("支付失败或取消，如有问题请联系客服");
        }
    };

    /**
     * Creates the pay dialog on top of the given pay activity.
     */
    public PayDialog(@NonNull YXBasePayActivity activity) {
        super(activity);
        this.activity = activity;
        this.app = MyApplication.getInstance();
    }

    /**
     * Keeps at most two decimals and drops trailing zeros; for example 30.0 gives "30", 29.9f
     * gives "29.9" and 19.999 gives "20".
     */
    private String formatPrice(float price) {
        DecimalFormat format = new DecimalFormat("0.##");
        return format.format(price);
    }

    /**
     * A long press takes the same path as a tap but with forceRefresh set to true.
     */
    private final class PayButtonLongClickListener implements View.OnLongClickListener {
        private PayButtonLongClickListener() {
        }

        @Override
        public boolean onLongClick(View view) {
            requestPay(true);
            return true;
        }
    }

    /**
     * Holds the dialog through a WeakReference so pending messages do not keep it alive.
     */
    @SuppressLint("HandlerLeak")
    private static class DialogHandler extends Handler {
        private final WeakReference<PayDialog> dialogReference;

        DialogHandler(PayDialog dialog) {
            this.dialogReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            PayDialog dialog = this.dialogReference.get();
            // Messages that arrive after the dialog has gone or been hidden are dropped, so late
            // network results change nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchMessage(msg);
            }
        }
    }

    /**
     * The window is configured after setContentView, and the card is sized and filled with any
     * goods that are already cached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_preview);
        setCanceledOnTouchOutside(false);
        setupWindow();
        initViews();
        updateGoodsView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPulse();
        animateIn();
        // Preloads goods for a logged-in user with preloadConfig false, so the price shows without
        // starting payment.
        if (app != null && app.isLoggedIn()) {
            startPurchase(false);
        }
    }

    /**
     * Routes every dismissal, including the close button and the success dialog, through the
     * animated exit.
     */
    @Override
    public void dismiss() {
        dismissPayDialog(dismissing, contentView, isShowing());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pay_dialog_close) {
            dismiss();
            return;
        }
        if (view.getId() == R.id.pay_face_help) {
            Intent intent = new Intent(activity, HelpItemsActivity.class);
            intent.putExtra("url", "http://app-server.example/audiocut/myhtml.jsp?id=112");
            activity.startActivity(intent);
            return;
        }
        if (view == payButton) {
            requestPay(false);
        }
    }

    /**
     * Takes the activity's visible frame height, falling back to the full display height when the
     * frame is empty, uses 84% of it and subtracts the content padding and container margins; for
     * example 2000px visible with 40px padding and no margins gives 1680 - 40 = 1640.
     */
    private int maxContentHeight() {
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.height();
        if (visibleHeight <= 0) {
            visibleHeight = activity.getResources().getDisplayMetrics().heightPixels;
        }

        int reserved = 0;
        if (contentView != null) {
            reserved += contentView.getPaddingTop() + contentView.getPaddingBottom();
        }
        if (container != null && container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            reserved += margin.topMargin + margin.bottomMargin;
        }
        // Clamped to zero so large paddings cannot produce a negative limit.
        return Math.max(0, Math.round(visibleHeight * CONTENT_HEIGHT_RATIO) - reserved);
    }

    /**
     * Prefers the parent's width inside its padding and falls back to the container's own width;
     * both are scaled by 0.96, so a 1080px parent with no padding gives round(1036.8) = 1037.
     */
    private int contentWidth() {
        View parent = container == null ? null : ((View) container.getParent());
        if (parent != null && parent.getWidth() > 0) {
            return Math.round((parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) * CONTENT_WIDTH_RATIO);
        }
        return container == null ? 0 : Math.round(container.getWidth() * CONTENT_WIDTH_RATIO);
    }

    /**
     * Returns height divided by width of the banner drawable, or a fixed fallback ratio when there
     * is no drawable or it reports no intrinsic size.
     */
    private float bannerAspectRatio() {
        if (bannerImage == null || bannerImage.getDrawable() == null) {
            return 1.551541f;
        }
        int drawableWidth = bannerImage.getDrawable().getIntrinsicWidth();
        int drawableHeight = bannerImage.getDrawable().getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return 1.551541f;
        }
        return drawableHeight * 1f / drawableWidth;
    }

    /**
     * The card starts transparent and scaled down so the enter animation in onStart has a starting
     * point.
     */
    private void initViews() {
        contentView = findViewById(R.id.pay_dialog_content);
        container = findViewById(R.id.pay_face_entrance_container);
        bannerImage = findViewById(R.id.pay_face_banner);
        footerView = findViewById(R.id.pay_face_footer);
        payButton = findViewById(R.id.pay_face_pay_button);
        goodsText = findViewById(R.id.pay_face_goods);
        findViewById(R.id.pay_dialog_close).setOnClickListener(this);
        findViewById(R.id.pay_face_help).setOnClickListener(this);
        payButton.setOnClickListener(this);
        payButton.setOnLongClickListener(new PayButtonLongClickListener());
        resetCardScale();
        sizeCard();
    }

    /**
     * A transparent background lets the custom card shape show; full width with wrap-content
     * height and a 0.55 dim is applied behind it.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.dimAmount = 0.55f;
        window.setAttributes(attr);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Runs the request off the UI thread. A non-empty goodsList array replaces
     * MyApplication.payGoods, while an empty reply, an empty array or an exception leaves the
     * previous list in place.
     */
    private void loadGoodsList() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String urlStr = "http://app-server.example/audiocut/pay_goods_list.jsp";
                    // Reads userInfo, so startPurchase must set it before calling this method.
                    String content = FileUtils.httpPost(urlStr, app.buildSignedParams("openId=" + userInfo.getOpenId()), "", "", app.buildEncryptedToken(), "utf-8");
                    String decodedResult = VoiceUtil.decode(content);
                    if (!TextUtils.isEmpty(decodedResult)) {
                        JSONTokener jsonParser = new JSONTokener(decodedResult);
                        JSONObject jsonObject = new JSONObject(jsonParser);
                        JSONArray jsonArray = jsonObject.optJSONArray("goodsList");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            MyApplication.payGoods = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                PayGoodsBean goods = new PayGoodsBean();
                                // Missing fields fall back to defaults such as goodsId 0 and price
                                // 0, so a bad entry still yields a goods item.
                                goods.setType(1);
                                goods.setCategoryName(json.optString("categoryName", "VIP会员"));
                                goods.setGoodsId(json.optInt("goodsId", 0));
                                goods.setPrice((float) json.optDouble("price", 0.0));
                                goods.setDescribe(json.optString("describe", ""));
                                goods.setName(json.optString("name", ""));
                                MyApplication.payGoods.add(goods);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is judged by the shared list and not by this request alone, so an
                // earlier cached list still counts as loaded.
                List<PayGoodsBean> payGoods = MyApplication.payGoods;
                if (payGoods != null && payGoods.size() != 0) {
                    handler.sendEmptyMessage(FLAG_LOAD_GOODS_SUCCESS);
                } else {
                    handler.sendEmptyMessage(FLAG_LOAD_GOODS_FAILED);
                }
            }
        };
        thread.start();
    }

    /**
     * preloadConfig true means payment should start; false only fills the goods view. Goods
     * already cached lead straight to startPay or to nothing, and otherwise the list is fetched
     * and updateLoadGoods resumes the flow.
     */
    private void startPurchase(boolean preloadConfig) {
        pendingPurchase = preloadConfig;
        updateGoodsView();
        if (selectedGoods != null) {
            if (preloadConfig) {
                startPay(selectedGoods, forceRefresh);
            }
            return;
        }
        // Without user info the purchase stops here with a toast and no loading dialog.
        userInfo = app.getUserInfo();
        if (userInfo == null) {
            ToastUtils.show(activity.getString(R.string.pay_login_cancel));
            return;
        }
        showLoading("加载会员套餐...", false);
        loadGoodsList();
    }

    /**
     * Needs order and userInfo from saveOrder and startPay. A 200 reply whose openId matches the
     * current user updates the VIP expiry and reports success; 300 reports no order info; anything
     * else reports failure with the server's errorMessage.
     */
    private void queryOrderStatus() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String errorMessage = "";
                super.run();
                // Stays 500 if the request throws or decodes to empty, and optInt turns a missing
                // code into 0; both end in FLAG_CHECK_ORDER_FAILED.
                int code = 500;
                try {
                    String paramsBody = "payType=" + order.getPayType() +
                            "&orderId=" + order.getOdreId() +
                            "&openId=" + order.getOpenId() +
                            "&money=" + order.getPrice() +
                            "&goodsId=" + order.getGoodsId();
                    String userToken = app.buildEncryptedToken();
                    String responseText = FileUtils.httpPost("http://app-server.example/audiocut/user_pay.jsp", app.buildSignedParams(paramsBody), null, null, userToken, "utf-8");
                    String decodedResult = VoiceUtil.decode(responseText);
                    if (!TextUtils.isEmpty(decodedResult)) {
                        JSONTokener tokener = new JSONTokener(decodedResult);
                        JSONObject json = new JSONObject(tokener);
                        code = json.optInt("code", 0);
                        switch (code) {
                            case 200:
                                String openId = json.optString("openId", "");
                                long expireVipDateL = json.optLong("expireVipDateL", 0);
                                // A 200 reply for another openId breaks out with an empty
                                // errorMessage, so showError falls back to its default text.
                                if (openId.equals(userInfo.getOpenId())) {
                                    Date expireDate = null;
                                    // An expiry of zero or less is stored as a null date.
                                    if (expireVipDateL > 0) {
                                        expireDate = new Date(expireVipDateL);
                                    }
                                    userInfo.setExpireVipDate(expireDate);
                                    app.setUserInfo(userInfo);
                                    handler.sendEmptyMessage(FLAG_CHECK_ORDER_SUCCESS);
                                    return;
                                }
                                break;
                            default:
                                errorMessage = json.optString("errorMessage", "");
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = handler.obtainMessage(code == 300 ? FLAG_CHECK_ORDER_NO_INFO : FLAG_CHECK_ORDER_FAILED);
                message.obj = errorMessage;
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Posted so the animation starts after the view is attached; cancelling first stops any exit
     * animation still running.
     */
    private void animateIn() {
        if (contentView == null) {
            return;
        }
        contentView.post(new Runnable() {
            @Override
            public void run() {
                contentView.animate().cancel();
                contentView.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(CONTENT_ENTER_DURATION)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(null)
                        .start();
            }
        });
    }

    /**
     * Both axes run between 1 and 1.06 in reverse mode for 1.3s per leg, repeating forever until
     * stopPulse cancels the set.
     */
    private void startPulse() {
        if (payButton == null) {
            return;
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(payButton, "scaleX", 1f, PAY_BUTTON_PULSE_SCALE);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(payButton, "scaleY", 1f, PAY_BUTTON_PULSE_SCALE);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        scaleX.setDuration(PAY_BUTTON_PULSE_DURATION);
        scaleY.setDuration(PAY_BUTTON_PULSE_DURATION);
        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(scaleX, scaleY);
        pulseAnimator.start();
    }

    /**
     * Each path re-enters this method or startPurchase once its step finishes: initComplete calls
     * back here after config loads, and loginSuccess calls startPurchase(true).
     */
    private void requestPay(boolean longPress) {
        forceRefresh = longPress;
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtils.show("网络异常，需要先连接好网络");
            return;
        }
        // Either flag is enough to skip the config fetch.
        if (MyApplication.configLoaded || MyApplication.payStateLoaded) {
            if (!app.isLoggedIn()) {
                app.loginByThirdParty(activity, loginCallback);
            } else {
                startPurchase(true );
            }
        } else {
            showLoading("准备中。。", false);
            app.fetchAppConfig(initCallback);
        }
    }

    /**
     * Resets the scale so a cancelled pulse does not leave the button enlarged.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (payButton != null) {
            payButton.setScaleX(1f);
            payButton.setScaleY(1f);
        }
    }

    /**
     * Selects the last entry of the shared list, which is the only package this dialog offers;
     * with no list the views show fallback strings and selectedGoods becomes null.
     */
    private void updateGoodsView() {
        if (MyApplication.payGoods != null && MyApplication.payGoods.size() > 0) {
            selectedGoods = MyApplication.payGoods.get(MyApplication.payGoods.size() - 1);
            goodsText.setText(selectedGoods.getCategoryName() + " · " + selectedGoods.getName());
            payButton.setText(activity.getString(R.string.btn_pay_price, formatPrice(selectedGoods.getPrice())));
        } else {
            selectedGoods = null;
            goodsText.setText(R.string.pay_min_goods);
            payButton.setText(R.string.btn_pay);
        }
    }

    /**
     * Places the footer so its bottom sits at 97% of the card height unless that would put its top
     * above 76%; for a 1400px card and 200px footer, max(1064, 1358 - 200) gives a top margin of
     * 1158.
     */
    private void adjustFooterMargin() {
        if (container == null || footerView == null) {
            return;
        }
        int headHeight = container.getHeight();
        int footerHeight = footerView.getHeight();
        if (headHeight <= 0 || footerHeight <= 0) {
            return;
        }

        int targetTopMargin = Math.max(
                Math.round(headHeight * FOOTER_TOP_RATIO),
                Math.round(headHeight * FOOTER_BOTTOM_RATIO) - footerHeight
        );
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) footerView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        params.topMargin = targetTopMargin;
        params.bottomMargin = 0;
        footerView.setLayoutParams(params);
    }

    /**
     * Posted so the parent and container have been measured. Width comes from contentWidth and
     * height from the banner ratio; for example a width of 1037 with ratio 1.5 gives 1556. If that
     * exceeds a 1400px limit, the height becomes 1400 and the width round(1400 / 1.5) = 933.
     */
    private void sizeCard() {
        if (container == null || footerView == null) {
            return;
        }
        container.post(new Runnable() {
            @Override
            public void run() {
                int targetWidth = contentWidth();
                if (targetWidth <= 0) {
                    return;
                }

                float aspectRatio = bannerAspectRatio();
                int maxContentHeight = maxContentHeight();
                int targetHeight = Math.round(targetWidth * aspectRatio);
                // Shrink the card to fit the visible height while keeping the banner's aspect ratio
                if (maxContentHeight > 0 && targetHeight > maxContentHeight) {
                    targetHeight = maxContentHeight;
                    targetWidth = Math.round(targetHeight / aspectRatio);
                }

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                // Layout params are only reassigned when the size changes, which avoids an extra
                // layout pass.
                if ((layoutParams.width != targetWidth) || (layoutParams.height != targetHeight)) {
                    layoutParams.width = targetWidth;
                    layoutParams.height = targetHeight;
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    container.setLayoutParams(layoutParams);
                }
                // Posted a second time so the footer is placed against the container's new height.
                footerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustFooterMargin();
                    }
                });
            }
        });
    }

    /**
     * Runs only while the dialog is showing, because DialogHandler drops everything else.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case FLAG_LOAD_GOODS_SUCCESS:
                updateLoadGoods(msg);
                break;
            case FLAG_LOAD_GOODS_FAILED:
                loadGoodsFailed();
                break;
            case FLAG_INIT_FAILED:
                initFailed(msg);
                break;
            case FLAG_INIT_COMPLETE:
                initComplete();
                break;
            case FLAG_LOGIN_SUCCESS:
                loginSuccess();
                break;
            case FLAG_LOGIN_FAILED:
                loginFailed(msg);
                break;
            case FLAG_LOGIN_ERROR:
                loginError();
                break;
            case FLAG_LOGIN_CANCEL:
                loginCancel();
                break;
            case FLAG_CHECK_ORDER_SUCCESS:
                // Set again here as well as in the payment callback, so the flag holds after the
                // server confirms the order.
                MyApplication.vipStatusChanged = true;
                checkOrderSuccess();
                break;
            case FLAG_CHECK_ORDER_FAILED:
                checkOrderFailed(msg);
                break;
            case FLAG_CHECK_ORDER_NO_INFO:
                checkOrderNoInfo(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Payment resumes only if the request that loaded the goods asked for it.
     */
    private void updateLoadGoods(Message msg) {
        dismissLoading();
        updateGoodsView();
        if (pendingPurchase && selectedGoods != null) {
            startPay(selectedGoods, forceRefresh);
        }
    }

    private void initFailed(Message msg) {
        dismissLoading();
        showError((String) msg.obj);
    }

    /**
     * configLoaded is now true, so this second requestPay skips the config fetch.
     */
    private void initComplete() {
        dismissLoading();
        requestPay(forceRefresh);
    }

    private void loginError() {
        dismissLoading();
        showError("该账户存在异常问题，请联系客服处理。");
    }

    /**
     * The server had no record of the order, so the saved order is cleared.
     */
    private void checkOrderNoInfo(Message msg) {
        dismissLoading();
        showError((String) msg.obj);
        clearSavedOrder();
    }

    /**
     * The button keeps the fallback text from updateGoodsView because the list stayed empty.
     */
    private void loadGoodsFailed() {
        dismissLoading();
        goodsText.setText(R.string.pay_no_server_defult_price);
    }

    private void loginFailed(Message msg) {
        dismissLoading();
        showError((String) msg.obj);
    }

    private void loginCancel() {
        dismissLoading();
        ToastUtils.show(this.activity.getString(R.string.pay_login_cancel));
    }

    /**
     * Login was triggered by a pay press, so payment continues with preloadConfig true.
     */
    private void loginSuccess() {
        dismissLoading();
        startPurchase(true );
    }

    private void checkOrderSuccess() {
        dismissLoading();
        clearSavedOrder();
        showSuccess();
    }

    private void checkOrderFailed(Message msg) {
        dismissLoading();
        showError((String) msg.obj);
    }

    // Picks the pay mode passed to the pay SDK from the enabled pay channels
    private void computePayType() {
        // Combinations that are not listed leave payChannelFlag at its previous value.
        if (MyApplication.wxPay == 1) {
            if (MyApplication.aliPay == 1 && MyApplication.qqPay == 1) {
                MyApplication.payChannelFlag = 0;
            } else if (MyApplication.aliPay == 1 && MyApplication.qqPay == 0) {
                MyApplication.payChannelFlag = 21;
            } else if (MyApplication.aliPay == 0 && MyApplication.qqPay == 0) {
                MyApplication.payChannelFlag = 1;
            }
        } else if (MyApplication.aliPay == 1 && MyApplication.qqPay == 1) {
            MyApplication.payChannelFlag = 23;
        } else if (MyApplication.aliPay == 0 && MyApplication.qqPay == 1) {
            MyApplication.payChannelFlag = 3;
        } else if (MyApplication.aliPay == 1 && MyApplication.qqPay == 0) {
            MyApplication.payChannelFlag = 2;
        }
    }

    /**
     * Writes an empty string instead of removing the key.
     */
    private void clearSavedOrder() {
        order = null;
        SharedPreferences preferences = app.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MyApplication.orderInfoKey, "");
        editor.apply();
    }

    /**
     * The final step of every dismissal; it calls super.dismiss so the overridden dismiss does not
     * run again.
     */
    private void finishDismiss() {
        stopPulse();
        dismissLoading();
        super.dismiss();
    }

    private void resetCardScale() {
        if (contentView == null) {
            return;
        }
        contentView.setAlpha(0f);
        contentView.setScaleX(CONTENT_EXIT_SCALE);
        contentView.setScaleY(CONTENT_EXIT_SCALE);
    }

    /**
     * An empty message falls back to a default text; the error dialog closes on confirm or on an
     * outside touch.
     */
    private void showError(String message) {
        String displayMessage = TextUtils.isEmpty(message) ? "处理失败，请稍后重试" : message;
        Dialog errorDialog = new MessageDialog(activity, MessageDialog.ERROR_TYPE)
                .setTitleText("支付异常")
                .setContentText(displayMessage)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        errorDialog.setCanceledOnTouchOutside(true);
        errorDialog.show();
    }

    /**
     * Replaces any loading dialog already showing, so only one is tracked in loadingDialog.
     */
    private void showLoading(String message, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(activity, MessageDialog.PROGRESS_TYPE).setTitleText(message);
        loadingDialog.show();
        // Cancelable is set after show, so its value applies from then on.
        loadingDialog.setCancelable(cancelable);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Confirming closes the success dialog and this dialog, then refreshes the main activity's
     * fragment when the host is MainActivity.
     */
    private void showSuccess() {
        new MessageDialog(activity, MessageDialog.SUCCESS_TYPE)
                .setTitleText("支付成功!")
                .setContentText("会员已开通成功。")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        PayDialog.this.dismiss();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).refreshMoreFragment();
                        }
                    }
                }).show();
    }

    /**
     * Reuses the current order object or creates one, fills it from selectedGoods, userInfo and
     * the SDK result, and stores it as Gson JSON under orderInfoKey.
     */
    private void saveOrder() {
        if (order == null) {
            order = new PayOrderBean();
        }
        order.setGoodsId(selectedGoods.getGoodsId());
        order.setOdreId(orderId);
        order.setPayType(payType);
        order.setPrice(selectedGoods.getPrice());
        order.setOpenId(userInfo.getOpenId());
        order.setNickname(userInfo.getNickname());
        String infoStr = new Gson().toJson(order);
        SharedPreferences preferences = app.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MyApplication.orderInfoKey, infoStr);
        editor.apply();
    }

    /**
     * Computes the channel flag first because PaySdk.startPay reads MyApplication.payChannelFlag,
     * and refreshes userInfo so saveOrder records the current user.
     */
    private void startPay(PayGoodsBean goods, boolean longPress) {
        computePayType();
        selectedGoods = goods;
        userInfo = app.getUserInfo();
        String goodName = selectedGoods.getCategoryName() + "-" + selectedGoods.getName();
        PaySdk.startPay(activity, selectedGoods.getPrice(), goodName, MyApplication.payChannelFlag, longPress, true, paymentCallback);
    }

    /**
     * Gets the dismissing flag, the content view and the showing state as arguments. Without a
     * view or a visible window it closes at once; otherwise it fades and shrinks the card for
     * 160ms and finishes in the animation's end listener.
     */
    private void dismissPayDialog(boolean alreadyDismissing, View contentView, boolean showing) {
        if (alreadyDismissing) {
            return;
        }
        if (contentView == null || !showing) {
            finishDismiss();
            return;
        }
        // Pulse and loading stop before the animation so neither outlives the closing card.
        dismissing = true;
        stopPulse();
        dismissLoading();
        contentView.animate().cancel();
        contentView.animate()
                .alpha(0f)
                .scaleX(CONTENT_EXIT_SCALE)
                .scaleY(CONTENT_EXIT_SCALE)
                .setDuration(CONTENT_EXIT_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishDismiss();
                    }
                })
                .start();
    }
}
