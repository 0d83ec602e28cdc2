package com.yx.activitys;

import android.app.Activity;
import android.os.Bundle;

import com.yx.base.BaseActivity;

/**
 * Base of the app's screens that can sign in and pay through the yx module: PaySdk's login and
 * pay screens report back to the screen that opened them through its activity results.
 */
public class YXBasePayActivity extends BaseActivity {
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /** Shows a message with one "确定" button. */
    public void showTipDialog(String title, String message) {
        showAlert(title, message);
    }
}
