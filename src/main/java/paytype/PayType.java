package paytype;

/**
 * A pay or sign-in channel. The names are stored in pay records and passed in results.
 */
public enum PayType {
    wx, ali, qq, convert, yx;

    /**
     * The channel's name as shown to the user.
     */
    public static String getPayType(PayType payType) {
        if (payType == null) {
            return "";
        }
        switch (payType) {
            case wx:
                return "微信";
            case ali:
                return "支付宝";
            case qq:
                return "QQ钱包";
            case convert:
                return "兑换码";
            case yx:
                return "账号";
            default:
                return payType.name();
        }
    }

    /**
     * The shown name of a stored channel name; the text itself when it names no channel.
     */
    public static String getPayType(String name) {
        PayType payType = toPayType(name);
        return payType == null ? (name == null ? "" : name) : getPayType(payType);
    }

    /**
     * The channel with that name, null when there is none.
     */
    public static PayType toPayType(String name) {
        if (name == null) {
            return null;
        }
        for (PayType payType : values()) {
            if (payType.name().equals(name)) {
                return payType;
            }
        }
        return null;
    }
}
