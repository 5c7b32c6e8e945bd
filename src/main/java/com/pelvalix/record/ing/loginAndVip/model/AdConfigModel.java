/*
 * Read-only reply holder in which fields absent from the reply stay 0 or null. obj therefore needs
 * a null check, as AppConfig does before it reads "qq".
 */
package com.pelvalix.record.ing.loginAndVip.model;

import java.util.Map;

/**
 * The server's reply to api/queryConfigByKey: {code, msg, closeAd, vacation, obj}.
 */
public class AdConfigModel {
    private int code;
    private String msg;
    private int closeAd;
    private int vacation;
    private Map<String, String> obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getCloseAd() {
        return closeAd;
    }

    public int getVacation() {
        return vacation;
    }

    public Map<String, String> getObj() {
        return obj;
    }
}
