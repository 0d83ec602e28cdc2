package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvavio.bean.UserInfoBean;
import com.yx.activitys.YXOauthActivity;
import com.yx.activitys.YXPreviewPayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.util.CacheStore;
import appserver.AppServer;

/**
 * VIP purchase, order recovery, redeem codes and the sign-in lock-out, from the Me tab's VIP card
 * through PayActivity and the pay module's screens, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PayTest {
    static final String OPEN_ID = "qq-0001";
    /** pay_goods_list.jsp's first goods: 1 month for 18.6 yuan. */
    static final float FIRST_PRICE = 18.6f;

    @Before
    public void startServer() {
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
        resetServerState();
    }

    /** Forgets what the stand-in's replies put into MyApplication's shared fields. */
    static void resetServerState() {
        MyApplication.payGoods = new ArrayList<>();
        MyApplication.latestVersion = 0;
        MyApplication.serverTime = 0;
        MyApplication.configLoaded = false;
        MyApplication.payStateLoaded = false;
    }

    /** A non-VIP account on the server, signed in on the device as user_login.jsp returns it. */
    static void signIn() {
        AppServer.get().addAccount(OPEN_ID, "小明", null, 0);
        UserInfoBean user = new Gson().fromJson("{\"userId\":1,\"nickname\":\"小明\",\"oauthClient\":\"qq\","
                + "\"openId\":\"" + OPEN_ID + "\",\"login\":true}", UserInfoBean.class);
        MyApplication.getInstance().setUserInfo(user);
    }

    /** Runs the main looper until done holds (background work included), at most 30 s. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The text of the latest toast, also of the pay module's own toasts with a custom view. */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() instanceof ViewGroup) {
            return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Start → Me tab → VIP card → PayActivity, with its goods list loaded. */
    static PayActivity openPayFromMeTab() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        main.tabBar.setModelIndex(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        main.fragments.get(2).getView().findViewById(R.id.vipCard).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, next).setup().get();
        if (MyApplication.getInstance().isLoggedIn()) {
            waitFor(() -> pay.goodsList.getAdapter() != null && pay.goodsList.getAdapter().getItemCount() == 3);
            pay.goodsList.measure(0, 0);
            pay.goodsList.layout(0, 0, 1080, 2000);
        }
        return pay;
    }

    /** Taps (or long-presses) a goods row and opens the order screen PaySdk starts for it. */
    static YXPreviewPayActivity openOrder(PayActivity pay, int position, boolean longPress) {
        View row = pay.goodsList.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            row.findViewById(2131296864).performLongClick();
        } else {
            row.findViewById(2131296442).performClick();
        }
        Intent order = shadowOf(pay).getNextStartedActivity();
        assertEquals(YXPreviewPayActivity.class.getName(), order.getComponent().getClassName());
        YXPreviewPayActivity preview = Robolectric.buildActivity(YXPreviewPayActivity.class, order).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** Hands the order screen's result back to PayActivity, as the platform does when it closes. */
    static void returnResult(PayActivity pay, YXPreviewPayActivity preview) {
        assertTrue(preview.isFinishing());
        shadowOf(pay).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a code into the redeem dialog and submits it. */
    static void submitCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(com.yx.R.id.wx_convert_editText)).setText(code);
        dialog.findViewById(com.yx.R.id.wx_convert_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseThroughEachChannelEndsUnpaid() {
        signIn();
        PayActivity pay = openPayFromMeTab();
        YXPreviewPayActivity preview = openOrder(pay, 0, false);
        assertEquals("VIP会员-1个月", ((TextView) preview.findViewById(com.yx.R.id.wx_goodsName)).getText().toString());
        ListView channels = preview.findViewById(com.yx.R.id.wx_pay_listview);
        String[] refusals = {"未安装支付宝", "未安装微信", "未安装QQ"};
        for (int i = 0; i < refusals.length; i++) {
            channels.getAdapter().getView(i, null, channels).findViewById(com.yx.R.id.wx_pay_item).performClick();
            preview.findViewById(com.yx.R.id.wx_pay_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refusals[i], toastText());
        }
        preview.onBackPressed();
        returnResult(pay, preview);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        assertEquals("支付失败或取消，如有问题请联系客服", ShadowToast.getTextOfLatestToast());
        assertEquals("", MyApplication.getInstance().getPrefs().getString(MyApplication.orderInfoKey, ""));
        assertEquals(View.GONE, pay.recoverButton.getVisibility());
        assertFalse(MyApplication.getInstance().isVip());
    }

    @Test
    public void storedOrderIsRecoveredOnceTheTestMarksItPaid() {
        signIn();
        PayActivity pay = openPayFromMeTab();
        // A long press offers the redeem code; a code worth the whole price pays the order.
        YXPreviewPayActivity preview = openOrder(pay, 0, true);
        AppServer.get().addRedeemCode("ONE-GIFT-0001", FIRST_PRICE);
        preview.findViewById(com.yx.R.id.wx_pay_coupon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submitCode(ShadowDialog.getLatestDialog(), "ONE-GIFT-0001");
        waitFor(preview::isFinishing);
        returnResult(pay, preview);

        // user_pay.jsp answers unpaid: the order is kept and the recover button offered.
        waitFor(() -> pay.recoverButton.getVisibility() == View.VISIBLE);
        assertTrue(MyApplication.getInstance().getPrefs().getString(MyApplication.orderInfoKey, "").contains("ONE-GIFT-0001"));
        assertFalse(MyApplication.getInstance().isVip());

        AppServer.get().setOrderPaid("ONE-GIFT-0001");
        long before = System.currentTimeMillis();
        pay.recoverButton.performClick();
        waitFor(() -> MyApplication.getInstance().isVip());
        long expire = MyApplication.getInstance().getUserInfo().getExpireVipDate().getTime();
        assertTrue(expire >= before + 31 * 86400000L && expire <= System.currentTimeMillis() + 31 * 86400000L);
        waitFor(() -> pay.recoverButton.getVisibility() == View.GONE);
        assertEquals("", MyApplication.getInstance().getPrefs().getString(MyApplication.orderInfoKey, ""));
    }

    @Test
    public void redeemCodeRulesAndServerCheck() {
        signIn();
        PayActivity pay = openPayFromMeTab();
        YXPreviewPayActivity preview = openOrder(pay, 0, true);
        View coupon = preview.findViewById(com.yx.R.id.wx_pay_coupon);
        coupon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog codeDialog = ShadowDialog.getLatestDialog();

        // The device's own rules: empty, too short or without the ONE/ALWAYS prefix.
        submitCode(codeDialog, "");
        assertEquals("兑换码不能为空", toastText());
        submitCode(codeDialog, "ONE");
        assertEquals("兑换码不存在", toastText());
        submitCode(codeDialog, "GIFT-0001");
        assertEquals("兑换码不存在", toastText());
        // ONE-x-PRICE-x: only for orders of at least PRICE yuan.
        submitCode(codeDialog, "ONE-A-50-1");
        assertEquals("兑换码不符合要求", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(codeDialog.isShowing());

        // The server check: a code it doesn't know, then one worth 5 yuan.
        submitCode(codeDialog, "ONE-0002");
        waitFor(() -> !codeDialog.isShowing());
        assertEquals("兑换码不存在", toastText());
        AppServer.get().addRedeemCode("ONE-0003", 5f);
        coupon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        submitCode(second, "ONE-0003");
        waitFor(() -> !second.isShowing());
        assertEquals("兑换成功", toastText());
        assertTrue(((TextView) preview.findViewById(com.yx.R.id.wx_pay_total)).getText().toString().contains("13.6元"));
        assertFalse(coupon.isEnabled());
        assertFalse(preview.isFinishing());

        // A ONE code is used up on this device.
        preview.finish();
        YXPreviewPayActivity again = openOrder(pay, 0, true);
        again.findViewById(com.yx.R.id.wx_pay_coupon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppServer.get().addRedeemCode("ONE-0003", 5f);
        submitCode(ShadowDialog.getLatestDialog(), "ONE-0003");
        assertEquals("兑换码不存在", toastText());
    }

    @Test
    public void accountSignInIsRefusedAfterFiveFailures() {
        // Signed out, PayActivity opens the sign-in screen first.
        PayActivity pay = openPayFromMeTab();
        Intent login = shadowOf(pay).getNextStartedActivity();
        assertEquals(YXOauthActivity.class.getName(), login.getComponent().getClassName());
        YXOauthActivity screen = Robolectric.buildActivity(YXOauthActivity.class, login).setup().get();
        ((android.widget.CheckBox) screen.findViewById(com.yx.R.id.wx_oauth_agree_checkBox)).setChecked(true);
        ((EditText) screen.findViewById(com.yx.R.id.wx_oauth_username)).setText("13800000000");
        ((EditText) screen.findViewById(com.yx.R.id.wx_oauth_pwd)).setText("secret1");
        CacheStore store = CacheStore.getDefault(screen);

        // Four failures counted (the count starts at 1): the sign-in is still tried.
        store.putInt("yx_err_index", 5, 60);
        screen.findViewById(com.yx.R.id.wx_oauth_yx_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));

        // The fifth failure: refused on the device, nothing is sent.
        store.putInt("yx_err_index", 6, 60);
        screen.findViewById(com.yx.R.id.wx_oauth_yx_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("登录限制", shadowOf(refused).getTitle().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }

    @Test
    public void payRecordsKeptOnTheDeviceAreListed() {
        // Each payment's result is kept on the device (as the order screen does after each try) and the
        // records screen, which the order screen's help button opens for a redeem order, lists them.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.yx.infos.PayRecordInfo.uploadRecord(host, "VIP会员", -2, "取消", 18.6f, 18.6f, "T20261216001",
                false, paytype.PayType.wx, "", 0f);
        com.yx.infos.PayRecordInfo.uploadRecord(host, "VIP会员", 0, "兑换成功", 18.6f, 0f, "T20261216002",
                true, paytype.PayType.convert, "ONE-0003", 18.6f);
        payment.sdk.PaySdk.openRecordActivity(host);
        Intent open = shadowOf(host).getNextStartedActivity();
        // Left before its records load, the screen closes its loading dialog.
        org.robolectric.android.controller.ActivityController<com.yx.activitys.YXRecordActivity> left =
                Robolectric.buildActivity(com.yx.activitys.YXRecordActivity.class, open).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());
        com.yx.activitys.YXRecordActivity records =
                Robolectric.buildActivity(com.yx.activitys.YXRecordActivity.class, open).setup().get();
        waitFor(() -> records.getTitle().toString().startsWith("购买记录（"));
        assertEquals("购买记录（2）", records.getTitle().toString());
        ListView list = records.findViewById(com.yx.R.id.wx_record_listView);
        assertEquals(2, list.getAdapter().getCount());
    }
}
