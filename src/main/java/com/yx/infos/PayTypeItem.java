/*
 * Builds the ordered list of payment options shown to the user, each with an icon, a label, a pay
 * type and selection flags. A code of 0 gives a default set of three options. Any other code is
 * read digit by digit, and the first resulting entry is preselected and highlighted.
 */
package com.yx.infos;

import com.yx.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppStorage;

public class PayTypeItem {
    public int iconRes;
    public String label;
    public paytype.PayType payType;
    public boolean selected;
    public boolean highlighted;

    public PayTypeItem(int iconRes, String label, paytype.PayType payType, boolean selected, boolean highlighted) {
        this.iconRes = iconRes;
        this.label = label;
        this.payType = payType;
        this.selected = selected;
        this.highlighted = highlighted;
    }

    public static List<PayTypeItem> buildList(int userPayType) {
        List<PayTypeItem> list = new ArrayList<>();
        // For 0 the order is ali, wx, qq, with only ali selected and highlighted.
        if (userPayType == 0) {
            list.add(new PayTypeItem(R.drawable.wx_paytype_alipay, "支付宝", paytype.PayType.ali, true, true));
            list.add(new PayTypeItem(R.drawable.wx_paytype_weixin, "微信", paytype.PayType.wx, false, false));
            list.add(new PayTypeItem(R.drawable.wx_paytype_qqpay, "QQ钱包", paytype.PayType.qq, false, false));
        } else {
            // each digit of the number selects one pay type, in order
            for (String typeKey : AppStorage.splitChars(String.valueOf(userPayType))) {
                if (typeKey.equals("1")) {
                    list.add(new PayTypeItem(R.drawable.wx_paytype_weixin, "微信", paytype.PayType.wx, false, false));
                }
                if (typeKey.equals("2")) {
                    list.add(new PayTypeItem(R.drawable.wx_paytype_alipay, "支付宝", paytype.PayType.ali, false, false));
                }
                if (typeKey.equals("3")) {
                    list.add(new PayTypeItem(R.drawable.wx_paytype_qqpay, "QQ钱包", paytype.PayType.qq, false, false));
                }
            }
            // If no digit matched, the list stays empty and nothing is selected.
            if (list.size() > 0) {
                list.get(0).selected = true;
                list.get(0).highlighted = true;
            }
        }
        return list;
    }
}
