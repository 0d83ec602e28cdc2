/*
 * Holds the merchant settings shared by payment requests in one static instance: create builds and
 * stores a fresh instance, replacing any earlier one, and getInstance returns it or throws until
 * create has run. PayConfig.getQQConfig reads every order-level setting from here.
 */
package app.pay2;

/**
 * 支付 通用数据类
 */
public class CommonData {
    public String appId;//应用ID
    public String mchId;//商户号
    public String key;//商户支付密钥
    public String feeType;//标价币种
    public String spbillCreateIp;//终端IP
    public String notifyUrl;//通知地址
    public String tradeType;//交易类型
    public String qqNumber;//QQ号

    /**
     * Null until the first create call; each later create call replaces it.
     */
    private static CommonData instance = null;

    public static CommonData create(String appIdParam, String mchIdParam, String keyParam, String feeTypeParam, String spbillCreateIpParam, String notifyUrlParam, String tradeTypeParam, String qqNumberParam) {
        instance = new CommonData();
        instance.appId = appIdParam;
        instance.mchId = mchIdParam;
        instance.key = keyParam;
        instance.feeType = feeTypeParam;
        instance.spbillCreateIp = spbillCreateIpParam;
        instance.notifyUrl = notifyUrlParam;
        instance.tradeType = tradeTypeParam;
        instance.qqNumber = qqNumberParam;
        return instance;
    }

    public static CommonData getInstance() {
        if (instance != null) return instance;
        throw new RuntimeException("commonData is not init.");
    }
}
