/*
 * A UI-less activity that the WeChat SDK starts with WeChat's answer. It lets the SDK parse the
 * launching intent into callbacks on this activity and closes at once. Responses are forwarded to
 * WechatLoginHelper's shared instance, and requests from WeChat are ignored.
 */
package com.pelvalix.record.ing.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pelvalix.record.ing.util.WechatLoginHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The screen the WeChat SDK opens with WeChat's answer: the answer goes to WechatLoginHelper, then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the SDK data from the intent and calls back onReq or onResp on this
        // activity.
        WXAPIFactory.createWXAPI(this, "", false).handleIntent(getIntent(), this);
        // Finishes immediately, so the activity never shows a screen of its own.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatLoginHelper.getInstance().onResp(resp);
    }
}
