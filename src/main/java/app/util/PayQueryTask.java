/*
 * Searches locally saved payment records for an order of one item that its channel reports as
 * paid. The constructor shows a non-cancelable progress dialog at once. startQuery then walks the
 * records on a worker thread and queries the channel only for records whose body equals the target
 * id. It reports the first paid one, or reports not found, through the listener on the UI thread.
 * setListener must be called before a result arrives, since both callbacks do nothing while the
 * listener is null, and that includes dismissing the dialog.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.alipay.AliOrderConfig;
import app.alipay.AliOrderResult;
import util.AppUtils;
import app.listener.FindOrderListener;
import app.pay.WxPayConfig;
import app.pay.WxPayResult;
import app.pay2.PayConfig;
import app.pay2.PayQueryResult;
import paytype.PayType;
import com.yx.infos.PayRecordInfo;
import payment.sdk.PaySdk;

import java.util.List;

public class PayQueryTask {
    private Activity activity;
    private String targetId;
    private FindOrderListener listener;
    /**
     * Set by the dialog's button. The worker checks it before each record and after each wait, and
     * notifyResult checks it again before reporting.
     */
    private boolean cancelled;
    private ProgressDialog progressDialog;
    private WxPayConfig wxSource;
    private AliOrderConfig aliSource;
    private PayConfig qqSource;


    public PayQueryTask(Activity activity, String name, WxPayConfig wx, AliOrderConfig ali, PayConfig qq) {
        this.activity = activity;
        this.targetId = name;
        this.wxSource = wx;
        this.aliSource = ali;
        this.qqSource = qq;
        showProgress();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在查找，请稍等...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });
        progressDialog.show();

    }

    /**
     * A cancelled search still dismisses the dialog here but does not deliver onFound.
     */
    private void notifyResult(final String outTradeNo, final PayType payType, final boolean forbid, final String convert) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (!cancelled) {
                        listener.onFound(outTradeNo, payType, forbid, convert);
                    }
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * There is no cancel check here because startQuery only calls this when the search was not
     * cancelled.
     */
    private void notifyNotFound() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNotFound();
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void startQuery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PayRecordInfo> list = PaySdk.loadLocalRecords(activity);
                int count = list.size();
                if (count > 0) {
                    // The maximum is one more than the record count, so the bar never fills while
                    // records are checked; with 4 records the maximum is 5 and progress runs from
                    // 1 to 4.
                    progressDialog.setMax(count + 1);
                    for (int i = 0; i < count; i++) {
                        progressDialog.setProgress(i + 1);
                        if (cancelled) {
                            break;
                        }
                        PayRecordInfo item = list.get(i);
                        // The forbid flag passed on is true when the saved record did not mark the
                        // payment as successful.
                        boolean forbid = !item.paySuccess;
                        String outTradeNo = item.outTradeNo;
                        PayType payType = PayType.toPayType(item.payType);
                        String convert = item.convert;
                        // only records of the searched item are checked with their payment channel
                        if (TextUtils.equals(targetId, item.body)) {
                            // Each matching record waits 3 seconds before its channel query, and
                            // each other record waits 1.2 seconds, so a full scan takes time even
                            // when nothing matches.
                            AppUtils.sleep(3000);
                            if (cancelled) {
                                break;
                            }
                            if (payType == PayType.wx) {
                                if (WxPayResult.isPaySuccess(PayQueryUtil.queryWxOrder(wxSource, outTradeNo))) {
                                    notifyResult(outTradeNo, payType, forbid, convert);
                                    return;
                                }
                            } else if (payType == PayType.ali) {
                                if (AliOrderResult.isPaySuccess(PayQueryUtil.queryAliOrder(aliSource, outTradeNo))) {
                                    notifyResult(outTradeNo, payType, forbid, convert);
                                    return;
                                }
                            } else if (payType == PayType.qq) {
                                if (PayQueryResult.isPaid(PayQueryUtil.queryQqOrder(qqSource, outTradeNo))) {
                                    notifyResult(outTradeNo, payType, forbid, convert);
                                    return;
                                }
                            } else if (payType == PayType.convert) {
                                if (PayQueryUtil.isPaid(activity, outTradeNo)) {
                                    notifyResult(outTradeNo, payType, false, convert);
                                    return;
                                }
                            }
                        } else {
                            AppUtils.sleep(1200);
                        }
                    }
                }
                // The extra 3-second wait also applies when there are no records, so not found is
                // never reported sooner than 3 seconds after start.
                if (!cancelled) {
                    AppUtils.sleep(3000);
                    notifyNotFound();
                }
            }
        }).start();
    }


    public void setListener(FindOrderListener listener) {
        this.listener = listener;
    }

}
