/*
 * Collects a complaint: the user picks one reason from a grid of check boxes, writes a required
 * description and optional name, phone and email, and sends them through FeedbackInfo. onCreate
 * sets the status bar style and layout, then init reads the intent extras "complaintList",
 * "extraText" and "title", binds the views and fills ComplaintAdapter. The adapter holds the
 * selection that submitComplaint reads, and tapping a reason also calls restoreEditFocus so the
 * keyboard closes. A successful submit shows a confirmation dialog whose button closes the screen;
 * a failure shows an alert and keeps the form filled.
 */
package com.yx.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.yx.R;
import com.yx.base.BaseActivity;
import com.yx.controllers.YXGridView;
import com.yx.infos.ChoiceItem;
import com.yx.infos.FeedbackInfo;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;
import util.ViewUtils;

import callback.SubmitCallback;

public class YXComplaintActivity extends BaseActivity {

    /**
     * Title used when the intent carries no non-empty "title"; init later overwrites this field
     * with that extra, which may be null.
     */
    String defaultTitle = "投诉建议";
    /**
     * Fallback reasons used when the intent's "complaintList" is null or empty.
     */
    String[] complaintReasons = new String[]{"支付成功没开通功能", "无法跳转支付平台", "不满意商家的服务", "交易非本人支付", "其他问题"};
    /**
     * Appended to the description on submit when non-empty; init replaces it with the "extraText"
     * extra, which is null when absent and then skipped by TextUtils.isEmpty.
     */
    String extraText = "";

    private ImageButton closeButton;
    private TextView titleView;
    private ScrollView scrollView;
    private YXGridView gridView;
    private TextView appNameView;
    private EditText descriptionEdit, nameEdit, phoneEdit, emailEdit;
    private Button postButton;
    private ComplaintAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_wx_complaint);
        init();
    }

    // 浅色状态栏（深色状态栏图标）
    public void setLightStatusBar() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 (M), so older versions keep the
        // default status bar. setSystemUiVisibility replaces the whole flag set, so any system UI
        // flags set before this are cleared.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 隐藏软键盘，暂时取消各个输入框的焦点，100毫秒后恢复
     */
    private void restoreEditFocus() {
        // 隐藏软键盘
        AppUtils.hideSoftInput(activity);
        // While the fields are unfocusable, none of them can take focus and reopen the keyboard
        // right after the tap; the delayed task gives focus back.
        descriptionEdit.setFocusable(false);
        nameEdit.setFocusable(false);
        phoneEdit.setFocusable(false);
        emailEdit.setFocusable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                descriptionEdit.setFocusable(true);
                nameEdit.setFocusable(true);
                phoneEdit.setFocusable(true);
                emailEdit.setFocusable(true);
                // setFocusable(false) also clears focusable-in-touch-mode, so both must be
                // restored or the fields could no longer be tapped into.
                descriptionEdit.setFocusableInTouchMode(true);
                nameEdit.setFocusableInTouchMode(true);
                phoneEdit.setFocusableInTouchMode(true);
                emailEdit.setFocusableInTouchMode(true);
            }
        }, 100);
    }

    /**
     * 提交反馈
     */
    private void submitComplaint() {
        // Checks run in this order, reason first and then description, and each failure shows a
        // toast and returns before any dialog or submit work starts.
        String type = adapter.getSelectedReason();
        if (TextUtils.isEmpty(type)) {
            ToastUtil.show(activity, "请选择反馈类别", Toast.LENGTH_SHORT);
            return;
        }
        String description = descriptionEdit.getText().toString();
        if (TextUtils.isEmpty(description)) {
            ToastUtil.show(activity, "请填写问题描述", Toast.LENGTH_SHORT);
            return;
        }
        // 联系人、联系电话、邮箱为选填信息
        String name = nameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String email = emailEdit.getText().toString();

        // 显示进度条
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "正在提交...");
        // The extra text is joined only after validation, so the user must still write a
        // description; e.g. "无法支付" with extraText "A1" is sent as "无法支付--额外信息：A1".
        if (!TextUtils.isEmpty(extraText)) {  // 如果有附加信息，就加入描述
            description += "--额外信息：" + extraText;
        }
        // The progress dialog stays up until onResult runs; nothing else in this class dismisses
        // it.
        FeedbackInfo.submit(FeedbackInfo.create(activity, type, description, name, phone, email), new SubmitCallback() {
            @Override
            public void onResult(final boolean success) {
                // Dismissing the dialog and showing alerts touch views, so the result is handled
                // on the UI thread whatever thread calls onResult.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (success) { // 反馈成功
                            buildAlertDialog("提示", "您反馈的问题我们已收到，感谢您的反馈！", "确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the success dialog's button closes the screen;
                                            // a failed submit leaves the entered text for another
                                            // try.
                                            finish();
                                        }
                                    }, null, null).show();
                        } else { // 反馈失败
                            showAlert("提示", "反馈失败，请重新提交。");
                        }
                    }
                });
            }
        });
    }

    private void init() {
        setTitle("投诉建议");
        enableHomeUp();

        // An absent or empty list falls back to complaintReasons, so the grid always has reasons
        // to show.
        String[] list = getIntent().getStringArrayExtra("complaintList");
        if (list == null || list.length == 0) {
            list = complaintReasons; // 使用默认的投诉列表
        }
        extraText = getIntent().getStringExtra("extraText");

        closeButton = findViewById(R.id.wx_complaint_close);
        titleView = findViewById(R.id.wx_complaint_title);
        scrollView = findViewById(R.id.wx_complaint_scrollView);
        gridView = findViewById(R.id.wx_complaint_gridView);
        appNameView = findViewById(R.id.wx_complaint_app_name);
        descriptionEdit = findViewById(R.id.wx_complaint_description);
        nameEdit = findViewById(R.id.wx_complaint_name);
        phoneEdit = findViewById(R.id.wx_complaint_phone);
        emailEdit = findViewById(R.id.wx_complaint_email);
        postButton = findViewById(R.id.wx_complaint_post);

        // 设置标题
        titleView.setText(defaultTitle);
        // The default title is set first and replaced only when the "title" extra is non-empty.
        defaultTitle = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(defaultTitle)) {
            titleView.setText(defaultTitle);
        }

        adapter = new ComplaintAdapter(activity);
        gridView.setAdapter(adapter);
        List<ChoiceItem> items = ChoiceItem.fromArray(list);
        // addItems runs before the refresh; a list with a single reason makes that reason the
        // selection.
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
        appNameView.setText("应用名称：" + AppUtils.getAppName(activity, activity.getPackageName()));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComplaint();
            }
        });

        // Scrolls back to the top half a second after setup, once the views have been laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 500); // 滚动到顶部
    }

    /**
     * Shows the reasons as check boxes and keeps a single selection: each ChoiceItem's sole flag
     * drives the checked state, and selectedIndex points at the item marked, or is -1 when none
     * is.
     */
    public class ComplaintAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        /**
         * -1 means nothing chosen; getSelectedReason then returns null and submitComplaint stops
         * with a toast.
         */
        private int selectedIndex = -1; // 当前已选择的位置

        public ComplaintAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * 添加要显示的选项
         */
        public void addItems(List<ChoiceItem> items) {
            this.items.addAll(items);
            // The test is on the list passed in, not the running total; one reason becomes the
            // selection so submitting needs no tap.
            if (items.size() == 1) {
                selectedIndex = 0; // 如果只有一项，默认选择这一项
            }
        }

        /**
         * 获取当前选择的原因
         *
         * @return 当前选择的原因项，未选择时为null
         */
        public String getSelectedReason() {
            if (selectedIndex == -1) {
                return null;
            }
            // value is the same text shown on the check box, so that text is what is sent as the
            // feedback type.
            String reason = items.get(selectedIndex).value;
            return reason;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Reused rows still hold their old text, state and listener, so each bind sets all
            // three again.
            if (view == null) {
                view = inflater.inflate(R.layout.wx_complaint_item, null);
            }
            // The listener captures this position and item, so a recycled row always acts on the
            // item it now shows.
            final int index = position;
            final ChoiceItem item = items.get(index);
            CheckBox checkBox = (CheckBox) ViewUtils
                    .find(view, R.id.wx_complaint_checkBox);
            checkBox.setText(item.value);
            checkBox.setChecked(item.sole);
            checkBox.setClickable(false); // 取消点击事件
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 隐藏软键盘并暂时取消输入框焦点
                    restoreEditFocus();
                    // 取消之前的选择，重新选择当前的项
                    if (selectedIndex != -1) {
                        // Clearing the old mark first keeps at most one item with sole set; e.g.
                        // moving from reason 2 to reason 0 sets items[2].sole false, items[0].sole
                        // true and selectedIndex 0, then the refresh rebinds every row so the
                        // boxes follow sole.
                        items.get(selectedIndex).sole = false;
                    }
                    item.sole = true;
                    selectedIndex = index;
                    // 数据变了，需要刷新界面
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
