/*
 * Lists the payment records kept on the device. onCreate loads the layout, and init stores the
 * activity and starts loadRecords, which reads the records on a worker thread and then, on the UI
 * thread, either fills the list through RecordAdapter and puts the count in the title or shows the
 * empty view. RecordAdapter builds each row's details as HTML lines, tints failed payments, picks
 * an icon by payment type and lets the user copy the row's text.
 */
package com.yx.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.yx.R;
import com.yx.infos.PayRecordInfo;

import app.util.DebugLog;
import app.util.ToastUtil;

import java.util.List;

import util.AppUtils;
import util.ViewUtils;

import payment.sdk.PaySdk;

import paytype.PayType;

/**
 * 购买记录页面
 */
public class YXRecordActivity extends AppCompatActivity {

    /**
     * Set in init before loading starts, because the dialog, the worker thread and the adapter all
     * use it.
     */
    private Activity activity;
    private ListView listView;
    private ProgressDialog progressDialog;
    private TextView emptyView;
    private RecordAdapter adapter;

    private void loadRecords() { // 加载购买记录
        // Kept in a field so onDestroy can dismiss it if the screen closes during the load.
        progressDialog = ProgressDialog.show(activity, "", "加载中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits half a second before reading, so the loading dialog shows for at least
                // that long.
                AppUtils.sleep(500);
                final List<PayRecordInfo> records = PaySdk.loadLocalRecords(activity); // 获取订单记录
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With three records the title becomes "购买记录（3）"; with none the list gets
                        // no adapter and the empty view is shown.
                        if (records.size() > 0) {
                            adapter = new RecordAdapter(activity, records);
                            setTitle("购买记录（" + records.size() + "）");
                            listView.setAdapter(adapter);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    private void initViews() {
        emptyView = findViewById(R.id.wx_not_record);
        listView = findViewById(R.id.wx_record_listView);
        loadRecords();
    }

    private void init() {
        activity = this;
        initViews();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
            // This plain title is set during onCreate, while the counted title is posted later
            // from the worker thread, so the count replaces it when records exist.
            setTitle("购买记录");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_record);
        init();
    }

    @Override
    protected void onDestroy() {
        // A screen left while its records still load takes the loading dialog with it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item, home included, is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each stored record into a row with a title, HTML details, a copy button, a background
     * and an icon; it only reads the list it is given.
     */
    public class RecordAdapter extends BaseAdapter {
        private Context context;
        private List<PayRecordInfo> records;

        public RecordAdapter(Context context, List<PayRecordInfo> records) {
            this.context = context;
            this.records = records;
        }

        /**
         * 生成一行HTML文本（粗体标题加值，以换行结尾），值为空时返回空串
         */
        private String formatLine(String title, Object value) {
            // A line whose value is empty is left out; e.g. formatLine("商户单号：", "A1") gives a bold
            // grey title, then "A1" and a line break.
            if (TextUtils.isEmpty(String.valueOf(value))) {
                return "";
            } else {
                return "<font color='#383838'><b>" + title + "</b></font>" + value + "<br/>";
            }
        }

        @Override
        public int getCount() {
            return records.size();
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
        public View getView(int index, View view, ViewGroup group) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.wx_record_item, null);
            }
            ImageView icon = (ImageView) ViewUtils.find(view, R.id.wx_record_item_icon);
            final TextView title = (TextView) ViewUtils.find(view, R.id.wx_record_item_title);
            final TextView description = (TextView) ViewUtils.find(view, R.id.wx_record_item_description);
            final Button copyBtn = (Button) ViewUtils.find(view, R.id.wx_record_item_copy_button);

            final PayRecordInfo record = records.get(index); // 当前交易记录
            // Rows are numbered from 1: position 0 with body "VIP" shows "1.VIP".
            final String itemTitle = (index + 1) + "." + record.body;
            title.setText(itemTitle);
            // 拼接显示的文本内容
            final Spanned itemDescription = Html.fromHtml(
                    formatLine("商品价格：", "￥" + record.price) +
                            formatLine("优惠金额：", record.convertPrice > 0 ? ("￥" + record.convertPrice) : "") +
                            formatLine("支付金额：", "￥" + record.payPrice) +
                            formatLine("商户单号：", record.outTradeNo) +
                            formatLine("订单时间：", record.time) +
                            formatLine("订单状态：", record.paySuccess ? "支付成功" : "支付失败") +
                            formatLine("兑换记录：", record.convert) +
                            formatLine("支付方式：", PayType.getPayType(record.payType))
            );
            // In the text built above, a zero or negative discount passes an empty value so its
            // line is dropped, while the price lines always show because they start with "￥".
            description.setText(itemDescription);
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // toString drops the HTML tags, so the clipboard gets plain text with line
                    // breaks where the br tags were.
                    AppUtils.copyToClipboard(context, itemTitle + "\n" + itemDescription.toString());
                    ToastUtil.show(context, "复制成功", Toast.LENGTH_SHORT);
                }
            });
            // Failed payments get a grey background so they stand apart from successful ones.
            if (record.paySuccess) {
                view.setBackgroundColor(Color.WHITE);
            } else {
                view.setBackgroundColor(Color.parseColor("#eaeaea"));
            }
            // Only these four types set an icon here; any other type sets none.
            PayType type = PayType.toPayType(record.payType);
            if (type == PayType.wx) {
                icon.setImageResource(R.drawable.wx_paytype_weixin);
            } else if (type == PayType.ali) {
                icon.setImageResource(R.drawable.wx_paytype_alipay);
            } else if (type == PayType.qq) {
                icon.setImageResource(R.drawable.wx_paytype_qqpay);
            } else if (type == PayType.convert) {
                icon.setImageResource(R.drawable.wx_paytype_coupon);
            }
            icon.setOnLongClickListener(new View.OnLongClickListener() { // 调试模式下长按查看详情
                @Override
                public boolean onLongClick(View view) {
                    // The long press is consumed even when debug logging is off, so nothing else
                    // reacts to it.
                    if(DebugLog.enabled) {
                        AppUtils.showAlertDialog(context, "提示", record.toDisplayString());
                    }
                    return true;
                }
            });
            return view;
        }
    }
}
