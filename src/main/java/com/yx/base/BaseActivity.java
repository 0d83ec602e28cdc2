package com.yx.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.yx.R;

import callback.ResultCallback;

/**
 * Base of the yx screens: dialog helpers, an action bar taken from a Toolbar with the id
 * wx_toolbar when the layout has one, and activity results delivered to a callback.
 */
public class BaseActivity extends AppCompatActivity {
    /** First request code handed out by startActivityForResult(Intent, ResultCallback). */
    private static final int FIRST_REQUEST_CODE = 0x7a00;
    private static final int LAST_REQUEST_CODE = 0x7aff;

    protected Activity activity;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;
    private boolean homeUpEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.wx_toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
        }
    }

    /** Builds (does not show) a dialog; a button whose text is null is left out. */
    public AlertDialog buildAlertDialog(String title, String message,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.create();
    }

    /** Shows a message with one "确定" button that just closes it. */
    public void showAlert(String title, String message) {
        if (isFinishing()) {
            return;
        }
        buildAlertDialog(title, message, "确定", null, null, null).show();
    }

    /** Shows the back arrow on the action bar; tapping it closes the screen. */
    public void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            homeUpEnabled = true;
        }
    }

    /** Shows the back arrow on the action bar and runs the listener when it is tapped. */
    public void enableHomeUpWithListener(View.OnClickListener listener) {
        enableHomeUp();
        View toolbar = findViewById(R.id.wx_toolbar);
        if (toolbar instanceof Toolbar) {
            ((Toolbar) toolbar).setNavigationOnClickListener(listener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (homeUpEnabled && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the activity and hands its result to the callback: onResult(data) for RESULT_OK,
     * onCancel() for anything else.
     */
    public void startActivityForResult(Intent intent, ResultCallback callback) {
        int requestCode = nextRequestCode;
        nextRequestCode = requestCode == LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : requestCode + 1;
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            if (resultCode == RESULT_OK && data != null) {
                callback.onResult(data);
            } else {
                callback.onCancel();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
