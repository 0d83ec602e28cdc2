package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import androidx.fragment.app.Fragment;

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

    @Before
    public void startServer() {
        AppServer.start();
    }

    @After
    public void stopServer() {
        AppServer.stop();
        PayTest.resetServerState();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start → the Me tab; returns its view. */
    static View openMeTab(MainActivity main) {
        main.tabBar.setModelIndex(2, true);
        idle();
        return main.fragments.get(2).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next screen started, by any of the app's activities. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        PayTest.waitFor(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signInAndLogOutChangeTheAccountRow() {
        MainActivity main = (MainActivity) StartApp.launch(true);
        View me = openMeTab(main);
        String signedOut = main.getString(R.string.no_login);
        assertEquals(signedOut, text(me, R.id.nicknameText));

        // Signed out, the account row opens the pay module's sign-in screen.
        me.findViewById(R.id.userInfoLayout).performClick();
        Intent login = nextStarted();
        assertEquals(YXOauthActivity.class.getName(), login.getComponent().getClassName());
        YXOauthActivity screen = Robolectric.buildActivity(YXOauthActivity.class, login).setup().get();
        ((CheckBox) screen.findViewById(com.yx.R.id.wx_oauth_agree_checkBox)).setChecked(true);
        // Neither WeChat nor QQ is installed here: the screen says so and stays.
        screen.findViewById(com.yx.R.id.wx_oauth_wx_button).performClick();
        assertEquals("未安装微信", PayTest.toastText());
        screen.findViewById(com.yx.R.id.wx_oauth_qq_button).performClick();
        assertEquals("未安装QQ", PayTest.toastText());
        assertFalse(screen.isFinishing());

        // The screen's answer after a WeChat sign-in (which needs the WeChat app): the app registers
        // the sign-in with user_login.jsp and the row shows the user the server returns.
        com.yx.infos.UserInfo user = com.yx.infos.UserInfo.getYXUserInfo(
                "{\"code\":200,\"openId\":\"wx-0001\",\"nickname\":\"小红\",\"avatarUrl\":\"\"}");
        Bundle extras = new Bundle();
        extras.putSerializable("payType", PayType.wx);
        extras.putSerializable("userInfo", user);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(extras));
        PayTest.waitFor(() -> MyApplication.getInstance().isLoggedIn());
        PayTest.waitFor(() -> text(me, R.id.nicknameText).equals("小红"));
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
        assertTrue(info.isFinishing());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        // Back on the Me tab, its onResume redraws the row.
        ((MoreFragment) main.fragments.get(2)).refreshUserState();
        assertEquals(signedOut, text(me, R.id.nicknameText));
    }
}
