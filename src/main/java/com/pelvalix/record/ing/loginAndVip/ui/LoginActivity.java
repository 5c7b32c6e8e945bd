/*
 * Runs a login screen where the user enters an account and password, can show or hide the
 * password, ticks an agreement box and can open the privacy or user-agreement pages. A single
 * click handler works out which view was tapped and acts on it. The login button runs checks in a
 * fixed order, then sends a request carrying the encrypted password. On a success code, the user
 * is saved, a UserEvent is posted, a VIP screen may be opened, and the activity finishes with
 * RESULT_OK. Every view lookup goes through a per-activity map cache.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;
import com.rxjava.rxlife.ObservableLife;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.util.PasswordEncryptor;
import com.pelvalix.record.ing.manager.UserManager;
import com.pelvalix.record.ing.loginAndVip.model.ApiModel;
import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.loginAndVip.model.UserEvent;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import l.f.i.r;
import l.f.i.t;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

public final class LoginActivity extends BaseActivity {
    /**
     * Read from the "isBuy" intent extra in init and checked only after a successful login, to
     * decide whether to open VipActivity.
     */
    private boolean buyIntent;
    /**
     * Keyed by layout resource id and created lazily on the first lookup.
     */
    private HashMap viewCache;

    /**
     * Looks the id up in the map first and falls back to findViewById, storing the result. For
     * example, the first call for the password field misses and stores the view, and later calls
     * return the stored view.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        // A stored null is not treated as a hit, so an id with no view is looked up again on every
        // call.
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(id, found);
        return found;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_login;
    }

    @Override
    protected boolean isTopBarEnabled() {
        return true;
    }

    /**
     * Adds a back button that finishes the activity and makes the top bar background fully
     * transparent.
     */
    @Override
    protected void init() {
        ((QMUITopBarLayout) findViewCached(ResourceIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LoginActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) findViewCached(ResourceIds.topBar)).setBackgroundAlpha(0);
        // Defaults to false when the extra is absent.
        this.buyIntent = getIntent().getBooleanExtra("isBuy", false);
    }

    /**
     * Compares the tapped view with each cached view in turn. A view that matches none of them is
     * ignored.
     */
    public final void loginBtnClick(View view) {
        if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp))) {
            QMUIAlphaImageButton toggle = (QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp);
            QMUIAlphaImageButton toggleState = (QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp);
            // Flips the toggle. The selected state means the password is shown in plain text, and
            // the icon below follows it.
            toggle.setSelected(!toggleState.isSelected());
            QMUIAlphaImageButton current = (QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp);
            if (current.isSelected()) {
                ((QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                EditText passwordText = (EditText) findViewCached(ResourceIds.et_password);
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton) findViewCached(ResourceIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                EditText passwordText = (EditText) findViewCached(ResourceIds.et_password);
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            ((EditText) findViewCached(ResourceIds.et_password)).setSelection(((EditText) findViewCached(ResourceIds.et_password)).length());
        } else if (Intrinsics.areEqual(view, (QMUIAlphaImageButton) findViewCached(ResourceIds.loginButton))) {
            validateAndLogin();
        } else if (Intrinsics.areEqual(view, (LinearLayout) findViewCached(ResourceIds.agreeLayout))) {
            ImageView agree = (ImageView) findViewCached(ResourceIds.agree);
            ImageView agreeState = (ImageView) findViewCached(ResourceIds.agree);
            // The agreement state lives only in this ImageView's selected flag, which
            // validateAndLogin reads.
            agree.setSelected(!agreeState.isSelected());
            ImageView current = (ImageView) findViewCached(ResourceIds.agree);
            ((ImageView) findViewCached(ResourceIds.agree)).setImageResource(current.isSelected() ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
        } else if (Intrinsics.areEqual(view, (TextView) findViewCached(ResourceIds.privacyPolicy))) {
            // The privacy link passes 0 and the user-agreement link passes 1 to the same launcher.
            PrivacyActivity.Companion.launch(this, 0);
        } else if (Intrinsics.areEqual(view, (TextView) findViewCached(ResourceIds.userAgreement))) {
            PrivacyActivity.Companion.launch(this, 1);
        }
    }

    /**
     * Checks run in order: account, then password, then agreement. The first failing check shows
     * its warning on agreeLayout and stops, so doLogin runs only when all three pass.
     */
    private final void validateAndLogin() {
        EditText accountText = (EditText) findViewCached(ResourceIds.et_account);
        String account = accountText.getText().toString();
        // Stays true unless the password field holds at least one character.
        boolean passwordEmpty = true;
        if (account.length() == 0) {
            showWarning((LinearLayout) findViewCached(ResourceIds.agreeLayout), "请输入账号");
            return;
        }
        EditText passwordText = (EditText) findViewCached(ResourceIds.et_password);
        String password = passwordText.getText().toString();
        if (password.length() != 0) {
            passwordEmpty = false;
        }
        if (passwordEmpty) {
            showWarning((LinearLayout) findViewCached(ResourceIds.agreeLayout), "请输入密码");
            return;
        }
        ImageView imageView = (ImageView) findViewCached(ResourceIds.agree);
        Intrinsics.checkNotNull(imageView);
        // An unticked agreement box blocks login even when both fields are filled.
        if (imageView.isSelected()) {
            doLogin(account, password);
        } else {
            showWarning((LinearLayout) findViewCached(ResourceIds.agreeLayout), "请阅读并勾选用户协议");
        }
    }

    private final void doLogin(String account, final String password) {
        showLoading("正在登录...");
        // The same encrypted value is sent as "pwd" and later stored on the saved user, so the
        // plain password is never kept.
        final String encryptedPassword = PasswordEncryptor.encrypt(password);
        t param = r.p("api/dologin");
        param.s("appid", "YOUR_APP_ID");
        param.s("username", account);
        param.s("pwd", encryptedPassword);
        param.s("packageName", App.getInstance().getPackageName());
        ((ObservableLife) param.b(ApiModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel model) {
                LoginActivity.this.hideLoading();
                // Only code 200 counts as success. Any other code shows the server's message, or a
                // network-error text when that message is empty.
                if (model.getCode() == 200) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = model.getObj();
                    user.setPassword(encryptedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // For example, if the screen was opened with isBuy true and the user has isVip
                    // 0, VipActivity starts before this screen closes. If isVip is 1, the screen
                    // just finishes.
                    if (LoginActivity.this.buyIntent && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(LoginActivity.this, VipActivity.class, new Pair[0]);
                    }
                    // Tells the caller that login succeeded.
                    LoginActivity.this.setResult(Activity.RESULT_OK);
                    LoginActivity.this.finish();
                } else if (TextUtils.isEmpty(model.getMsg())) {
                    LoginActivity.this.showError((LinearLayout) LoginActivity.this.findViewCached(ResourceIds.agreeLayout), "网络异常，请重试！");
                } else {
                    LoginActivity.this.showError((LinearLayout) LoginActivity.this.findViewCached(ResourceIds.agreeLayout), model.getMsg());
                }
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable e) {
                LoginActivity.this.hideLoading();
                // Any failure in the request or in parsing ends here with a generic login-failed
                // message.
                LoginActivity.this.showError((LinearLayout) LoginActivity.this.findViewCached(ResourceIds.agreeLayout), "登录失败");
            }
        });
    }
}
