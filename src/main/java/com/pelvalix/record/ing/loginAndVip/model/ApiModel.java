package com.pelvalix.record.ing.loginAndVip.model;

/**
 * The server's reply to account requests: {code, msg, obj}.
 */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Check the code and null before using the user.
     */
    public User getObj() {
        return obj;
    }
}
