/*
 * Shows a list of paid goods, runs a payment through PaySdk and then has the server verify the
 * resulting order so the user's VIP expiry date can be updated. onCreate builds the views, then
 * either logs in through the application object or goes straight to refreshView. refreshView picks
 * a payment channel flag, shows the avatar, and either fetches the goods on a worker thread or
 * binds them to the list. Choosing a goods item calls startPay. On success the order is saved to
 * shared preferences before checkOrder sends it to the server, so the recover button can retry
 * verification later. Both worker threads report back through integer message codes to the
 * handler, which makes the view changes.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PayGoodsAdapter;
import com.solvavio.bean.PayGoodsBean;
import com.solvavio.bean.PayOrderBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.VoiceUtil;
import com.solvavio.util.FileUtils;
import com.umeng.analytics.MobclickAgent;
import com.yx.activitys.YXBasePayActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.callback.TaskCallback;

import app.pay.WxPayConfig;

import paytype.PayType;

import paycallback.PayCallback2;

import payment.sdk.PaySdk;

import dialog.MessageDialog;

public class PayActivity extends YXBasePayActivity implements OnClickListener {
    MessageDialog dialog;
    Button recoverButton;
    Button serviceButton;
    RecyclerView goodsList;
    MyApplication app;
    ImageView backButton;
    PayGoodsBean selectedGoods;
    PayGoodsAdapter goodsAdapter;
    RelativeLayout contentLayout;
    LinearLayout loadingLayout;
    LinearLayout emptyLayout;
    TextView helpText;
    SimpleDraweeView avatarView;
    UserInfoBean userInfo;
    // 商品信息
    String goodsTitle = "开通VIP，解锁全部功能";
    /**
     * Placeholder values for the title and price; startPay overwrites them, together with goodsId,
     * from the chosen goods before saveOrder copies them into the order.
     */
    float price = 18.60f;
    int goodsId;
    /**
     * Filled in by the payment success callback, from the pay type's enum name and the order
     * number, just before saveOrder runs.
     */
    String payType="";
    String orderId="";
    /**
     * Cached order; loadOrder fills it lazily from preferences, and clearOrder resets it to null.
     */
    PayOrderBean order;



    /**
     * Created during field initialisation, so it is tied to the thread that builds the activity.
     * Background threads post codes here instead of touching views: 1 rebinds the screen, 2 shows
     * the empty view, 5/6/7 end order verification, and 15–18 end login.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    refreshView();
                    break;
                case 2:
                    // Reached only when loading goods produced no items; tapping the empty view
                    // starts loading again.
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:// 校验成功
                    // Set before clearing the order, so other screens see that the VIP status may
                    // have changed.
                    MyApplication.vipStatusChanged=true;
                    closeDialog();
                    showPaySuccessDialog();
                    clearOrder();
                    break;
                case 6:// 校验失败
                    // A null obj falls back to the default failure text; the "" + part only joins
                    // two literals, so a non-null obj is shown exactly as sent.
                    String errorMsg = message.obj != null ? (String) message.obj : "" +
                            "服务器获取失败，请稍后再试。";
                    closeDialog();
                    showErrorDialog(errorMsg);
                    // The saved order is kept here, so the recover button is shown and the same
                    // order can be verified again.
                    showRecoverButton();
                    break;
                // Sent when the server answers code 300. Unlike case 6, the stored order is
                // discarded, so no recover button remains.
                case 7:
                    errorMsg = message.obj != null ? (String) message.obj : "" +
                            "服务器获取失败，请稍后再试。";
                    closeDialog();
                    showErrorDialog(errorMsg);
                    clearOrder();
                    break;

                case 15:// 登录成功
                    closeDialog();
                    Toast.makeText(PayActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                    refreshView();
                    break;

                case 16:// 登录失败
                    errorMsg = message.obj != null ? (String) message.obj : "" +
                            "服务器获取失败，请稍后再试。";
                    closeDialog();
                    Toast.makeText(PayActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    // Login failure, an account problem and a cancelled login all close the
                    // screen, because loading goods needs the user's openId.
                    finish();
                    break;

                case 17:// 账号异常
                    closeDialog();
                    Toast.makeText(PayActivity.this, "账号异常，请联系作者处理！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 18:
                    closeDialog();
                    ToastUtils.show("请先登录");//取消登录
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised and the views are created before login or refreshView, because
        // both paths end in refreshView, which writes to those views.
        app = MyApplication.getInstance();
        app.initCloudSdk();
        setContentView(R.layout.activity_pay);
        initViews();
        if (!app.isLoggedIn()) {
            app.loginByThirdParty(this, loginListener);
        } else {
            refreshView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics library can measure the time spent on this screen.
        MobclickAgent.onPause(this); //友盟统计时长
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); //友盟统计时长
    }

    /**
     * 清空记录的订单
     */
    public void clearOrder() {
        order = null;
        // Writing an empty string instead of removing the key works because loadOrder treats an
        // empty value as "no order".
        SharedPreferences.Editor editor = app.getPrefs().edit();
        editor.putString(MyApplication.orderInfoKey,"");
        editor.apply();
        recoverButton.setVisibility(View.GONE);
    }

    /**
     * 加载商品列表
     */
    public void loadGoodsList() {
        // Runs the network call off the main thread. It appends to the shared
        // MyApplication.payGoods list, which refreshView resets to a new empty list before calling
        // here, and sends 2 if the list is still empty or 1 if it has items.
        new Thread() {
            @Override
            public void run() {
                super.run();

                String responseText = null;
                try {
                    String apiUrl = "https://vc.service.example/audiocut/pay_goods_list.jsp";
                    String params = "openId=" + userInfo.getOpenId();
                    // The request is signed and sent with an encrypted token, and the reply is
                    // decoded by VoiceUtil before it is parsed as JSON.
                    String signedParams = app.buildSignedParams(params);
                    String apiToken = app.buildEncryptedToken();
                    responseText = FileUtils.httpPost(apiUrl, signedParams, "", "", apiToken, "utf-8");
                    responseText = VoiceUtil.decode(responseText);
                    if (!TextUtils.isEmpty(responseText)) {
                        if ("123cc".equals(MyApplication.qqServiceNumber)) {// 只读取 ARP 表的第一行，结果不使用
                            BufferedReader br = null;
                            try {
                                br = new BufferedReader(new FileReader("/proc/net/arp"));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] split = line.split(" +");
                                    if (split.length >= 0) {

                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (br != null) {
                                        br.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        JSONTokener jsonTokener = new JSONTokener(responseText);
                        JSONObject object = new JSONObject(jsonTokener);

                        JSONArray goodsArray = object.optJSONArray("goodsList");
                        // Missing fields take defaults: category "VIP会员", goodsId 0, price 0, and
                        // empty text for the name and description. Every item is given type 1.
                        if (goodsArray != null && goodsArray.length() > 0) {
                            for (int i = 0; i < goodsArray.length(); i++) {
                                JSONObject goodsJson = goodsArray.getJSONObject(i);
                                PayGoodsBean goodsBean = new PayGoodsBean();
                                goodsBean.setType(1);
                                goodsBean.setCategoryName(goodsJson.optString("categoryName", "VIP会员"));
                                goodsBean.setGoodsId(goodsJson.optInt("goodsId", 0));
                                goodsBean.setPrice((float) goodsJson.optDouble("price", 0));
                                goodsBean.setDescribe(goodsJson.optString("describe", ""));
                                goodsBean.setName(goodsJson.optString("name", ""));

                                MyApplication.payGoods.add(goodsBean);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (MyApplication.payGoods.size() == 0) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * Returns the cached order if there is one. Otherwise it parses the JSON stored under
     * orderInfoKey, and it returns null when nothing or an empty string is stored.
     */
    public PayOrderBean loadOrder(){
        if(order==null){
            String orderJson = app.getPrefs().getString(MyApplication.orderInfoKey,"");
            if(FileUtils.isNotEmpty(orderJson)){
                order = new Gson().fromJson(orderJson,new TypeToken<PayOrderBean>(){}.getType());
            }
        }
        return order;
    }
    /**
     * 刷新界面所有内容
     */
    public void refreshView() {
        // Maps the availability of wxPay, aliPay and qqPay to the channel flag passed to PaySdk.
        // For example, wxPay=1, aliPay=1, qqPay=0 gives 21, and wxPay=0, aliPay=0, qqPay=1 gives
        // 3.
        if (MyApplication.wxPay == 1) {// 如果微信可用
            if (MyApplication.aliPay == 1 && MyApplication.qqPay == 1) {// 如果支付宝可用&QQ钱包可用
                MyApplication.payChannelFlag =  0;
            } else if (MyApplication.aliPay == 1 && MyApplication.qqPay == 0) {
                MyApplication.payChannelFlag =  21;
            } else if (MyApplication.aliPay == 0 && MyApplication.qqPay == 0) {
                MyApplication.payChannelFlag =  1;
            }
        } else {
            if (MyApplication.aliPay == 1 && MyApplication.qqPay == 1) {
                MyApplication.payChannelFlag =  23;
            } else if (MyApplication.aliPay == 0 && MyApplication.qqPay == 1) {
                MyApplication.payChannelFlag =  3;
            } else if (MyApplication.aliPay == 1 && MyApplication.qqPay == 0) {
                MyApplication.payChannelFlag =  2;
            }
        }

        userInfo = app.getUserInfo();
        if (userInfo != null) {
            try {
                avatarView.setImageURI(userInfo.getAvatarUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty list triggers a fetch, which sends message 1 back here once items have arrived,
        // so the second branch then binds them.
        if (MyApplication.payGoods == null || MyApplication.payGoods.size() == 0) {
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            MyApplication.payGoods = new ArrayList<>();
            loadGoodsList();
        } else {
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            goodsAdapter = new PayGoodsAdapter(MyApplication.payGoods);
            goodsList.setLayoutManager(new LinearLayoutManager(this));
            goodsList.setAdapter(goodsAdapter);
            goodsAdapter.setListener(new PayGoodsAdapter.GoodsClickListener() {
                @Override
                public void onGoodsClick(View view, int position, boolean isAuto) {
                    // The position indexes the same shared list the adapter was built from.
                    startPay(MyApplication.payGoods.get(position), isAuto);
                }
            });
            // Runs only once goods are shown, so a leftover unverified order can be recovered.
            showRecoverButton();
        }
    }

    /**
     * 初始化界面
     */
    public void initViews() {
        helpText = findViewById(R.id.helpText);
        serviceButton = findViewById(R.id.button);
        goodsList = findViewById(R.id.goodsList);
        backButton = findViewById(R.id.back);
        contentLayout = findViewById(R.id.contentLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        emptyLayout = findViewById(R.id.emptyLayout);
        recoverButton = findViewById(R.id.recoverButton);
        avatarView = findViewById(R.id.avatar);
        // Retry path: reloads straight away. The list needs no reset because this view is only
        // visible after a load that left it empty.
        emptyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                loadGoodsList();
            }
        });
        serviceButton.setText("客服QQ:" + MyApplication.qqServiceNumber);
        helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        helpText.getPaint().setAntiAlias(true);//抗锯齿
        helpText.getPaint().setColor(getResources().getColor(R.color.theme));
        backButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
        helpText.setOnClickListener(this);
    }

    /**
     * 向服务器校验当前订单，成功后更新 VIP 到期时间
     */
    public void checkOrder() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String responseText = null;
                JSONObject object=null;
                // 500 stays if no response is parsed. A parsed reply without a code reads as 0.
                // Both give message 6.
                int code=500;
                String errorMessage="";
                try {
                    String apiUrl = "https://vc.service.example/audiocut/user_pay.jsp";
                    String params = "payType=" + order.getPayType()
                            + "&orderId=" + order.getOdreId()
                            + "&openId=" + order.getOpenId()
                            + "&money=" + order.getPrice()
                            + "&goodsId=" + order.getGoodsId();
                    String apiToken = app.buildEncryptedToken();
                    String signedParams = app.buildSignedParams(params);
                    responseText = FileUtils.httpPost(apiUrl, signedParams, null, null, apiToken, "utf-8");
                    responseText = VoiceUtil.decode(responseText);
                    if (!TextUtils.isEmpty(responseText)) {
                        if ("123cc".equals(MyApplication.qqServiceNumber)) {// 只读取 ARP 表的第一行，结果不使用
                            BufferedReader br = null;
                            try {
                                br = new BufferedReader(new FileReader("/proc/net/arp"));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] split = line.split(" +");
                                    if (split.length >= 0) {

                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (br != null) {
                                        br.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        JSONTokener jsonTokener = new JSONTokener(responseText);
                        object = new JSONObject(jsonTokener);
                        code= object.optInt("code",0);
                        if (code == 200) {
                            String vOpenId=object.optString("openId","");
                            long v1=object.optLong("expireVipDateL",0);
                            // A code of 200 counts only if the returned openId matches the current
                            // user. A mismatch falls through with an empty message and becomes
                            // message 6 with the default text.
                            if(vOpenId.equals(userInfo.getOpenId())) {
                                // An expiry of 0 or less clears the VIP date instead of setting it
                                // to the epoch.
                                userInfo.setExpireVipDate(v1 > 0 ? new Date(v1) : null);
                                app.setUserInfo(userInfo);
                                handler.sendEmptyMessage(5);
                                return;
                            }
                        }else{
                            errorMessage = object.optString("errorMessage","");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: the reply {"code":300,"errorMessage":"X"} sends message 7 with obj "X",
                // so the dialog shows X and the order is cleared. Any other non-200 code sends 6,
                // which keeps the order.
                int whatError=6;
                if (code==300){
                    whatError=7;
                }
                if (TextUtils.isEmpty(errorMessage.trim())) {
                    handler.sendEmptyMessage(whatError);
                }else {
                    Message message = new Message();
                    message.what = whatError;
                    message.obj = errorMessage;
                    handler.sendMessage(message);

                }
            }
        }.start();
    }
    /**
     * Reuses the current order object if there is one. It copies the values chosen in startPay and
     * the pay callback into the order, then saves it as JSON under orderInfoKey so it survives the
     * activity being closed.
     */
    public void saveOrder(){
        if(order==null){
            order = new PayOrderBean();
        }
        order.setGoodsId(goodsId);
        order.setOdreId(orderId);
        order.setPayType(payType);
        order.setPrice(price);
        order.setOpenId(userInfo.getOpenId());
        order.setNickname(userInfo.getNickname());
        String orderJson = new Gson().toJson(order);
        SharedPreferences.Editor editor = app.getPrefs().edit();
        editor.putString(MyApplication.orderInfoKey,orderJson);
        editor.apply();

    }

    /**
     * 开始支付
     *
     * @param payGoods  商品信息
     * @param isAutoPay 列表项点击时传入的选项
     */
    public void startPay(PayGoodsBean payGoods, boolean isAutoPay) {
        selectedGoods = payGoods;
        // Example: category "VIP会员" and name "N" give the title "VIP会员-N".
        goodsTitle = selectedGoods.getCategoryName() + "-" + selectedGoods.getName();
        price = selectedGoods.getPrice();
        goodsId = selectedGoods.getGoodsId();
        // Passes the channel flag worked out in refreshView; the result arrives in payListener.
        PaySdk.startPay(this, price, goodsTitle, MyApplication.payChannelFlag, isAutoPay, true, payListener);
    }

    PayCallback2 payListener = new PayCallback2() {
        @Override
        public void onSuccess(WxPayConfig wxPayConfig, PayType payType, String orderNo, String ext) {
            PayActivity.this.payType = payType.name();
            PayActivity.this.orderId=orderNo;
            // The order is saved before the VIP flag, the dialog and the verification, so a failed
            // check still leaves a record for the recover button.
            saveOrder();
            MyApplication.vipStatusChanged = true;
            // Not cancellable, so the user cannot dismiss the progress dialog while verification
            // is running; handler cases 5–7 close it.
            showLoadingDialog("正在同步订单信息，请不要关闭界面...", false);
            // 向服务器校验订单
            checkOrder();
        }

        @Override
        public void onFailure(int failType, String reason) {
            Toast.makeText(PayActivity.this, "支付失败或取消，如有问题请联系客服", Toast.LENGTH_LONG).show();
        }
    };

    public void showErrorDialog(String message) {
        Dialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText("支付异常").setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 有本地记录的订单时显示找回订单的按钮
     */
    public void showRecoverButton(){
        // Reloads from preferences only when no order is cached.
        order=loadOrder();
        if(order!=null){
            recoverButton.setVisibility(View.VISIBLE);
            recoverButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A saved order belonging to another openId is not verified. The user is asked
                    // to log in with the account whose nickname and pay type were stored with it.
                    if(!order.getOpenId().equals(userInfo.getOpenId())){
                        Toast.makeText(PayActivity.this,"请先切换昵称是【"+order.getNickname()+"】的"+order.getPayType()+"账户登录，再点击找回订单。",Toast.LENGTH_LONG).show();
                    }else{
                        showLoadingDialog("正在找回订单信息，请不要关闭界面...", false);
                        checkOrder();
                    }
                }
            });
        }
    }

    public void showPaySuccessDialog() {
        // Confirming closes the screen as well as the dialog.
        MessageDialog dialog = new MessageDialog(this, MessageDialog.SUCCESS_TYPE).setTitleText("支付成功!").setContentText("开通成功！请退出软件再重新进入，刷新功能状态！");
        dialog.setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    TaskCallback loginListener = new TaskCallback() {
        @Override
        public void onStart() {
            // Each login callback is mapped to a handler code: onStart to 15 (close dialog, toast,
            // refresh), onProgress to 17, onCancel to 18 and onFailure to 16. onFinish shows the
            // loading dialog directly.
            handler.sendEmptyMessage(15);
        }

        @Override
        public void onProgress() {
            handler.sendEmptyMessage(17);
        }

        @Override
        public void onFinish() {
            showLoadingDialog("登录中。。", false);
        }

        @Override
        public void onCancel() {
            handler.sendEmptyMessage(18);
        }

        @Override
        public void onFailure(String failType) {
            // A blank reason is sent without obj, so case 16 shows the default failure text.
            if (TextUtils.isEmpty(failType.trim())) {
                handler.sendEmptyMessage(16);
            } else {
                Message message = new Message();
                message.what = 16;
                message.obj = failType;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Only the progress dialog held in the field is closed; error and success dialogs are separate
     * local objects.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Any showing progress dialog is dismissed first, so the field always refers to the single
     * visible one. Cancelable is applied after show.
     */
    public void showLoadingDialog(String msg, boolean dialogAble) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(msg);
        dialog.show();
        dialog.setCancelable(dialogAble);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference to the fields assigned in initViews.
        if (serviceButton == v) {
            MyApplication.showCustomerService(this);
        } else if (backButton == v) {
            finish();
        } else if (helpText == v) {
            Intent openHelpActivity = new Intent(PayActivity.this, HelpItemsActivity.class);
            openHelpActivity.putExtra("url", "http://vc.service.example/audiocut/myhtml.jsp?id=112");
            startActivity(openHelpActivity);
        }
    }
}
