/*
 * Shows one of three documents in a web view, chosen by the int "type" extra: 0 (the default) the
 * privacy policy, 2 the purchase notice, any other value the user agreement. The policy is fetched
 * from the server, with a bundled asset used on error or when the reply has no usable content; the
 * other two load straight from assets. A page-finished listener, registered before any load,
 * injects the company name, app name and support QQ into every finished page through JavaScript.
 * It adds extra text for type 2 and for the vivo channel.
 */
package com.pelvalix.record.ing.activity;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.common.AppConfig;
import com.pelvalix.record.ing.loginAndVip.model.PolicyModel;
import com.pelvalix.record.ing.view.ProgressWebView;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import l.f.i.r;
import l.f.i.t;
import org.jetbrains.anko.internals.AnkoInternals;

public final class PrivacyActivity extends BaseActivity {

    /**
     * Static entry point that delegates to Companion.launch, which ignores a null context.
     */
    public static final void start(Context context, int type) {
        Companion.launch(context, type);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    /**
     * Maps view ids to views found by findViewById, filled lazily by getCachedView.
     */
    private HashMap viewCache;

    public View getCachedView(int i) {
        if (viewCache == null) viewCache = (new HashMap());
        View view = (View) viewCache.get(i);
        // A missing id stores null, which reads back as null, so the lookup is simply retried on
        // the next call.
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    @Override
    protected void init() {
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyActivity.this.finish();
            }
        });
        // Read once and captured by the page-finished listener; an absent extra gives 0, the
        // privacy policy.
        final int type = getIntent().getIntExtra("type", 0);
        ProgressWebView progressWebView = (ProgressWebView) getCachedView(ResourceIds.webView);
        WebSettings settings = progressWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        ((ProgressWebView) getCachedView(ResourceIds.webView)).setOnPageFinishedListener(new ProgressWebView.OnPageFinishedListener() {
            @Override
            public final void onPageFinished() {
                ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView))
                        .evaluateJavascript("setCompany('" + PrivacyActivity.this.getString(R.string.companyname) + "')",
                        CompanyScriptCallback.INSTANCE);
                ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView))
                        .evaluateJavascript("textModify('" + PrivacyActivity.this.getString(R.string.app_name) + "')",
                        AppNameScriptCallback.INSTANCE);
                ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView))
                        .evaluateJavascript("setqq('" + AppConfig.customerQq + "')", QqScriptCallback.INSTANCE);
                // Only type 2 gets the setVipContent call.
                if (type == 2) {
                    ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView))
                            .evaluateJavascript("setVipContent('自定义屏幕录制、视频全能编辑、无广告打扰')",
                            VipScriptCallback.INSTANCE);
                }
                // The extra notice is added only when the channel string resource is exactly
                // "vivo".
                if ("vivo".equals(PrivacyActivity.this.getString(R.string.channel))) {
                    ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView))
                            .evaluateJavascript("setNotice('3.若您不想接受个性化广告服务，您可以在【我的-个性化推荐】进行关闭管理。若您选择关闭，您看到的广告数量不会减少，但本产品将不再向您展示个性化广告，您看到的广告将可能与您的偏好相关度降低')",
                            NoticeScriptCallback.INSTANCE);
                }
            }
        });
        // Example: type 1, or any nonzero value other than 2, sets the user agreement title and
        // loads user_agreement.html; the return skips the policy fetch below.
        if (type != 0) {
            QMUITopBarLayout topBar = (QMUITopBarLayout) getCachedView(ResourceIds.topBar);
            String url;
            if (type == 2) {
                topBar.setTitle("购买须知");
                url = "file:///android_asset/vip.html";
            } else {
                topBar.setTitle("用户协议");
                url = "file:///android_asset/user_agreement.html";
            }
            progressWebView.loadUrl(url);
            return;
        }
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).setTitle("隐私政策");
        loadPolicy();
    }

    private final void loadPolicy() {
        // The loading indicator is hidden in each of onNext, onError and onComplete, so any
        // outcome clears it.
        showLoading("加载中...");
        t request = r.p("api/getPolicy");
        request.s("umengid", "com.pelvalix.record.ing");
        ((ObservableLife) request.b(PolicyModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.observers.DisposableObserver<PolicyModel>() {

            // Any failure falls back to the bundled privacy_policy.html.
            @Override
            public void onError(Throwable th) {
                PrivacyActivity.this.hideLoading();
                ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView)).loadUrl("file:///android_asset/privacy_policy.html");
            }

            @Override
            public void onComplete() {
                PrivacyActivity.this.hideLoading();
            }

            @Override
            public void onNext(PolicyModel policyModel) {
                PrivacyActivity.this.hideLoading();
                // Server content is used only when code is 200, obj is present and privContent is
                // non-empty; every other case falls through to the bundled asset.
                if (policyModel.code == 200) {
                    PolicyModel.Obj obj = policyModel.obj;
                    if (obj != null) {
                        String privContent = obj.privContent;
                        if (!TextUtils.isEmpty(privContent)) {
                            // Html.fromHtml(...).toString() turns escaped markup such as
                            // "&lt;p&gt;" back into "<p>" before it is loaded as HTML.
                            String html = Html.fromHtml(privContent).toString();
                            ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            // Returns so the asset fallback below does not replace the loaded
                            // server HTML.
                            return;
                        }
                    }
                }
                ((ProgressWebView) PrivacyActivity.this.getCachedView(ResourceIds.webView)).loadUrl("file:///android_asset/privacy_policy.html");
            }
        });
    }

    /**
     * Holder for the launch helper, reached through the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public final void launch(Context context, int i) {
            // A null context makes this a no-op; type travels as the "type" extra that init reads.
            if (context != null) {
                AnkoInternals.internalStartActivity(context, PrivacyActivity.class, new Pair[]{TuplesKt.to("type", i)});
            }
        }
    }

    public static final Companion Companion = new Companion();
}
