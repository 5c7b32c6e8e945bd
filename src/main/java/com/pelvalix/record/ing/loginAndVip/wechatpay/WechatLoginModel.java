package com.pelvalix.record.ing.loginAndVip.wechatpay;

/**
 * WeChat's reply to sns/oauth2/access_token.
 */
public class WechatLoginModel {
    public String access_token;
    /**
     * openid is sent with access_token when asking sns/userinfo.
     */
    public String openid;
}
