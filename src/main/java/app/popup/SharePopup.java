/*
 * Bottom sheet listing five share channels. A tap is translated into a ShareTarget and handed to
 * OnShareListener after the sheet is dismissed. show dims the activity through WindowDimmer and
 * the dismiss listener restores it, so the dimming is balanced only when the sheet is opened with
 * show.
 */
package app.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.media.WindowDimmer;

/**
 * Share channel selector bottom sheet popup.
 */
public class SharePopup extends PopupWindow implements View.OnClickListener {

    public interface OnShareListener {
        void onShareTarget(ShareTarget target);
    }

    /**
     * Each constant matches one share button in the layout; the cancel button has no constant.
     */
    public enum ShareTarget {
        WECHAT,
        WECHAT_CIRCLE,
        QQ,
        COPY_LINK,
        SYSTEM
    }

    private final Activity activity;
    private final OnShareListener listener;

    public SharePopup(Activity activity, OnShareListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        initView();
    }

    private void initView() {
        View root = LayoutInflater.from(activity).inflate(R.layout.libmediafile_popup_share_options, null);

        // Every button, cancel included, is handled by this popup's onClick.
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.btn_share_wechat).setOnClickListener(this);
        root.findViewById(R.id.btn_share_wechat_circle).setOnClickListener(this);
        root.findViewById(R.id.btn_share_qq).setOnClickListener(this);
        root.findViewById(R.id.btn_share_copy_link).setOnClickListener(this);
        root.findViewById(R.id.btn_share_system).setOnClickListener(this);

        setContentView(root);
        setAnimationStyle(R.style.PopupAnimBottom);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether from a tap, outside touch or code, so the dim
                // set in show is undone.
                WindowDimmer.restoreWindow(activity);
            }
        });
    }

    public void show(View anchor) {
        // Nothing happens for a null or finishing activity, and the window is not dimmed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WindowDimmer.dimWindow(activity);
        // A RuntimeException from showAtLocation is caught: the dim is reverted and the error
        // printed, so the caller sees no exception.
        try {
            showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (RuntimeException e) {
            WindowDimmer.restoreWindow(activity);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for cancel or an unknown id, so the sheet closes without reporting a target.
        ShareTarget target = null;
        int id = v.getId();
        if (id == R.id.btn_share_wechat) {
            target = ShareTarget.WECHAT;
        } else if (id == R.id.btn_share_wechat_circle) {
            target = ShareTarget.WECHAT_CIRCLE;
        } else if (id == R.id.btn_share_qq) {
            target = ShareTarget.QQ;
        } else if (id == R.id.btn_share_copy_link) {
            target = ShareTarget.COPY_LINK;
        } else if (id == R.id.btn_share_system) {
            target = ShareTarget.SYSTEM;
        }
        // Close first, then report; a null listener is skipped.
        dismiss();
        if (target != null && listener != null) {
            listener.onShareTarget(target);
        }
    }
}
