/*
 * Checks the pay module's signing and reply parsing offline under Robolectric, which supplies
 * Context and android.util.Base64. Expected signatures are recomputed here independently:
 * xmlFields reads a flat XML body back into fields, merchantSign redoes the MD5 merchant signature
 * with KEY, and the QQ wallet HMAC and Alipay RSA checks are rebuilt with the JDK's Mac and
 * Signature. The module's settings are static, so tests set them before building orders and the
 * @After method clears the Alipay ones.
 */
package com.yx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.alipay.AliOrderConfig;
import app.alipay.AliOrderResult;
import app.common.CryptoUtil;
import app.ordersign.AliOrderSigner;
import app.pay.CommonData;
import app.pay.PayParams;
import app.pay.WxPayConfig;
import app.pay2.PayConfig;
import app.pay2.PayQueryResult;
import app.pay2.PrepayResult;
import app.pay2.QQPayInfo;
import util.SignUtil;

/**
 * The pay module's rules as its classes apply them: the signed order and query bodies of WeChat Pay
 * and the QQ wallet, the QQ wallet's call signature, the Alipay order string, and how the gateways'
 * replies are read.
 */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * Serves as the merchant key of both wallets' bodies and, with "&" appended, as the QQ
     * wallet's HMAC key.
     */
    static final String KEY = "192006250b4c09247ec02edce69f6a2d";

    /**
     * Runs after every test, so the unsigned-order check in the Alipay test never sees a key left
     * by an earlier test.
     */
    @After
    public void forgetAlipayKey() {
        AliOrderConfig.APP_ID = "";
        AliOrderConfig.PRIVATE_KEY = "";
    }

    /** The elements of a flat XML body, in order. */
    static Map<String, String> xmlFields(String xml) {
        // Keeps document order; a name seen twice keeps its last value.
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        // Matches only leaf elements with the same open and close name and no '<' inside, so the
        // <xml> wrapper and CDATA-wrapped values are skipped.
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) {
            // &amp; is undone last so that an escaped "&amp;lt;" comes back as "&lt;" and not "<".
            fields.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return fields;
    }

    /** What the gateway recomputes: MD5 of the other fields, sorted, with the key appended. */
    static String merchantSign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders names by string order; empty values are kept, so this agrees with the
        // module only on bodies that carry no empty element.
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        // For fields a=1 and b=2 this hashes "a=1&b=2&key=" followed by KEY, then upper-cases the
        // hex digest.
        return SignUtil.md5(sb + "key=" + KEY).toUpperCase();
    }

    @Test
    public void merchantSignMatchesTheWeChatPayExample() {
        // The example of WeChat Pay's signing guide; empty values and "sign" itself are left out.
        Map<String, String> params = new HashMap<>();
        params.put("appid", "wxd930ea5d5a258f4f");
        params.put("mch_id", "10000100");
        params.put("device_info", "1000");
        params.put("body", "test");
        params.put("nonce_str", "ibuaiVcKdpRxkhJA");
        params.put("attach", "");
        params.put("sign", "OLD");
        // The empty attach and the old sign are dropped, so five fields enter the hash.
        assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", SignUtil.sign(params, KEY));
    }

    @Test
    public void orderAndQueryBodiesCarryTheirFieldsAndAValidSign() {
        Context context = RuntimeEnvironment.getApplication();
        CommonData.init("wx-app", "1900000109", KEY, "127.0.0.1", "", "APP", "10000");
        // 18.6 yuan becomes 1860 fen; the product name carries an '&' that must be escaped in the
        // XML and comes back through xmlFields.
        WxPayConfig wx = WxPayConfig.getWXConfig(context, "VIP会员-1个月 & more", 18.6f);
        Map<String, String> order = xmlFields(CryptoUtil.buildWxParams(wx, KEY));
        assertEquals("1860", order.get("total_fee"));
        assertEquals("VIP会员-1个月 & more/客服QQ：", order.get("body"));
        assertEquals(wx.out_trade_no, order.get("out_trade_no"));
        assertFalse(order.containsKey("notify_url"));
        assertEquals(merchantSign(order), order.get("sign"));

        // The QQ wallet reads its own CommonData in app.pay2, which adds the currency and a notify
        // URL to its body.
        app.pay2.CommonData.create("qq-app", "1900000110", KEY, "CNY", "127.0.0.1", "https://n.example/qq", "APP", "10000");
        PayConfig qq = PayConfig.getQQConfig(context, "VIP会员-12个月", 58f);
        Map<String, String> qqOrder = xmlFields(CryptoUtil.buildQqParams(qq, KEY));
        assertEquals("5800", qqOrder.get("total_fee"));
        assertEquals("CNY", qqOrder.get("fee_type"));
        assertEquals("https://n.example/qq", qqOrder.get("notify_url"));
        assertEquals(merchantSign(qqOrder), qqOrder.get("sign"));

        // The order query, its slots filled as PayQueryUtil fills them; no transaction id.
        Map<String, String> query = xmlFields(CryptoUtil.signPayParams(
                PayParams.create("wx-app", "1900000109", "", "20240101000000000123456", "NONCE"), KEY));
        // The empty third argument leaves transaction_id out of the body, so the order is looked
        // up by out_trade_no alone.
        assertEquals("wx-app", query.get("appid"));
        assertEquals("1900000109", query.get("mch_id"));
        assertEquals("20240101000000000123456", query.get("out_trade_no"));
        assertEquals("NONCE", query.get("nonce_str"));
        assertFalse(query.containsKey("transaction_id"));
        assertEquals(merchantSign(query), query.get("sign"));
    }

    @Test
    public void qqWalletCallIsSignedWithHmacSha1() throws Exception {
        // return_code is CDATA-wrapped here, so parse must read both plain and CDATA values.
        PrepayResult prepay = PrepayResult.parse("<xml><return_code><![CDATA[SUCCESS]]></return_code>"
                + "<return_msg>SUCCESS</return_msg><appid>qq-app</appid><mch_id>1900000110</mch_id>"
                + "<nonce_str>N1</nonce_str><result_code>SUCCESS</result_code><prepay_id>TOKEN-9</prepay_id></xml>");
        QQPayInfo info = QQPayInfo.getQQPayInfo(prepay, KEY);
        assertEquals("TOKEN-9", info.tokenId);
        assertEquals("1900000110", info.bargainorId);
        assertEquals("HMAC-SHA1", info.sigType);
        // The expected sig is HMAC-SHA1 keyed with KEY plus "&" over the parameters in name order
        // as name=value joined by '&', keeping the empty pubAcc, then Base64 without line breaks.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((KEY + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.encodeToString(mac.doFinal(
                "appId=qq-app&bargainorId=1900000110&nonce=N1&pubAcc=&tokenId=TOKEN-9".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, info.sig);
    }

    @Test
    public void alipayOrderIsSignedWithRsa2OverItsSortedParams() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AliOrderConfig.APP_ID = "2021000000000001";
        // APP_ID is static and set before the config is built; the 18.6 price must appear as
        // "18.60" in the order below.
        AliOrderConfig config = AliOrderConfig.getAliConfig(context, "VIP会员-1个月", 18.6f);
        // Without the app's key nothing is signed.
        assertTrue(AliOrderSigner.buildOrderString(config).endsWith("&sign="));

        // A fresh RSA pair each run; its private half goes in as Base64 of its PKCS#8 encoding.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AliOrderConfig.PRIVATE_KEY = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        List<String> keys = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        String sign = null;
        // Splitting on '&' works because values are URL-encoded; each name ends at the first '='
        // and its value is decoded before re-joining.
        for (String pair2 : AliOrderSigner.buildOrderString(config).split("&")) {
            String name = pair2.substring(0, pair2.indexOf('='));
            String value = URLDecoder.decode(pair2.substring(pair2.indexOf('=') + 1), "UTF-8");
            if (name.equals("sign")) {
                sign = value;
                continue;
            }
            keys.add(name);
            // Rebuilds the signed text from decoded values in received order without sign, as the
            // verify below needs it byte for byte.
            content.append(content.length() == 0 ? "" : "&").append(name).append('=').append(value);
        }
        List<String> sorted = new ArrayList<>(keys);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, keys);
        assertFalse(keys.contains("notify_url"));
        assertTrue(content.toString().contains("\"total_amount\":\"18.60\""));
        assertTrue(content.toString().contains("method=alipay.trade.app.pay"));
        // RSA2 is SHA256withRSA; the sign is read back with Base64.DEFAULT.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(pair.getPublic());
        verify.update(content.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.decode(sign, Base64.DEFAULT)));
    }

    @Test
    public void gatewayRepliesCountAsPaidOnlyWhenEveryStatusSaysSo() {
        // QQ wallet unified order: return_msg must be SUCCESS too; no reply is a failure.
        assertTrue(PrepayResult.isSuccess(PrepayResult.parse(
                "<xml><return_code>SUCCESS</return_code><return_msg>SUCCESS</return_msg><result_code>SUCCESS</result_code></xml>")));
        // A return_msg of "OK" instead of SUCCESS fails even though both codes say SUCCESS.
        assertFalse(PrepayResult.isSuccess(PrepayResult.parse(
                "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code></xml>")));
        assertFalse(PrepayResult.isSuccess(PrepayResult.parse(null)));

        // QQ wallet order query.
        String paid = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><trade_state>SUCCESS</trade_state></xml>";
        assertTrue(PayQueryResult.isPaid(PayQueryResult.parse(paid)));
        // Either trade_state or result_code alone can turn paid off.
        assertFalse(PayQueryResult.isPaid(PayQueryResult.parse(paid.replace("<trade_state>SUCCESS", "<trade_state>NOTPAY"))));
        assertFalse(PayQueryResult.isPaid(PayQueryResult.parse(paid.replace("<result_code>SUCCESS", "<result_code>FAIL"))));
        assertFalse(PayQueryResult.isPaid(PayQueryResult.parse(null)));

        // Alipay order query.
        String ali = "{\"alipay_trade_query_response\":{\"code\":\"10000\",\"msg\":\"Success\",\"trade_status\":\"%s\","
                + "\"out_trade_no\":\"A1\",\"total_amount\":\"18.60\"}}";
        // TRADE_SUCCESS and TRADE_FINISHED both count as paid.
        assertTrue(AliOrderResult.isPaySuccess(AliOrderResult.parse(String.format(ali, "TRADE_SUCCESS"))));
        assertTrue(AliOrderResult.isPaySuccess(AliOrderResult.parse(String.format(ali, "TRADE_FINISHED"))));
        assertFalse(AliOrderResult.isPaySuccess(AliOrderResult.parse(String.format(ali, "WAIT_BUYER_PAY"))));
        // A code other than 10000 fails even with TRADE_SUCCESS, and text that is not JSON fails
        // too.
        assertFalse(AliOrderResult.isPaySuccess(AliOrderResult.parse(String.format(ali, "TRADE_SUCCESS").replace("10000", "40004"))));
        assertFalse(AliOrderResult.isPaySuccess(AliOrderResult.parse("not json")));
        assertEquals("18.60", AliOrderResult.parse(String.format(ali, "TRADE_SUCCESS")).totalAmount);
    }
}
