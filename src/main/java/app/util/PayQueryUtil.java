/*
 * Checks whether orders are paid. Each sync query builds a signed request from its config and
 * order number, posts it, logs the returned string and parses it into a result type whose static
 * check gives the paid flag. The async wrappers run a query on a new thread and report through
 * notifyCallback on the UI thread. isPaid decides from a remote price lookup, and
 * checkPurchasedAsync from locally stored payment records.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import app.callback.PayCallback;
import callback.PayResult;
import util.AppUtils;
import app.common.CryptoUtil;
import common.EncryptUtils;
import util.PayEncoder;
import app.alipay.AliOrderConfig;
import app.alipay.AliOrderResult;
import app.ordersign.AliOrderSigner;
import app.pay.CommonData;
import app.pay.PayParams;
import app.pay.WxPayConfig;
import app.pay.WxPayResult;
import app.pay2.PayConfig;
import app.pay2.PayQueryResult;
import app.pay2.ReportInfo;
import payment.sdk.PaySdk;

public class PayQueryUtil {

  /**
   * Builds the query content from config and outTradeNo, posts it as a form to config.queryUrl,
   * and logs and parses the string that postForm returns; everything runs on the calling thread.
   */
  public static AliOrderResult queryAliOrder(AliOrderConfig config, String outTradeNo) {
    String content = AliOrderSigner.buildQueryContent(config, outTradeNo);
    String destUrl = EncryptUtils.postForm(config.queryUrl, content);
    DebugLog.logTag(destUrl);
    AliOrderResult orderResult = AliOrderResult.parse(destUrl);
    return orderResult;
  }


  /**
   * Starts a new thread per call; isPaySuccess on the parsed result decides the flag passed with
   * it.
   */
  public static void queryAliOrderAsync(final Activity activity, final AliOrderConfig config,
                                     final String outTradeNo,
                                     final PayCallback callback) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        AliOrderResult orderResult = queryAliOrder(config, outTradeNo);
        notifyCallback(activity, callback, AliOrderResult.isPaySuccess(orderResult), orderResult);
      }
    }).start();
  }


  /**
   * Switches to the UI thread before invoking the callback; a null callback is skipped, but
   * activity must not be null.
   */
  private static void notifyCallback(final Activity activity, final PayCallback callback,
                                      final boolean paid, final PayResult payResult) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.onResult(paid, payResult);
        }
      }
    });
  }


  /**
   * Makes its request on the calling thread. Only order numbers starting with "xONEx" are looked
   * up; all others return false. The response must contain "price" and parse as JSON with a price
   * above 0, so "0.01" gives true and "0" gives false; any exception also yields false.
   */
  public static boolean isPaid(Context context, String orderNo) {
    boolean paid = false;
    try {
      if (orderNo.startsWith("xONEx")) {
        String publicKey = AppUtils.httpGet(CryptoUtil.decode("R0lIRUhFSEFES0NQQ1BIREdKR0hHT0NPREZHTkdCSEFHTENPR0RHUEdOQ1BIQUdJSEFDUEdHR0pHT0dFRURHUEdPSEdHRkhDSEVDT0hBR0lIQURQR0RHUEdPSEdHRkhDSEVETg==")
            + orderNo + AppStorage.getPackageParams(context));
        DebugLog.logTag(publicKey);
        if (publicKey.contains("price")) {
          JSONObject json = new JSONObject(publicKey);
          String price = json.optString("price", "0");
          float priceFloat = Float.parseFloat(price);
          if (priceFloat > 0) {
            paid = true;
          } else {
            paid = false;
          }
        } else {
          paid = false;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return paid;
  }

  /**
   * Reports paid when any locally loaded record's body equals orderNo, where TextUtils.equals
   * treats two nulls as equal. An empty list gives false, and the callback always receives null as
   * its result.
   */
  public static void checkPurchasedAsync(final Activity activity, final String orderNo, final PayCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean purchased = false;
        List<com.yx.infos.PayRecordInfo> records = PaySdk.loadLocalRecords(activity);
        AppUtils.sleep(100L);
        if (records.size() > 0) {
          for (com.yx.infos.PayRecordInfo record : records) {
            if (TextUtils.equals(orderNo, record.body)) {
              purchased = true;
              break;
            }
          }
        }
        if(purchased) {
          notifyCallback(activity, callback, true, null);
        }else{
          notifyCallback(activity, callback, false, null);
        }
      }
    }).start();
  }

  /**
   * Signs a ReportInfo with the key held by app.pay2.CommonData, encodes it with PayEncoder and
   * posts it to PayConfig.ORDER_QUERY. The third argument to create is passed empty, and each call
   * generates a fresh nonce.
   */
  public static PayQueryResult queryQqOrder(PayConfig config, String orderNo) {
    ReportInfo params = ReportInfo.create(config.appid, config.mch_id, "", orderNo,
        CryptoUtil.generateNonceStr());
    String sign = app.pay2.CommonData.getInstance().key;
    String data = CryptoUtil.signPay2Params(params, sign);
    data = PayEncoder.encode(data, false);
    String destUrl = EncryptUtils.postBody(PayConfig.ORDER_QUERY, data);
    DebugLog.logTag(destUrl);
    PayQueryResult orderResult = PayQueryResult.parse(destUrl);
    return orderResult;
  }

  /**
   * Starts a new thread per call; PayQueryResult.isPaid on the parsed result decides the flag.
   */
  public static void queryQqOrderAsync(final Activity activity, final PayConfig config,
                                       final String orderNo,
                                       final PayCallback callback) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        PayQueryResult orderResult = queryQqOrder(config, orderNo);
        notifyCallback(activity, callback, PayQueryResult.isPaid(orderResult), orderResult);

      }
    }).start();
  }

  /**
   * Follows the same flow as queryQqOrder with the app.pay classes: PayParams signed with
   * CommonData's key and posted to WxPayConfig.ORDER_QUERY.
   */
  public static WxPayResult queryWxOrder(WxPayConfig config, String orderNo) {
    PayParams params = PayParams.create(config.appid, config.mch_id, "", orderNo,
        CryptoUtil.generateNonceStr());
    String sign = CommonData.getInstance().key;
    String data = CryptoUtil.signPayParams(params, sign);
    data = PayEncoder.encode(data, false);
    String destUrl = EncryptUtils.postBody(WxPayConfig.ORDER_QUERY, data);
    DebugLog.logTag(destUrl);
    WxPayResult orderResult = WxPayResult.parse(destUrl);
    return orderResult;
  }

  /**
   * Starts a new thread per call; WxPayResult.isPaySuccess on the parsed result decides the flag.
   */
  public static void queryWxOrderAsync(final Activity activity, final WxPayConfig config,
                                        final String orderNo,
                                        final PayCallback callback) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        WxPayResult orderResult = queryWxOrder(config, orderNo);
        notifyCallback(activity, callback, WxPayResult.isPaySuccess(orderResult), orderResult);

      }
    }).start();
  }
}
