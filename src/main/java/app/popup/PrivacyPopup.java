/*
 * Bottom sheet offering four privacy actions. Each action maps to a PrivacyItem and is reported
 * through OnPrivacyItemListener after the sheet is dismissed. Dimming goes through WindowDimmer:
 * show dims the activity and the dismiss listener restores it. Opening the sheet with
 * showAtLocation directly skips the dimming.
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
 * Privacy Policy bottom sheet popup.
 */
public class PrivacyPopup extends PopupWindow implements View.OnClickListener {

    /**
     * One constant per clickable row; the cancel button has none.
     */
    public enum PrivacyItem {
        PRIVACY_POLICY,
        PERSONAL_INFO_LIST,
        THIRD_PARTY_INFO_LIST,
        WITHDRAW_PRIVACY
    }

    public interface OnPrivacyItemListener {
        void onPrivacyItemClick(PrivacyItem item);
    }

    private final Activity activity;
    private final OnPrivacyItemListener listener;

    public PrivacyPopup(Activity activity, OnPrivacyItemListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        initView();
    }

    private void initView() {
        View root = LayoutInflater.from(activity).inflate(R.layout.libmediafile_popup_settings_privacy, null);

        // Cancel and the four rows all route to onClick on this popup.
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.item_privacy_policy).setOnClickListener(this);
        root.findViewById(R.id.item_personal_info_list).setOnClickListener(this);
        root.findViewById(R.id.item_third_party_info_list).setOnClickListener(this);
        root.findViewById(R.id.item_withdraw_privacy).setOnClickListener(this);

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
                WindowDimmer.restoreWindow(activity);
            }
        });
    }

    public void show(View anchor) {
        // A null or finishing activity makes show return before anything is dimmed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The window is dimmed first, then the sheet is shown. If showAtLocation throws a
        // RuntimeException, the dim is undone and the error is only printed.
        WindowDimmer.dimWindow(activity);
        try {
            showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (RuntimeException e) {
            WindowDimmer.restoreWindow(activity);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for the cancel button or any unmapped id; in that case the sheet just closes.
        PrivacyItem item = null;
        int id = v.getId();
        if (id == R.id.item_privacy_policy) {
            item = PrivacyItem.PRIVACY_POLICY;
        } else if (id == R.id.item_personal_info_list) {
            item = PrivacyItem.PERSONAL_INFO_LIST;
        } else if (id == R.id.item_third_party_info_list) {
            item = PrivacyItem.THIRD_PARTY_INFO_LIST;
        } else if (id == R.id.item_withdraw_privacy) {
            item = PrivacyItem.WITHDRAW_PRIVACY;
        }
        // The sheet is dismissed before the callback, so the listener runs once the sheet has been
        // told to close. A null listener is tolerated.
        dismiss();
        if (item != null && listener != null) {
            listener.onPrivacyItemClick(item);
        }
    }
}
