/*
 * Runs WeChat login as a process-wide singleton with two halves. The static requestLogin sends an
 * auth request through the WeChat SDK. When WeChat answers, the entry activity hands the response
 * to onResp on the shared instance, which sorts it into success with the auth code, cancel or
 * failure for the one listener last set. setListener must be called before the answer arrives, or
 * the answer is dropped.
 */
package com.pelvalix.record.ing.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat login through the WeChat SDK: requestLogin sends the auth request, and the SDK's answer (handed to
 * onResp by the WeChat entry activity) reaches the listener.
 */
public final class WechatLoginHelper {
    private static final WechatLoginHelper INSTANCE = new WechatLoginHelper();
    private Listener listener;

    public interface Listener {
        void onSuccess(String code);

        void onCancel();

        void onFailure();
    }

    private WechatLoginHelper() {
    }

    public static WechatLoginHelper getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call makes and registers a fresh IWXAPI for appId; nothing about it is kept on the
     * instance.
     */
    public static void requestLogin(Context context, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        api.sendReq(req);
    }

    public void onResp(BaseResp resp) {
        // Without a listener the response is ignored.
        if (listener == null) {
            return;
        }
        // Success needs both ERR_OK and a SendAuth.Resp; an ERR_OK of any other response type
        // falls through to onFailure.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            listener.onSuccess(((SendAuth.Resp) resp).code);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onCancel();
        } else {
            listener.onFailure();
        }
    }
}
