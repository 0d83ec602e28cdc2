package payment.sdk;

/**
 * What the app tells the pay module besides the platform app ids: PaySdk.initPlatforms takes it
 * and keeps it (getConfig()). initPlatforms also writes the three app ids into it.
 */
public class SdkConfig {
    /** WeChat AppSecret for the WeChat sign-in; also names the sign-in result broadcast. */
    public String wxAppSecret = "";
    /** Sign-in methods offered, one digit each: 1 WeChat, 2 QQ, 3 account; 0 offers all. */
    public int loginType;
    /** Code the register screen asks for; "no-code" asks for none. */
    public String registerCode = "no-code";
    /** Server page asked whether paying is restricted for this user; empty: never restricted. */
    public String payLimitUrl = "";
    /** Start of the redeem-code check's address (the code and the package params follow); empty: none. */
    public String convertUrl = "";

    public String wxAppId = "";
    public String aliAppId = "";
    public String qqAppId = "";
}
