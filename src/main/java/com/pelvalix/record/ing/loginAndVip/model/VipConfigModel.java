package com.pelvalix.record.ing.loginAndVip.model;

/**
 * The server's plain reply {code, msg}, as api/saveContact sends it.
 */
public class VipConfigModel {
    private int code;
    private String msg;

    /**
     * Only code and msg are read from this reply.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
