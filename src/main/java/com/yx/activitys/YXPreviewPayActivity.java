/*
 * Shows an order preview where the user picks WeChat, Alipay or QQ wallet, may apply a redeem
 * code, and then pays. The result goes back to the caller through setResult. The three pay configs
 * come in the launching Intent, and payPrice starts at the WeChat config price, dropping when a
 * code is redeemed. WeChat and QQ first fetch a prepay order on a worker thread and then hand off
 * to the vendor SDK. Completion is detected through WXPayReceiver broadcasts, or on resume by
 * querying the server with order data decrypted from a result file; Alipay queries right after
 * payV2 returns. The flags destroyed, cancelled, paused and queryScheduled gate the delayed
 * Runnables posted on handler3.
 */
package com.yx.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.yx.R;
import com.yx.base.BaseActivity;
import com.yx.infos.BoolFlag;

import app.util.PayQueryTask;
import app.util.PayQueryUtil;
import app.util.ToastUtil;
import app.util.AppStorage;

import app.pay.CommonData;
import app.pay.WxPayConfig;
import app.pay.WxPayRequest;
import app.pay.WxPrepayResult;

import app.pay2.PayConfig;
import app.pay2.QQPayInfo;
import app.pay2.PrepayResult;

import app.alipay.AliOrderConfig;
import app.ordersign.AliOrderSigner;

import util.AppUtils;
import app.common.CryptoUtil;
import common.EncryptUtils;
import util.PayEncoder;
import util.PrefsUtils;
import util.ViewUtils;

import payment.sdk.PaySdk;
import app.share.RedeemDialog;

import paytype.PayType;
import app.callback.PayCallback;
import app.listener.FindOrderListener;
import callback.ConvertListener;
import callback.PayResult;
import callback.RestrictionListener;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class YXPreviewPayActivity  extends BaseActivity {

	/**
	 * Set only in onDestroy; delayed tasks check it so they don't act on an activity that has been
	 * torn down.
	 */
	boolean destroyed;
	/**
	 * Set by the progress dialog's cancel button and reset by every showProgressDialog call; query
	 * callbacks and delayed checks return early while it is true.
	 */
	boolean cancelled;
	/**
	 * True between onPause and onResume, so the 900 ms resume check does nothing if the screen is
	 * left again before it fires.
	 */
	private boolean paused;

	/**
	 * Assigned to this in onCreate and used as the Context everywhere, so it must be set before
	 * initViews runs.
	 */
	Activity activity2;
	private TextView goodsNameText;
	private TextView amountText;
	private TextView totalText;
	private TextView convertText;
	private TextView serviceText;
	private ListView payListView;
	private PayTypeAdapter payTypeAdapter;
	private LinearLayout couponLayout;
	private Button payButton;
	/**
	 * Read from the isConvert extra; enables the coupon row, the redeem flow and the code-only
	 * finish path in startPay.
	 */
	private boolean isConvert;
	/**
	 * Defaults to true when the extra is absent; updateServiceLink shows the find-order link only
	 * while it is true.
	 */
	private boolean isFindOrder;

	/**
	 * Fixed at the WeChat config price in onCreate and reported as the original price in every pay
	 * record.
	 */
	private float originalPrice;
	/**
	 * Current amount to pay: originalPrice minus any redeemed discount, clamped at 0 and rounded
	 * to two decimals.
	 */
	private float payPrice;
	/**
	 * Last accepted redeem discount, 0 when no code was used; sent with each pay record.
	 */
	public float discount;
	private RelativeLayout mainLayout;
	private ScrollView scrollView;
	private WXPayReceiver payReceiver;
	/**
	 * Filled asynchronously by PaySdk.fetchUserInfo; while it is still null the pay button skips
	 * this restriction check.
	 */
	private BoolFlag payLimit;

	/**
	 * Cached with wxPayInfo so that startWxPay can reuse a prepay result when the price hasn't
	 * changed.
	 */
	WxPayConfig wxConfig;
	WxPayRequest wxPayInfo;
	private AliOrderConfig aliConfig;

	/**
	 * Same caching as the WeChat pair; both are set together by QqOrderResultTask after a
	 * successful prepay.
	 */
	PayConfig qqConfig;
	QQPayInfo qqPayInfo;

	/**
	 * Holds the failure dialog from handleQueryResult; onPause uses a non-null value to know a
	 * retry wait should be restarted.
	 */
	AlertDialog alertDialog;
	/**
	 * Replaced by each showProgressDialog call; many methods call isShowing or dismiss on it
	 * without a null check, so one must have been shown first.
	 */
	ProgressDialog progressDialog;

	/**
	 * Marks that a result check was posted or a success broadcast arrived; cleared when a new SDK
	 * payment starts and in onPause, so the next resume can check again.
	 */
	private boolean queryScheduled;

	/**
	 * Created with the activity on the main thread, so every Runnable posted here runs on the UI
	 * thread.
	 */
	final Handler handler3 = new Handler();

	/**
	 * Finishes an order fully paid by a redeem code: changes the dialog message, then after 3 s
	 * ends the screen with PayType.convert.
	 */
	static class ConvertVerifyTask implements Runnable {

		final YXPreviewPayActivity activity;
		final String code;

		ConvertVerifyTask(YXPreviewPayActivity activity, String code) {
			this.activity = activity;
			this.code = code;
		}

		@Override
		public void run() {
			this.activity.progressDialog.setMessage("正在验证...");

			this.activity.handler3.postDelayed(new ConvertResultTask(this), 3000);
		}

		static class ConvertResultTask implements Runnable {

			final ConvertVerifyTask task;

			ConvertResultTask(ConvertVerifyTask task) {
				this.task = task;
			}

			public void run() {
				// Dismissed before the flag check, so the dialog doesn't stay up when the result
				// is dropped.
				this.task.activity.progressDialog.dismiss();
				if (task.activity.destroyed || this.task.activity.cancelled) {
					return;
				}
				// The code is passed both as the trade number and as the pay code, with
				// shouldRecord true so a finished record is uploaded.
				this.task.activity.finishWithResult(0, "convert", PayType.convert, this.task.code, true, this.task.code);
			}
		}
	}

	/**
	 * Handles the find-order button of the failure dialog: shows a cancellable wait and re-queries
	 * the same pay type after 2.5 s.
	 */
	static class FindOrderClickListener implements DialogInterface.OnClickListener {

		final YXPreviewPayActivity activity;
		final PayType payType;

		FindOrderClickListener(YXPreviewPayActivity activity, PayType payType) {
			this.activity = activity;
			this.payType = payType;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared so onPause no longer treats the failure dialog as open.
			this.activity.alertDialog = null;
			this.activity.showProgressDialog(true);
			this.activity.progressDialog.setMessage("正在查询...");
			this.activity.handler3.postDelayed(new FindOrderQueryTask(this), 2500);
		}

		static class FindOrderQueryTask implements Runnable {

			final FindOrderClickListener task;

			FindOrderQueryTask(FindOrderClickListener task) {
				this.task = task;
			}

			@Override
			public void run() {
				// The result file is read again here, so the query uses whatever order data it
				// holds at this moment.
				File file = CryptoUtil.getResultFile(this.task.activity.activity2);
				PayType payType = task.payType;
				if (payType == PayType.wx) {
					this.task.activity.queryWxPayResult(file);
				} else if (payType == PayType.ali) {
					this.task.activity.queryAliPayResult(file);
				} else if (payType == PayType.qq) {
					this.task.activity.queryQqPayResult(file);
				} else {
					// A pay type without a server query has nothing to check, so only the wait
					// dialog is closed.
					this.task.activity.progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Started on a new Thread by startQqPay: posts the encoded params to the unified order
	 * endpoint, parses the reply and hands it back to the UI thread.
	 */
	static class QqOrderTask implements Runnable {

		final YXPreviewPayActivity activity;
		final String params;
		final PayConfig config;
		final ProgressDialog dialog;

		QqOrderTask(YXPreviewPayActivity activity, String params, PayConfig config, ProgressDialog dialog) {
			this.activity = activity;
			this.params = params;
			this.config = config;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			// Blocking network call, which is why this task never runs on the main thread.
			String raw = EncryptUtils.postBody(PayConfig.UNIFIED_ORDER, this.params);
			PrepayResult result = PrepayResult.parse(raw);
			this.activity.activity2.runOnUiThread(new QqOrderResultTask(this, result));
		}

		static class QqOrderResultTask implements Runnable {

			final QqOrderTask task;
			final PrepayResult result;

			QqOrderResultTask(QqOrderTask task, PrepayResult result) {
				this.task = task;
				this.result = result;
			}

			@Override
			public void run() {
				if (PrepayResult.isSuccess(result)) {
					// Caching the prepay info and config lets a retry at the same price go
					// straight to startQqSdkPay.
					this.task.activity.qqPayInfo = QQPayInfo.getQQPayInfo(result, app.pay2.CommonData.getInstance().key);
					this.task.activity.qqConfig = this.task.config;
					this.task.activity.startQqSdkPay(this.task.activity.qqPayInfo, this.task.config);
				} else {
					this.task.activity.showAlert2("跳转QQ失败", "请重新尝试，或联系在线客服。");
				}
				// The dialog is dismissed on both success and failure.
				this.task.dialog.dismiss();
			}
		}
	}

	/**
	 * Started on a new Thread by startWxPay; mirrors QqOrderTask for WeChat, using the WeChat
	 * endpoint and key.
	 */
	static class WeChatOrderTask implements Runnable {

		final YXPreviewPayActivity activity;
		final String params;
		final WxPayConfig config;
		final ProgressDialog dialog;

		WeChatOrderTask(YXPreviewPayActivity activity, String params, WxPayConfig config, ProgressDialog dialog) {
			this.activity = activity;
			this.params = params;
			this.config = config;
			this.dialog = dialog;
		}

		@Override
		public void run() {
			String raw = EncryptUtils.postBody(WxPayConfig.UNIFIED_ORDER, this.params);
			WxPrepayResult result = WxPrepayResult.parse(raw);
			this.activity.activity2.runOnUiThread(new WeChatOrderResultTask(this, result));
		}

		static class WeChatOrderResultTask implements Runnable {

			final WeChatOrderTask task;
			final WxPrepayResult result;

			WeChatOrderResultTask(WeChatOrderTask task, WxPrepayResult result) {
				this.task = task;
				this.result = result;
			}

			@Override
			public void run() {
				if (WxPrepayResult.isSuccess(result)) {
					// Cached so that a retry at the same price skips a new prepay request.
					this.task.activity.wxPayInfo = WxPayRequest.getWXPayInfo(result, CommonData.getInstance().key);
					this.task.activity.wxConfig = this.task.config;
					this.task.activity.startWxSdkPay(this.task.activity.wxPayInfo, this.task.config);
				} else {
					this.task.activity.showAlert2("跳转微信失败", "请重新尝试，或联系在线客服。");
				}
				this.task.dialog.dismiss();
			}
		}
	}

	/**
	 * Runs on the UI thread once payV2 returns, and queries only if a result file exists and the
	 * wait dialog is still showing.
	 */
	private void scheduleAliPayCheck() {
		final File resultFile = CryptoUtil.getResultFile(this);
		if (!resultFile.exists() || !this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog.setMessage("等待支付结果...");
		// The 500 ms delay is checked again at fire time, so a cancel or destroy in between skips
		// the query.
		this.handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (destroyed || cancelled) {
					return;
				}
				queryAliPayResult(resultFile);
			}
		}, 500);
	}

	/**
	 * Decrypts the stored order data, asks the server about the Alipay order, and routes the
	 * answer to handleQueryResult unless the user cancelled.
	 */
	final void queryAliPayResult(File file) {
		String orderData = readResultFile(file);
		PayQueryUtil.queryAliOrderAsync(activity2, aliConfig, orderData, new PayCallback() {
			@Override
			public void onResult(boolean success, PayResult result) {
				if (cancelled) {
					return;
				}
				handleQueryResult(success, PayType.ali);
			}
		});
	}

	/**
	 * Same pattern as queryAliPayResult, using qqConfig and reporting PayType.qq.
	 */
	final void queryQqPayResult(File file) {
		String orderData = readResultFile(file);
		PayQueryUtil.queryQqOrderAsync(activity2, qqConfig, orderData, new PayCallback() {
			@Override
			public void onResult(boolean success, PayResult result) {
				if (cancelled) {
					return;
				}
				handleQueryResult(success, PayType.qq);
			}
		});
	}

	/**
	 * Same pattern as queryAliPayResult, using wxConfig and reporting PayType.wx.
	 */
	final void queryWxPayResult(File file) {
		String orderData = readResultFile(file);
		PayQueryUtil.queryWxOrderAsync(activity2, wxConfig, orderData, new PayCallback() {
			@Override
			public void onResult(boolean success, PayResult result) {
				if (cancelled) {
					return;
				}
				handleQueryResult(success, PayType.wx);
			}
		});
	}

	/**
	 * Plain notice dialog whose only button just closes it.
	 */
	final void showAlert2(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Called after a success broadcast: the order data is read now, and a query is sent 3 s later
	 * with no callback, so nothing in this class reacts to its answer.
	 */
	private void scheduleDelayedQuery(final PayType payType) {
		File resultFile = CryptoUtil.getResultFile(this.activity2);
		final String orderData = readResultFile(resultFile);
		this.handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (payType == PayType.wx) {
					PayQueryUtil.queryWxOrderAsync(activity2, wxConfig, orderData, null);
				} else if (payType == PayType.ali) {
					PayQueryUtil.queryAliOrderAsync(activity2, aliConfig, orderData, null);
				} else if (payType == PayType.qq) {
					PayQueryUtil.queryQqOrderAsync(activity2, qqConfig, orderData, null);
				}
			}
		}, 3000);
	}

	/**
	 * Asks PayQueryTask to look for an already paid order of this goods across all three configs.
	 * A hit finishes the screen as findOrder; a miss offers to refresh the link or open the
	 * service chat.
	 */
	private void findLostOrder() {
		PayQueryTask task = new PayQueryTask(this.activity2, this.goodsNameText.getText().toString(), this.wxConfig, this.aliConfig, this.qqConfig);
		task.startQuery();
		task.setListener(new FindOrderListener() {
			@Override
			public void onFound(String orderId, PayType payType, boolean ok, String statusMsg) {
				YXPreviewPayActivity.this.finishWithResult(0, "findOrder", payType, orderId, ok, statusMsg);
			}

			@Override
			public void onNotFound() {
				AppUtils.createAlertBuilder(YXPreviewPayActivity.this.activity2, 
						"找回失败", 
						"支付成功没开通功能，请联系在线客服处理", 
						"返回", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Going back re-runs the purchase check and scrolls to and shakes
								// the link.
								updateServiceLink(true);
							}
						}, 
						"在线客服", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CryptoUtil.openServiceChat(YXPreviewPayActivity.this.activity2, wxConfig.qqNumber);
							}
						}).show();
			}
		});
	}

	/**
	 * Relies on PayTypeAdapter.getSelectedItem returning an item, so the pay type list must not be
	 * empty.
	 */
	private PayType getSelectedPayType() {
		return this.payTypeAdapter.getSelectedItem().payType;
	}

	/**
	 * Needs wxConfig, aliConfig and payPrice already set by onCreate, since the texts and handlers
	 * read them directly.
	 */
	private void initViews() {
		this.scrollView = findViewById(R.id.wx_scrollView);
		this.mainLayout = findViewById(R.id.wx_main_layout);
		// The payType extra defaults to 0 and is passed to PayTypeItem.buildList, which decides
		// which row starts out selected.
		int defaultPayType = getIntent().getIntExtra("payType", 0);
		this.goodsNameText = findViewById(R.id.wx_goodsName);
		this.amountText = findViewById(R.id.wx_amount);
		this.serviceText = findViewById(R.id.wx_service);
		this.convertText = findViewById(R.id.wx_pay_convert_text);
		this.totalText = findViewById(R.id.wx_pay_total);
		this.payListView = findViewById(R.id.wx_pay_listview);
		this.payTypeAdapter = new PayTypeAdapter(this.activity2, com.yx.infos.PayTypeItem.buildList(defaultPayType));
		this.payListView.setAdapter(this.payTypeAdapter);
		AppUtils.fixListViewHeight(this.payListView);
		this.couponLayout = findViewById(R.id.wx_pay_coupon);
		this.payButton = findViewById(R.id.wx_pay_button);
		// Drops everything from the first slash, for example "VIP/month" becomes "VIP"; this
		// trimmed name is the goods name used in queries and records.
		String displayName = this.wxConfig.body.replaceAll("/.*", "");
		this.goodsNameText.setText(displayName);
		showPayAmount(this.payPrice);
		// amountText keeps the config price while totalText, set just above, shows the payable
		// amount after discounts.
		this.amountText.setText("￥" + this.wxConfig.price);
		this.payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The server-side restriction is checked first, then the local forbid file; either
				// one blocks the payment.
				if (payLimit != null && payLimit.enabled) {
					showAlert2("禁止交易", "交易被限制，请点击联系在线客服咨询！");
					return;
				}

				if (AppStorage.hasForbidFile(activity2)) {
					showAlert2("禁止支付", "交易被限制，详情请点击右上角联系客服。");
					return;
				}
				String payTypeName = PayType.getPayType(getSelectedPayType());
				buildAlertDialog("提示", 
						"跳转至【" + payTypeName + "】进行支付，是否继续？", 
						"继续", 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passing null skips the redeem-code path and goes to the per-pay-type
						// branch.
						startPay(null);
					}
				}, "取消", null)
				.show();
			}
		});
		// Consumes the long press only when the forbid file exists, and then offers to clear the
		// stored user info.
		this.payButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean forbidden = AppStorage.hasForbidFile(activity2);
				if (forbidden) {
					buildAlertDialog("提示", 
							"解除支付限制", 
							"解除", 
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PaySdk.clearUserInfo(activity2);
						}
					}, "取消", null)
					.show();
				}
				return forbidden;
			}
		});
		// Hidden until updateServiceLink decides which text to show.
		this.serviceText.setVisibility(View.INVISIBLE);
		this.serviceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current text decides the action: the find-order link text leads to
				// findLostOrder, while the service number text opens the chat.
				if (serviceText.getText().toString().contains("找回")) {
					AppUtils.createAlertBuilder(activity2, "说明", 
							"支付成功后没有开通，请使用【找回订单】。\n\n如找回失败，请点击右上角联系客服处理。", 
							"找回订单", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									findLostOrder();
								}
							}, "取消", null).show();
				} else {
					CryptoUtil.openServiceChat(activity2, wxConfig.qqNumber);
				}
			}
		});
		this.couponLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConvert) {
					if (AppStorage.hasForbidFile(activity2)) {
						showAlert2("禁止支付", "交易被限制，详情请点击右上角联系客服。");
						return;
					}
					// The redeem dialog gets the current payPrice and the redeem URL kept in
					// aliConfig.
					RedeemDialog.showRedeemDialog(activity2, payPrice, aliConfig.convertUrl, new ConvertListener() {
						@Override
						public void onConverted(final float discount2, final String code) {
							// A zero or negative discount is ignored and leaves the price and
							// coupon row as they were.
							if (discount2 <= 0) {
								return;
							}
							discount = discount2;
							Spanned str = Html.fromHtml("兑换码" + "<font color='red'>优惠" + discount2
									+ "元</font>");
							convertText.setText(str);
							// The code is kept as a tag so the pending record, the pay record and
							// the result Intent can all report it.
							convertText.setTag(code);
							// Example: 9.9 minus 3.0 gives about 6.9 in float; a discount larger
							// than the price is clamped to 0 below.
							payPrice -= discount2;
							if (payPrice < 0) {
								payPrice = 0;
							}
							// Rounding through BigDecimal HALF_UP to two decimals turns float
							// noise such as 6.8999996 back into 6.9.
							BigDecimal bigDecimal = new BigDecimal(payPrice);
							payPrice = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
							showPayAmount(payPrice);
							// Disabling the row allows only one code per visit.
							couponLayout.setEnabled(false);
							if (payPrice == 0) {
								// Fully covered by the code: finish without a payment
								startPay(code);
							}
						}
					});
				}
			}
		});
		// Without redeem support the total and coupon rows are hidden entirely.
		if (!isConvert) {
			this.totalText.setVisibility(View.GONE);
			this.couponLayout.setVisibility(View.GONE);
		}
		PaySdk.fetchUserInfo(this.activity2, new RestrictionListener() {
			@Override
			public void onLoaded(BoolFlag payLimit) {
				YXPreviewPayActivity.this.payLimit = payLimit;
			}
		});
	}

	/**
	 * Checks whether this goods was already bought and sets the service text from the answer. It
	 * also pushes the text down when the layout is shorter than the window; for example, content
	 * 1800 px and layout 1500 px adds 300 to the top margin.
	 */
	private void updateServiceLink(final boolean shouldScroll) {
		PayQueryUtil.checkPurchasedAsync(this.activity2, this.goodsNameText.getText().toString(), new PayCallback() {
			@Override
			public void onResult(boolean success, PayResult result) {
				View decorView = activity2.getWindow().findViewById(android.R.id.content);
				if (mainLayout.getHeight() < decorView.getHeight()) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) serviceText.getLayoutParams();
					params.topMargin = params.topMargin + (decorView.getHeight() - mainLayout.getHeight());
				}
				// The find-order link appears only when the check succeeded and isFindOrder is
				// set; otherwise the service number is written but kept invisible.
				if (success && isFindOrder) {
					Spanned str = Html.fromHtml("<a href='javascript(0)'><u>" + "找回订单" + "</u></a>");
					serviceText.setText(str);
					serviceText.setVisibility(View.VISIBLE);
					if (shouldScroll) {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						// 25 cycles within the 2000 ms animation gives one 80 ms swing each.
						Animation translateAnimation = createShakeAnimation(25);
						serviceText.startAnimation(translateAnimation);
					}
				} else {
					serviceText.setText("在线QQ客服：" + wxConfig.qqNumber);
					serviceText.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Builds a new spinner dialog each time and resets cancelled. Back and outside touches can't
	 * close it, so only the optional cancel button can, which clears the pending state and sets
	 * cancelled.
	 */
	final void showProgressDialog(boolean allowCancel) {

		this.cancelled = false;

		this.progressDialog = new ProgressDialog(activity2);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage("正在跳转...");
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		if (allowCancel) {
			this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CryptoUtil.clearPendingState(activity2);
					cancelled = true;
				}
			});
		}
		this.progressDialog.show();
	}

	/**
	 * A non-empty code in redeem mode takes the code-only finish path. Otherwise the selected pay
	 * type is charged only while payPrice is above 0, and a config is rebuilt when its price
	 * differs from payPrice, for example after a discount. With a price of 0 and no code, nothing
	 * happens.
	 */
	private void startPay(String code) {
		if (this.isConvert && !TextUtils.isEmpty(code)) {
			showProgressDialog(false);
			this.handler3.postDelayed(new ConvertVerifyTask(this, code), 0);
			return;
		}
		if (this.payPrice > 0 && getSelectedPayType() == PayType.wx) {
			WxPayConfig sourceWx = this.wxConfig;
			if (sourceWx.price != this.payPrice) {
				WxPayConfig wxConfig = WxPayConfig.getWXConfig(this.activity2, sourceWx.body, this.payPrice);
				startWxPay(wxConfig);
			} else {
				startWxPay(sourceWx);
			}
		} else if (this.payPrice > 0 && getSelectedPayType() == PayType.ali) {
			AliOrderConfig aliSource = this.aliConfig;
			if (aliSource.price != this.payPrice) {
				// Only the Alipay branch stores the rebuilt config at once; startWxPay and
				// QqOrderResultTask store theirs.
				this.aliConfig = AliOrderConfig.getAliConfig(this.activity2, aliSource.subject, this.payPrice);
			}
			startAliPay(this.aliConfig);
		} else if (this.payPrice > 0 && getSelectedPayType() == PayType.qq) {
			PayConfig qqSource = this.qqConfig;
			if (qqSource.price != this.payPrice) {
				PayConfig qqConfig = PayConfig.getQQConfig(this.activity2, qqSource.body, this.payPrice);
				startQqPay(qqConfig);
			} else {
				startQqPay(qqSource);
			}
		}
	}

	/**
	 * Runs on resume for QQ only. The first time after a payment starts it marks queryScheduled,
	 * even when the file check then fails, and posts a query if the result file exists and the
	 * wait dialog shows. Later resumes just dismiss the dialog.
	 */
	private void checkQqResumeResult() {
		if (getSelectedPayType() != PayType.qq) {
			return;
		}
		if (!this.queryScheduled) {
			this.queryScheduled = true;
			final File resultFile = CryptoUtil.getResultFile(this);
			if (!resultFile.exists() || !this.progressDialog.isShowing()) {
				return;
			}
			this.progressDialog.setMessage("等待支付结果...");
			this.handler3.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (destroyed || cancelled) {
						return;
					}
					queryQqPayResult(resultFile);
				}
			}, 500);
		} else if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Returns the decrypted content of the result file written during payment.
	 */
	private String readResultFile(File file) {
		String encrypted = AppUtils.readFile(file.getAbsolutePath());
		return CryptoUtil.decrypt(encrypted);
	}

	/**
	 * Registered in onCreate for the WeChat and QQ app ids as actions; the broadcast's code extra
	 * reports the SDK outcome, with -1 when it is missing.
	 */
	public class WXPayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			YXPreviewPayActivity.this.activity2.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int code = intent.getIntExtra("code", -1);
					if (code == 0) {
						// Setting the flag first makes the next resume check dismiss the dialog
						// instead of querying again.
						queryScheduled = true;
						scheduleDelayedQuery(getSelectedPayType());
					}
					String action = intent.getAction();
					if (action != null) {
						// The action tells which SDK answered, so a success is reported under
						// WeChat or QQ.
						if (action.equals(CommonData.getInstance().appId)) {
							handlePayResult(code, PayType.wx);
						} else if (action.equals(app.pay2.CommonData.getInstance().appId)) {
							handlePayResult(code, PayType.qq);
						}
					}
				}
			});
		}
	}

	/**
	 * Called before each SDK hand-off. It writes the encrypted trade number to the pending file,
	 * uploads a waiting record with code -1, and submits the order with status 0.
	 */
	private void recordPendingOrder(String outTradeNo) {
		String code = "";
		Object convertTag = this.convertText.getTag();
		if (convertTag != null) {
			code = convertTag.toString();
		}
		String encrypted = CryptoUtil.encrypt(outTradeNo);
		String pendingPath = CryptoUtil.getPendingFilePath(this.activity2);
		AppUtils.writeFile(pendingPath, encrypted);
		recordPayRecord(-1, "waiting", outTradeNo, false, getSelectedPayType(), code, this.discount);
		String goodsName = this.goodsNameText.getText().toString();
		com.yx.infos.PayOrderInfo payOrderInfo = com.yx.infos.PayOrderInfo.create(this.activity2, outTradeNo, 0, this.payPrice, goodsName, getSelectedPayType().name());
		com.yx.infos.PayOrderInfo.submit(payOrderInfo);
	}

	/**
	 * Uploads one pay record with both the original and the current price, plus the code and
	 * discount.
	 */
	private void recordPayRecord(int code, String msg, String orderId, boolean isFinish, PayType payType, String payCode, float discount) {
		String goodsName = this.goodsNameText.getText().toString();
		com.yx.infos.PayRecordInfo.uploadRecord(this.activity2, goodsName, code, msg, this.originalPrice, this.payPrice, orderId, isFinish, payType, payCode, discount);
	}

	/**
	 * Only code 0 is handled, and other codes are ignored here. The order id starts as the WeChat
	 * trade number and is replaced for Alipay, QQ, or the button tag for redeem payments.
	 */
	private void handlePayResult(int code, PayType payType) {
		if (code == 0) {
			this.progressDialog.dismiss();
			String orderId = this.wxConfig.out_trade_no;
			if (payType == PayType.ali) {
				orderId = this.aliConfig.out_trade_no;
			} else if (payType == PayType.qq) {
				orderId = this.qqConfig.out_trade_no;
			} else if (payType == PayType.convert) {
				orderId = (String) this.payButton.getTag();
			}
			String payCode = "";
			Object convertTag = this.convertText.getTag();
			if (convertTag != null) {
				payCode = convertTag.toString();
			}
			finishWithResult(code, "payOrder", payType, orderId, true, payCode);
		}
	}

	/**
	 * Passes code, message, price, trade number, pay code and pay type back with result -1, which
	 * is Activity.RESULT_OK. It then optionally uploads a finished record, submits the order with
	 * status 1 and closes the screen.
	 */
	final void finishWithResult(int code, String message, PayType payType, String outTradeNo, boolean shouldRecord, String payCode) {
		Intent intent = new Intent();
		intent.putExtra("code", code);
		intent.putExtra("message", message);
		intent.putExtra("price", this.payPrice);
		intent.putExtra("outTradeNo", outTradeNo);
		intent.putExtra("convert", payCode);
		Bundle bundle = new Bundle();
		bundle.putSerializable("payType", payType);
		intent.putExtras(bundle);
		setResult(-1, intent);
		if (shouldRecord) {
			recordPayRecord(code, message, outTradeNo, true, payType, payCode, this.discount);
		}
		String goodsName = this.goodsNameText.getText().toString();
		com.yx.infos.PayOrderInfo payOrderInfo = com.yx.infos.PayOrderInfo.create(this.activity2, outTradeNo, 1, this.payPrice, goodsName, payType.name());
		com.yx.infos.PayOrderInfo.submit(payOrderInfo);
		finish();
	}

	/**
	 * Renders the amount in red through Html.fromHtml.
	 */
	private void showPayAmount(float price) {
		String amount = "需要支付：" + "<font color='red'>" + price + "元</font>";
		totalText.setText(Html.fromHtml(amount));
	}

	/**
	 * Moves the view 25 px sideways and back, cycles times within 2000 ms.
	 */
	public static Animation createShakeAnimation(int cycles) {
		TranslateAnimation tranAnim = new TranslateAnimation(0, 25, 0, 0);
		tranAnim.setInterpolator(new CycleInterpolator(cycles));
		tranAnim.setDuration(2000);// 震动时间
		tranAnim.setRepeatMode(Animation.REVERSE);
		return tranAnim;
	}

	/**
	 * A successful query finishes through handlePayResult. A failed one shows a dialog offering a
	 * delayed retry or clearing the pending state and refreshing the find-order link.
	 */
	private void handleQueryResult(boolean success, PayType payType) {
		if (success) {
			handlePayResult(0, payType);
		} else {
			this.progressDialog.dismiss();
			AlertDialog.Builder builder = AppUtils.createAlertBuilder(this.activity2,
					"支付失败", 
					"没找到支付结果\n\n如支付成功没开通功能，请使用【找回订单】",
					"找回订单", 
					new FindOrderClickListener(this, payType), 
					"取消", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CryptoUtil.clearPendingState(activity2);
							alertDialog = null;
							updateServiceLink(true);
						}
					});
			// Kept so onPause can close it and restart the wait if the user leaves to pay again.
			this.alertDialog = builder.create();
			this.alertDialog.show();
		}
	}

	/**
	 * Checks that Alipay is installed, records the pending order and shows a cancellable wait.
	 * payV2 blocks, so it runs on a worker thread; its return value isn't used, and the outcome
	 * comes from the server query scheduled afterwards.
	 */
	private void startAliPay(final AliOrderConfig orderConfig) {
		if (!CryptoUtil.isAlipayInstalled(this.activity2)) {
			ToastUtil.show(this.activity2, "未安装支付宝", Toast.LENGTH_SHORT);
			return;
		}
		recordPendingOrder(orderConfig.out_trade_no);
		showProgressDialog(true);
		new Thread(new Runnable() {
			public void run() {
				String orderInfo = AliOrderSigner.buildOrderString(orderConfig);
				PayTask payTask = new PayTask(activity2);
				boolean isShowPayLoading = true;
				payTask.payV2(orderInfo, isShowPayLoading);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						scheduleAliPayCheck();
					}
				});
			}
		}).start();
	}

	/**
	 * Records the pending order, resets queryScheduled so the next resume checks the result, and
	 * sends the PayApi to QQ. The serial number comes from the paySerial preference, default 1,
	 * and the callback scheme is qwallet plus the merchant id. If checkParams fails, the wait
	 * dialog is closed and nothing is sent.
	 */
	final void startQqSdkPay(QQPayInfo qqPayInfo, PayConfig qqConfig) {
		recordPendingOrder(qqConfig.out_trade_no);
		this.queryScheduled = false;
		showProgressDialog(true);
		PayApi payApi = new PayApi();
		payApi.appId = qqPayInfo.appId;
		payApi.serialNumber = String.valueOf(PrefsUtils.getInt(this.activity2, "paySerial", 1));
		payApi.callbackScheme = "qwallet" + qqConfig.mch_id;
		payApi.tokenId = qqPayInfo.tokenId;
		payApi.pubAcc = qqPayInfo.pubAcc;
		payApi.pubAccHint = qqPayInfo.pubAccHint;
		payApi.nonce = qqPayInfo.nonce;
		payApi.timeStamp = qqPayInfo.timeStamp;
		payApi.bargainorId = qqPayInfo.bargainorId;
		payApi.sigType = qqPayInfo.sigType;
		payApi.sig = qqPayInfo.sig;
		IOpenApi iOpenApi = OpenApiFactory.getInstance(this.activity2, qqConfig.appid);
		boolean checkParams = payApi.checkParams() ;
		if (checkParams) {
			iOpenApi.execApi(payApi);
		} else {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * If QQ supports pay, a new prepay order is fetched when none is cached or the cached price
	 * differs; otherwise the cached prepay info is reused.
	 */
	private void startQqPay(PayConfig qqConfig) {
		IOpenApi openApi = OpenApiFactory.getInstance(this.activity2, qqConfig.appid);
		if (!openApi.isMobileQQSupportApi("pay")) {
			ToastUtil.show(this.activity2, "未安装QQ", Toast.LENGTH_SHORT);
		} else if (this.qqPayInfo == null || this.qqConfig.price != qqConfig.price) {
			ProgressDialog progress = ProgressDialog.show(this.activity2, "", "跳转QQ，请稍等...");
			app.pay2.CommonData qqCommon = app.pay2.CommonData.getInstance();
			String params = CryptoUtil.buildQqParams(qqConfig, qqCommon.key);
			params = PayEncoder.encode(params, false);
			new Thread(new QqOrderTask(this, params, qqConfig, progress)).start();
		} else {
			startQqSdkPay(this.qqPayInfo, qqConfig);
		}
	}

	/**
	 * Records the pending order, resets queryScheduled, shows the cancellable wait and sends the
	 * PayReq built from the prepay result to WeChat.
	 */
	final void startWxSdkPay(WxPayRequest wxPayInfo, WxPayConfig wxConfig) {
		recordPendingOrder(wxConfig.out_trade_no);
		this.queryScheduled = false;
		showProgressDialog(true);
		IWXAPI api = WXAPIFactory.createWXAPI(this.activity2, wxPayInfo.appId);
		PayReq req = new PayReq();
		req.appId = wxPayInfo.appId;
		req.partnerId = wxPayInfo.partnerId;
		req.prepayId = wxPayInfo.prepayId;
		req.packageValue = wxPayInfo.packageValue;
		req.nonceStr = wxPayInfo.nonceStr;
		req.timeStamp = wxPayInfo.timeStamp;
		req.sign = wxPayInfo.sign;
		api.sendReq(req);
	}

	/**
	 * Stores the config before the prepay request, so handlePayResult later reads the matching
	 * out_trade_no; a cached prepay at the same price skips the request.
	 */
	private void startWxPay(WxPayConfig wxConfig) {
		if (!CryptoUtil.isWeChatInstalled(this.activity2)) {
			ToastUtil.show(this.activity2, "未安装微信", Toast.LENGTH_SHORT);
			return;
		}
		if (this.wxPayInfo == null || this.wxConfig.price != wxConfig.price) {
			this.wxConfig = wxConfig;
			ProgressDialog progress = ProgressDialog.show(this.activity2, "", "跳转微信，请稍等...");
			CommonData wxCommon = CommonData.getInstance();
			String params = CryptoUtil.buildWxParams(wxConfig, wxCommon.key);
			params = PayEncoder.encode(params, false);
			new Thread(new WeChatOrderTask(this, params, wxConfig, progress)).start();
		} else {
			startWxSdkPay(this.wxPayInfo, wxConfig);
		}
	}

	/**
	 * WeChat counterpart of checkQqResumeResult, with the same first-resume query and later-resume
	 * dismiss rules.
	 */
	private void checkWxResumeResult() {
		if (getSelectedPayType() != PayType.wx) {
			return;
		}
		if (!this.queryScheduled) {
			this.queryScheduled = true;
			final File resultFile = CryptoUtil.getResultFile(this);
			if (!resultFile.exists() || !this.progressDialog.isShowing()) {
				return;
			}
			this.progressDialog.setMessage("等待支付结果...");
			this.handler3.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (destroyed || cancelled) {
						return;
					}
					queryWxPayResult(resultFile);
				}
			}, 500);
		} else if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

	}

	/**
	 * Single-choice list of pay types; the selection lives in each item's selected flag rather
	 * than in the ListView.
	 */
	public static class PayTypeAdapter extends BaseAdapter {

		private Context context;
		private List<com.yx.infos.PayTypeItem> items;

		public PayTypeAdapter(Context context, List<com.yx.infos.PayTypeItem> list) {
			this.context = context;
			this.items = list;
		}

		/**
		 * Returns the first selected item; if none is selected it returns the last item, and null
		 * for an empty list.
		 */
		public com.yx.infos.PayTypeItem getSelectedItem() {
			com.yx.infos.PayTypeItem item = null;
			for (int i = 0; i < this.items.size(); i++) {
				item = this.items.get(i);
				if (item.selected) {
					break;
				}
			}
			return item;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, final ViewGroup arg2) {
			// Reuses the recycled row view when given one; texts and the click listener are set
			// again on every bind.
			if (view == null) {
				view = LayoutInflater.from(this.context).inflate(R.layout.wx_preview_pay_item, null);
			}
			final com.yx.infos.PayTypeItem item = this.items.get(position);
			LinearLayout payLayout = (LinearLayout) ViewUtils.find(view, R.id.wx_pay_item);
			ImageView payIcon = (ImageView) ViewUtils.find(view, R.id.wx_pay_icon);
			TextView payText = (TextView) ViewUtils.find(view, R.id.wx_pay_text);
			TextView recommendText = (TextView) ViewUtils.find(view, R.id.wx_recommend_text);
			CheckBox checkBox = (CheckBox) ViewUtils.find(view, R.id.wx_pay_checkBox);
			payIcon.setImageResource(item.iconRes);
			payText.setText(item.label);
			checkBox.setChecked(item.selected);
			// The checkbox only shows state; row clicks change the selection.
			checkBox.setClickable(false);
			if (item.highlighted) {
				recommendText.setVisibility(View.GONE);
			} else {
				recommendText.setVisibility(View.GONE);
			}
			payLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing every flag before setting this one keeps exactly one row selected.
					for (int i = 0; i < items.size(); i++) {
						items.get(i).selected = false;
					}
					item.selected = true;
					notifyDataSetChanged();
				}
			});
			// The selected row is disabled, so tapping it again does nothing.
			payLayout.setEnabled(!item.selected);
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpreview_pay);
		this.activity2 = this;
		this.payReceiver = new WXPayReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommonData.getInstance().appId);
		intentFilter.addAction(app.pay2.CommonData.getInstance().appId);
		// From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.payReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.payReceiver, intentFilter);
		}
		Intent intent = getIntent();
		this.isConvert = intent.getBooleanExtra("isConvert", false);
		this.isFindOrder = intent.getBooleanExtra("isFindOrder", true);
		this.wxConfig = (WxPayConfig) intent.getSerializableExtra("wxConfig");
		this.aliConfig = (AliOrderConfig) intent.getSerializableExtra("aliConfig");
		this.qqConfig = (PayConfig) intent.getSerializableExtra("qqConfig");
		// Reads wxConfig.price directly, so the wxConfig extra must be present; both prices start
		// equal.
		this.originalPrice = this.payPrice = this.wxConfig.price;
		initViews();
		setTitle("提交订单");
		enableHomeUpWithListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wx_menu, menu);
		// Posted so the menu's help view exists before the long-press handler is attached to it.
		handler3.post(new Runnable() {
			@Override
			public void run() {
				View helpView = findViewById(R.id.wx_pay_help);
				helpView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (isConvert) {
							PaySdk.openRecordActivity(activity2);
						}
						return true;
					}
				});
			}
		});
		// First purchase check, without scrolling or shaking.
		updateServiceLink(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.payReceiver != null) {
			unregisterReceiver(this.payReceiver);
		}
		this.destroyed = true;
		// handler3 still runs posted work after onDestroy, so the pending state is cleared 1.5 s
		// later.
		handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				CryptoUtil.clearPendingState(activity2);
			}
		}, 1500);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.wx_pay_help) {
			Intent intent = new Intent();
			intent.setClass(this.activity2, YXWebViewActivity.class);
			intent.putExtra("title", "支付帮助");
			// The help page gets the service QQ number as a query parameter.
			intent.putExtra("url", WxPayConfig.HELP_URL + "?qq=" + this.wxConfig.qqNumber);
			startActivity(intent);
		} else if (itemId == R.id.wx_pay_service) {
			CryptoUtil.openServiceChat(this.activity2, this.wxConfig.qqNumber);
		} else if (itemId == R.id.wx_pay_complaint) {
			PaySdk.showPaymentComplaint(this.activity2);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If the failure dialog is open when the user leaves during a WeChat or QQ payment, it is
	 * replaced by a new wait dialog and queryScheduled is cleared, so the next resume queries
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.paused = true;
		PayType payType = getSelectedPayType();
		if (payType == PayType.wx || payType == PayType.qq) {
			if (this.alertDialog != null) {
				this.alertDialog.dismiss();
				this.alertDialog = null;
				this.queryScheduled = false;
				showProgressDialog(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.paused = false;
		// Waits 900 ms before checking, skipping if paused again; each check returns early unless
		// its pay type is the selected one.
		this.handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (paused) {
					return;
				}
				checkWxResumeResult();
				checkQqResumeResult();
			}
		}, 900);
	}
}
