package com.pelvalix.record.ing.loginAndVip.wechatpay;

/**
 * WeChat's reply to sns/userinfo; errcode is set only when the request failed.
 */
public class WechatUserInfo {
    public String openid;
    public String nickname;
    /**
     * Check that errcode is null before using openid and nickname.
     */
    public String errcode;
}
