/*
 * Exercises the Me tab of the main screen under Robolectric. Each test launches the app through
 * StartApp, clicks a row, and follows the Intent it starts by building the target activity by
 * hand. Before each test the local AppServer starts, and after it the server stops and its state
 * is reset, so accounts and settings do not carry across tests. The shared helpers work together:
 * openMeTab must run first so the fragment view exists, nextStarted takes each started screen in
 * turn, and alertText flattens dialogs for text checks. Work that runs off the main thread is
 * awaited by polling with PayTest.waitFor rather than fixed sleeps.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvavio.fragment.MoreFragment;
import com.yx.activitys.YXComplaintActivity;
import com.yx.activitys.YXOauthActivity;
import com.yx.activitys.YXRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import appserver.AppServer;
import paytype.PayType;

/** The Me tab's jobs (MoreFragment, MainActivity's third tab), from the app's start, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeTabTest {

    /**
     * Runs before every test, so the sign-in, password, delete and settings requests the app makes
     * are answered by a running server.
     */
    @Before
    public void startServer() {
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
        // Reset comes after stop so the account added in
        // profileBindPasswordAndDeleteAgainstTheServer, and any changed settings, are gone before
        // the next test starts.
        PayTest.resetServerState();
    }

    static void idle() {
        // Drains every task queued on the main looper, so posted UI work such as fragment views,
        // dialogs and popups exists before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start → the Me tab; returns its view. */
    static View openMeTab(MainActivity main) {
        // The tab index and the fragments list index must match, since both use 2. Without the
        // idle that follows, the fragment transaction may not have run and getView could return
        // null.
        main.tabBar.setModelIndex(2, true);
        idle();
        return main.fragments.get(2).getView();
    }

    static String text(View root, int id) {
        // The id must name a TextView or a subclass of it. A missing id fails with a
        // NullPointerException and any other view type fails with a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next screen started, by any of the app's activities. */
    static Intent nextStarted() {
        // A one-element array lets the lambda store its result, because a lambda may only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity removes the Intent it returns. The short-circuit
        // stops a found Intent from being overwritten by the next poll, and successive calls to
        // this helper yield successive screens.
        PayTest.waitFor(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signInAndLogOutChangeTheAccountRow() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        String signedOut = main.getString(R.string.no_login);
        // The row starts in the signed-out state, so the first click below must lead to sign-in
        // rather than the profile.
        assertEquals(signedOut, text(me, R.id.nicknameText));

        // Signed out, the account row opens the pay module's sign-in screen.
        me.findViewById(R.id.userInfoLayout).performClick();
        // Only the Intent is captured here. The screen is then built from that same Intent so it
        // sees the extras the tab put on it.
        Intent login = nextStarted();
        assertEquals(YXOauthActivity.class.getName(), login.getComponent().getClassName());
        YXOauthActivity screen = Robolectric.buildActivity(YXOauthActivity.class, login).setup().get();
        ((CheckBox) screen.findViewById(com.yx.R.id.wx_oauth_agree_checkBox)).setChecked(true);
        // Neither WeChat nor QQ is installed here: the screen says so and stays.
        screen.findViewById(com.yx.R.id.wx_oauth_wx_button).performClick();
        assertEquals("未安装微信", PayTest.toastText());
        screen.findViewById(com.yx.R.id.wx_oauth_qq_button).performClick();
        assertEquals("未安装QQ", PayTest.toastText());
        // Both refusals leave the screen open; a finishing screen here would mean a failed button
        // had closed sign-in.
        assertFalse(screen.isFinishing());

        // The screen's answer after a WeChat sign-in (which needs the WeChat app): the app registers
        // the sign-in with user_login.jsp and the row shows the user the server returns.
        com.yx.infos.UserInfo user = com.yx.infos.UserInfo.getYXUserInfo(
                "{\"code\":200,\"openId\":\"wx-0001\",\"nickname\":\"小红\",\"avatarUrl\":\"\"}");
        // These extras are the result a successful sign-in screen returns: the payType key carries
        // the client and the userInfo key carries the parsed user.
        Bundle extras = new Bundle();
        extras.putSerializable("payType", PayType.wx);
        extras.putSerializable("userInfo", user);
        // Passing the original login Intent lets Robolectric match the pending request, so the
        // result reaches the main activity's onActivityResult.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(extras));
        // Registration with the server is asynchronous. The test first waits for the signed-in
        // flag and then for the row text, because the row redraws only after the answer arrives.
        PayTest.waitFor(() -> MyApplication.getInstance().isLoggedIn());
        PayTest.waitFor(() -> text(me, R.id.nicknameText).equals("小红"));
        // The client recorded on the user is "wx", following the PayType.wx value placed in the
        // extras.
        assertEquals("wx", MyApplication.getInstance().getUserInfo().getOauthClient());
        assertEquals("普通注册用户", text(me, R.id.membershipText));

        // Signed in, the row opens the profile; logging out there signs out and the row says so.
        me.findViewById(R.id.userInfoLayout).performClick();
        Intent profile = nextStarted();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        assertEquals("小红", text(info.getWindow().getDecorView(), R.id.nickname_text));
        assertEquals("微信", text(info.getWindow().getDecorView(), R.id.login_type_text));
        info.findViewById(R.id.logout_card).performClick();
        // Logging out must close the profile screen as well as clear the signed-in flag checked on
        // the next line.
        assertTrue(info.isFinishing());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        // Back on the Me tab, its onResume redraws the row.
        ((MoreFragment) main.fragments.get(2)).refreshUserState();
        assertEquals(signedOut, text(me, R.id.nicknameText));
    }

    /** The sign-in screen that the account row opens for a signed-out user. */
    static YXOauthActivity openSignIn(MainActivity main, View me) {
        me.findViewById(R.id.userInfoLayout).performClick();
        Intent login = nextStarted();
        assertEquals(YXOauthActivity.class.getName(), login.getComponent().getClassName());
        // The screen is built from the captured Intent, so the extras chosen by the Me tab reach
        // it.
        YXOauthActivity screen = Robolectric.buildActivity(YXOauthActivity.class, login).setup().get();
        ((CheckBox) screen.findViewById(com.yx.R.id.wx_oauth_agree_checkBox)).setChecked(true);
        // The agreement box is ticked before returning, as every caller then presses a sign-in or
        // register button.
        return screen;
    }

    static String alertText(Dialog dialog) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Each visible text in the dialog's view tree is collected. Joining them with "|" lets one
        // contains check search the title, message and buttons together.
        StartApp.visibleTexts(dialog.getWindow().getDecorView(), texts);
        return String.join("|", texts);
    }

    @Test
    public void accountSignInAndRegisterEndInTheCodesOfflineAnswers() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        YXOauthActivity screen = openSignIn(main, openMeTab(main));
        // The account sign-in address is a hidden string: the request goes nowhere and the screen
        // gives its network-error answer, which doesn't count toward the lock-out.
        ((EditText) screen.findViewById(com.yx.R.id.wx_oauth_username)).setText("13800000000");
        ((EditText) screen.findViewById(com.yx.R.id.wx_oauth_pwd)).setText("wrong1");
        screen.findViewById(com.yx.R.id.wx_oauth_yx_button).performClick();
        // A ProgressDialog is itself an AlertDialog and is the latest dialog while a request runs.
        // The wait therefore skips it and stops only at the answer dialog.
        PayTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("登录失败", shadowOf(failed).getTitle().toString());
        assertEquals("网络连接错误，请检查网络。", shadowOf(failed).getMessage().toString());
        // With a default of 1, the check passes both when the key was never written and when it
        // still holds 1. It fails only if the network error had changed the stored count.
        assertEquals(1, app.util.CacheStore.getDefault(screen).getInt("yx_err_index", 1));

        // Register from the sign-in screen: its address is hidden too, so it answers its failure
        // and hands no user name back.
        screen.findViewById(com.yx.R.id.wx_oauth_register_button).performClick();
        Intent register = nextStarted();
        assertEquals(YXRegisterActivity.class.getName(), register.getComponent().getClassName());
        YXRegisterActivity form = Robolectric.buildActivity(YXRegisterActivity.class, register).setup().get();
        ((EditText) form.findViewById(com.yx.R.id.yx_register_username)).setText("13800000001");
        ((EditText) form.findViewById(com.yx.R.id.yx_register_pwd)).setText("secret1");
        ((EditText) form.findViewById(com.yx.R.id.yx_register_confirm_pwd)).setText("secret1");
        ((EditText) form.findViewById(com.yx.R.id.yx_register_email)).setText("12345678");
        form.findViewById(com.yx.R.id.yx_register_button).performClick();
        PayTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("注册失败", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(form.isFinishing());
        // The sign-in field still holds the number typed earlier. A failed registration put no new
        // user name into it.
        assertEquals("13800000000", ((EditText) screen.findViewById(com.yx.R.id.wx_oauth_username)).getText().toString());
    }

    @Test
    public void profileBindPasswordAndDeleteAgainstTheServer() {
        // A QQ user on the server and signed in on the device, as user_login.jsp returns it.
        AppServer.get().addAccount("qq-0002", "小明", "secret1", 0);
        // The user is stored before the launch so the Me tab reads a signed-in QQ user from its
        // first draw.
        MyApplication.getInstance().setUserInfo(new com.google.gson.Gson().fromJson("{\"userId\":1,\"nickname\":\"小明\","
                + "\"oauthClient\":\"qq\",\"openId\":\"qq-0002\",\"login\":true}", com.solvavio.bean.UserInfoBean.class));
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        PayTest.waitFor(() -> text(me, R.id.nicknameText).equals("小明"));
        me.findViewById(R.id.userInfoLayout).performClick();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, nextStarted()).setup().get();
        // The expected text is 58766, written as the constant 58765 plus the userId 1 from the
        // bean above.
        assertEquals(String.valueOf(58765 + 1), ((TextView) info.findViewById(R.id.user_id_text)).getText().toString());
        assertEquals("QQ", ((TextView) info.findViewById(R.id.login_type_text)).getText().toString());

        // Bind: the register screen for this openId, titled as a binding.
        info.findViewById(R.id.bind_layout).performClick();
        // The bind row opens a confirmation dialog. Idling lets it show before its positive button
        // is looked up.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_postive).performClick();
        Intent bind = nextStarted();
        assertEquals(YXRegisterActivity.class.getName(), bind.getComponent().getClassName());
        // The register screen gets the signed-in user's openId, which is what makes it a binding
        // rather than a plain registration.
        assertEquals("qq-0002", bind.getStringExtra("openId"));
        YXRegisterActivity form = Robolectric.buildActivity(YXRegisterActivity.class, bind).setup().get();
        assertEquals("绑定账号", ((TextView) form.findViewById(com.yx.R.id.yx_register_title)).getText().toString());
        // The form is finished so it does not stay on the stack while the remaining profile rows
        // are tested.
        form.finish();

        // The error log: six quick taps on its row offer to send errorlog.dat through the chooser.
        app.media.CrashHandler.getInstance().saveLogText("java.lang.IllegalStateException: test");
        // The six taps run back to back with no looper idle between them, which keeps them inside
        // the quick-tap window the row counts.
        for (int i = 0; i < 6; i++) {
            info.findViewById(R.id.error_log_layout).performClick();
        }
        idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent chooser = nextStarted();
        // The chooser Intent wraps the real send Intent in EXTRA_INTENT. The file Uri sits on that
        // inner Intent, not on the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log goes out as a FileProvider content Uri under the app's own authority rather than
        // as a raw file path.
        assertEquals("com.solvavio.audiocut.fileprovider", log.getAuthority());
        assertTrue(log.getPath().endsWith("/errorlog.dat"));

        // Change password (modify_password.jsp): a wrong old password is refused, the right one works.
        info.findViewById(R.id.password_layout).performClick();
        UserPasswordModifyActivity pwd = Robolectric.buildActivity(UserPasswordModifyActivity.class, nextStarted()).setup().get();
        ((EditText) pwd.findViewById(R.id.old_password_input)).setText("nope11");
        ((EditText) pwd.findViewById(R.id.new_password_input)).setText("secret2");
        ((EditText) pwd.findViewById(R.id.confirm_password_input)).setText("secret2");
        pwd.findViewById(R.id.submit_layout).performClick();
        PayTest.waitFor(() -> alertText(ShadowDialog.getLatestDialog()).contains("原密码错误"));
        // Dismissing the refusal means the next dialog checked is the answer to the second submit,
        // not this stale one.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) pwd.findViewById(R.id.old_password_input)).setText("secret1");
        pwd.findViewById(R.id.submit_layout).performClick();
        PayTest.waitFor(() -> alertText(ShadowDialog.getLatestDialog()).contains("修改成功"));
        // The success dialog also shows the new password that was submitted.
        assertTrue(alertText(ShadowDialog.getLatestDialog()).contains("新密码：secret2"));

        // Delete the account (delete_user_ready.jsp): the user is signed out and the screen closes.
        info.findViewById(R.id.delete_account_layout).performClick();
        DeleteUserInfoActivity delete = Robolectric.buildActivity(DeleteUserInfoActivity.class, nextStarted()).setup().get();
        ((CheckBox) delete.findViewById(R.id.agree_checkbox)).setChecked(true);
        delete.findViewById(R.id.delete_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Deletion finishes the screen asynchronously after the server answers, so the wait polls
        // rather than checking once.
        PayTest.waitFor(delete::isFinishing);
        assertFalse(MyApplication.getInstance().isLoggedIn());
        // The server no longer knows the account: the sign-in check answers 401.
        MyApplication.getInstance().setUserInfo(new com.google.gson.Gson().fromJson("{\"openId\":\"qq-0002\",\"login\":true}",
                com.solvavio.bean.UserInfoBean.class));
        // A bean holding only the old openId and a signed-in flag puts the device back in a
        // signed-in state for an account the server has deleted.
        boolean[] signedOut = new boolean[1];
        MyApplication.getInstance().verifyLogin(new app.callback.DownloadCallback() {
            @Override public void onStart() { }
            // Only onFinish sets the flag. If verifyLogin reports through onFailure instead, the
            // wait never ends and the test fails.
            @Override public void onFinish() { signedOut[0] = true; }
            @Override public void onFailure(String message) { }
        });
        PayTest.waitFor(() -> signedOut[0]);
    }

    @Test
    public void privacyPagesAndWithdrawResetTheConsent() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        // After StartApp.launch(true) the consent key reads 1, with 0 as the fallback if it is
        // absent.
        assertEquals(1, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 0));
        me.findViewById(R.id.privacyLayout).performClick();
        // The privacy row opens a PopupWindow rather than a dialog, so it is fetched from the
        // application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(app.popup.R.id.item_personal_info_list).performClick();
        Intent page = nextStarted();
        assertEquals(HelpItemsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.example/audiocut/myhtml.jsp?id=122", page.getStringExtra("url"));
        HelpItemsActivity help = Robolectric.buildActivity(HelpItemsActivity.class, page).setup().get();
        // The page's web view must load exactly the URL passed in the extra.
        assertEquals("http://app.example/audiocut/myhtml.jsp?id=122", shadowOf(help.webView).getLastLoadedUrl());

        me.findViewById(R.id.privacyLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(app.popup.R.id.item_withdraw_privacy).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(alertText(confirm).contains("撤回隐私政策"));
        confirm.findViewById(R.id.btn_postive).performClick();
        // The fallback of 1 means a 0 here proves withdrawal wrote the key rather than leaving it
        // missing.
        assertEquals(0, MyApplication.getInstance().getPrefs().getInt(MyApplication.showDiscKey, 1));
        // Withdrawing consent also finishes the main activity.
        assertTrue(main.isFinishing());
        // The next start asks for the consent again.
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(alertText(consent).contains("用户协议和隐私政策"));
        // Its 《隐私政策》 link opens the policy page.
        TextView message = consent.findViewById(R.id.tv_content);
        android.text.Spanned spanned = (android.text.Spanned) message.getText();
        // Looking up spans at the first character of the link text finds the ClickableSpan that
        // covers it. Index 0 throws if no span is there.
        int at = spanned.toString().indexOf("《隐私政策》");
        spanned.getSpans(at, at + 1, android.text.style.ClickableSpan.class)[0].onClick(message);
        // The policy screen is started from the splash activity, so its own shadow queue holds the
        // Intent.
        Intent policy = shadowOf(splash).getNextStartedActivity();
        assertEquals(HelpPrivacyActivity.class.getName(), policy.getComponent().getClassName());
        HelpPrivacyActivity privacy = Robolectric.buildActivity(HelpPrivacyActivity.class, policy).setup().get();
        assertEquals("http://docs.example/audiocut/myhtml.jsp?id=96", shadowOf(privacy.webView).getLastLoadedUrl());
    }

    @Test
    public void complaintFromThePromoCardEndsInItsFailureAnswer() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        openMeTab(main).findViewById(R.id.promoCard).performClick();
        Intent intent = nextStarted();
        assertEquals(YXComplaintActivity.class.getName(), intent.getComponent().getClassName());
        YXComplaintActivity complaint = Robolectric.buildActivity(YXComplaintActivity.class, intent).setup().get();
        android.widget.GridView grid = complaint.findViewById(com.yx.R.id.wx_complaint_gridView);
        // Five complaint categories are offered in the grid.
        assertEquals(5, grid.getAdapter().getCount());
        // Nothing chosen: refused on the device.
        complaint.findViewById(com.yx.R.id.wx_complaint_post).performClick();
        assertEquals("请选择反馈类别", PayTest.toastText());
        // getView builds a fresh row for position 1. Clicking that row's checkbox is what marks
        // the category as chosen.
        grid.getAdapter().getView(1, null, grid).findViewById(com.yx.R.id.wx_complaint_checkBox).performClick();
        ((EditText) complaint.findViewById(com.yx.R.id.wx_complaint_description)).setText("保存时卡住");
        complaint.findViewById(com.yx.R.id.wx_complaint_post).performClick();
        // The complaint address is a hidden string: the post goes nowhere, and after its retry the
        // screen says so and keeps the input.
        PayTest.waitFor(() -> alertText(ShadowDialog.getLatestDialog()).contains("反馈失败，请重新提交。"));
        // After the failure the complaint screen stays open with the typed input still there.
        assertFalse(complaint.isFinishing());
    }

    @Test
    public void shareRowOffersEachTarget() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        // Copy-link comes first on purpose. WeChat draws no toast, so its branch expects the
        // latest toast to still be the copy-link one, and reordering the array would break that
        // check.
        int[] targets = {app.popup.R.id.btn_share_copy_link, app.popup.R.id.btn_share_system,
                app.popup.R.id.btn_share_wechat, app.popup.R.id.btn_share_qq};
        for (int target : targets) {
            // The row is clicked on every pass, so the latest popup is always a fresh one holding
            // the target button.
            me.findViewById(R.id.shareLayout).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(target).performClick();
            idle();
            if (target == app.popup.R.id.btn_share_copy_link) {
                ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text must equal the share URL exactly. The system share only needs
                // the URL at the end of its text.
                assertEquals(MyApplication.shareUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                assertEquals("链接已复制", PayTest.toastText());
            } else if (target == app.popup.R.id.btn_share_system) {
                Intent chooser = nextStarted();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(MyApplication.shareUrl));
            } else {
                // The share is prepared off the main thread behind a progress dialog.
                PayTest.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
                // QQ: its stand-in answers not installed; WeChat: the real SDK sends nothing with no
                // WeChat app and the code says nothing.
                assertEquals(target == app.popup.R.id.btn_share_qq ? "QQ未安装" : "链接已复制", PayTest.toastText());
            }
        }
    }

    @Test
    public void saveFormatChosenOnTheMeTabIsTheOneTheCutToolUses() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch(true);
        openMeTab(main).findViewById(R.id.formatLayout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.rg_format);
        // Each radio button is matched by its label. If none reads "wav" nothing is clicked and
        // the toast check below fails.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if ("wav".equals(button.getText().toString())) {
                button.performClick();
            }
        }
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        // The toast confirms the chosen format, and the cut screen opened next must read it back.
        assertEquals("音频保存格式设置为:wav", PayTest.toastText());
        File tone = PickCutSaveTest.makeTone("format.mp3", 2);
        AudioCutActivity cut = Robolectric.buildActivity(AudioCutActivity.class, PickCutSaveTest.cutIntentFor(tone)).setup().get();
        assertEquals("wav", ((TextView) cut.findViewById(R.id.tv_format_save)).getText().toString());
        // The field outputSuffix drives the saved file's extension and matches the label shown on
        // the cut screen.
        assertEquals("wav", cut.outputSuffix);
    }

    @Test
    public void settingsRows() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        // Help: the help page with the signed query.
        me.findViewById(R.id.helpLayout).performClick();
        Intent help = nextStarted();
        // Only the prefix is checked, because the signed query after pkg= varies.
        assertTrue(help.getStringExtra("url").startsWith("http://app.example/audiocut/help.jsp?pkg="));
        // Update: the version is the newest.
        me.findViewById(R.id.updateLayout).performClick();
        assertEquals("已经是最新版本了！", PayTest.toastText());
        // Rate / customer service: the server's settings name no service QQ.
        me.findViewById(R.id.rateLayout).performClick();
        assertEquals("暂未获取到客服QQ，请稍后再试", PayTest.toastText());
        // Market and permission pages.
        me.findViewById(R.id.marketLayout).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted().getDataString());
        me.findViewById(R.id.permissionLayout).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
        // Clear the cache: a file in the cache folder goes.
        File cached = new File(main.getCacheDir(), "x.tmp");
        try {
            // An empty file is created in the cache folder so clearing has something to remove.
            new java.io.FileOutputStream(cached).close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        me.findViewById(R.id.clearCacheLayout).performClick();
        idle();
        // Clearing asks first. Confirming runs the deletion, and the idle that follows lets the
        // result dialog show.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        // The file is gone and the app reports success in a new dialog.
        assertFalse(cached.exists());
        assertTrue(alertText(ShadowDialog.getLatestDialog()).contains("清除成功"));
    }
}
