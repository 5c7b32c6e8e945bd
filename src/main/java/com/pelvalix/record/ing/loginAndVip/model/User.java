/*
 * Mutable account bean that UserManager stores as JSON. After a re-login, UserManager sets the
 * stored password on the returned instance.
 */
package com.pelvalix.record.ing.loginAndVip.model;

/**
 * An account as the server sends it in api/dologin and api/doRegister replies.
 */
public class User {
    private String username;
    private String nickName;
    private String password;
    /**
     * UserActivity shows username when this is "1" and nickName for any other value.
     */
    private String loginType;
    /**
     * Only 1 means VIP, both in UserManager.isVip and in UserActivity.
     */
    private int isVip;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }
}
