package com.pelvalix.record.ing.loginAndVip.model;

/**
 * The server's reply to api/getPolicy: {code, msg, obj: {privContent}}.
 */
public class PolicyModel {
    public int code;
    public String msg;
    /**
     * Check that obj is not null before reading privContent.
     */
    public Obj obj;

    public static class Obj {
        public String privContent;
    }
}
