/*
 * Runs the account sign-up screen, which checks the typed account and password fields locally,
 * then sends a register request and, on success, saves the returned user, posts a UserEvent on
 * EventBus and closes. A second path runs a WeChat OAuth flow: it swaps the auth code for an
 * access token, fetches the profile, then registers with the openid, falling back to a login when
 * the server reports the account already exists. Every view is reached through getCachedView, and
 * the isBuy flag set in init decides whether VipActivity opens after a non-VIP user signs in.
 * Network results come back through RxLife-wrapped subscriptions that call hideLoading and showTip
 * or showErrorTip.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.loginAndVip.model.ApiModel;
import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.loginAndVip.model.UserEvent;
import com.pelvalix.record.ing.loginAndVip.wechatpay.WechatLoginModel;
import com.pelvalix.record.ing.loginAndVip.wechatpay.WechatUserInfo;
import com.pelvalix.record.ing.util.PasswordEncryptor;
import com.pelvalix.record.ing.manager.UserManager;
import com.pelvalix.record.ing.util.WechatLoginHelper;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import l.f.i.r;
import l.f.i.t;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

/**
 * 注册
 * @see LoginActivity
 */
public final class RegisterActivity extends BaseActivity {

    /**
     * Single shared holder for the static start helper, mirroring a Kotlin companion object.
     */
    public static final Companion companion = new Companion();
    public static final class Companion {
        private Companion(){}
        /**
         * Opens this screen with an "isBuy" boolean extra through Anko; a null context is ignored
         * and nothing starts.
         */
        public final void start(Context context, boolean isBuy) {
            if (context == null) return;
            AnkoInternals.internalStartActivity(context, RegisterActivity.class, new Pair[]{
                    TuplesKt.to("isBuy", isBuy)
            });
        }
    }

    /**
     * Static shortcut that forwards to companion.start, so callers need not go through the
     * companion instance.
     */
    public static final void start(Context context, boolean isBuy) {
        companion.start(context, isBuy);
    }

    /**
     * Lazily created map from view id (boxed Integer) to View, filled by getCachedView.
     */
    private HashMap viewCache;
    /**
     * Returns the view for an id, calling findViewById only on the first request and serving later
     * calls from viewCache. If findViewById returns null, that null is stored, but the next get
     * still reads null, so the lookup simply runs again.
     */
    public View getCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View cachedView = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (cachedView == null) {
            cachedView = findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), cachedView);
        }
        return cachedView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_register;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    /**
     * Sets up the top bar, registers the result launcher for LoginActivity, hides the WeChat
     * button, adds the password-login button and reads isBuy. The launcher must be registered
     * here, during setup, because registerForActivityResult is not allowed once the activity is
     * started.
     */
    @Override
    protected void init() {
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).setBackgroundAlpha(0);
        // The callback closes this screen when LoginActivity returns RESULT_OK, so a login done
        // from here also removes the register page underneath.
        final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public final void onActivityResult(ActivityResult it) {
                        // Any other result, such as the user pressing back in LoginActivity,
                        // leaves this screen open.
                        if (it.getResultCode() == Activity.RESULT_OK) {
                            finish();
                        }
                    }

                });

        // 隐藏微信登录按钮
        getCachedView(ResourceIds.wechatLogin).setVisibility(View.GONE);

        // Adds a grey text button on the right of the top bar that switches to LoginActivity.
        Button passwordLoginButton = ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).addRightTextButton("密码登录", R.id.top_bar_right_text);
        passwordLoginButton.setTextColor(Color.parseColor("#AEAEAE"));
        passwordLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // isBuy is read when the button is clicked, not when the listener is built, so it
                // already holds the value assigned at the end of init.
                intent.putExtra("isBuy", isBuy);
                launcher.launch(intent);
            }

        });
        // Creates the WeChat API object for this context and registers the app id given here
        // before any login request is made.
        WXAPIFactory.createWXAPI(this, "", false).registerApp("");
        // Copies the "isBuy" extra set by start; defaults to false when the screen is opened
        // without it.
        isBuy = getIntent().getBooleanExtra("isBuy", false);
    }

    /**
     * True when this screen was opened as part of a purchase, which makes successful sign-ins open
     * VipActivity for non-VIP users.
     */
    private boolean isBuy;
    /**
     * Click handler shared by several views; each branch compares v by reference with a cached
     * view and returns, so at most one action runs per click.
     */
    public final void registerBtnClick(View v) {
        if (v == (QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp)) {
            ImageButton passwordOp = (QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp);
            ImageButton passwordOpState = (QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp);
            // Flips the eye button's selected state. Selected means the password is shown as plain
            // text, and unselected means it is masked.
            passwordOp.setSelected(!passwordOpState.isSelected());
            ImageButton passwordOpSelected = (QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp);
            EditText editText;
            TransformationMethod method;
            // HideReturnsTransformationMethod shows plain text, and PasswordTransformationMethod
            // masks it with dots.
            if (passwordOpSelected.isSelected()) {
                ((QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                editText = (EditText) getCachedView(ResourceIds.etPassword);
                method = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) getCachedView(ResourceIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                editText = (EditText) getCachedView(ResourceIds.etPassword);
                method = PasswordTransformationMethod.getInstance();
            }
            // Changing the transformation method moves the cursor, so the following line puts it
            // back at the end of the text.
            editText.setTransformationMethod(method);
            ((EditText) getCachedView(ResourceIds.etPassword)).setSelection(((EditText) getCachedView(ResourceIds.etPassword)).length());
            return;
        }

        // Same show/hide toggle as above, applied to the confirm-password field and its own eye
        // button.
        if (v == (QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op)) {
            ImageButton password1Op = (QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op);
            ImageButton password1OpState = (QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op);
            password1Op.setSelected(!password1OpState.isSelected());
            ImageButton password1OpSelected = (QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op);
            EditText confirmEditText;
            TransformationMethod confirmMethod;
            if (password1OpSelected.isSelected()) {
                ((QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op)).setImageResource(R.mipmap.login_password_show);
                confirmEditText = (EditText) getCachedView(ResourceIds.etPassword1);
                confirmMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                ((QMUIAlphaImageButton) getCachedView(ResourceIds.password1Op)).setImageResource(R.mipmap.login_password_hide);
                confirmEditText = (EditText) getCachedView(ResourceIds.etPassword1);
                confirmMethod = PasswordTransformationMethod.getInstance();
            }
            confirmEditText.setTransformationMethod(confirmMethod);
            ((EditText) getCachedView(ResourceIds.etPassword1)).setSelection(((EditText) getCachedView(ResourceIds.etPassword1)).length());
            return;
        }

        // The register button starts the local checks, and only valid input goes on to the network
        // call.
        if (v == (QMUIAlphaImageButton) getCachedView(ResourceIds.registerButton)) {
            validateAndRegister();
            return;

        }
        // Reachable only if the WeChat button is shown again, since init sets it to GONE.
        if (v == (QMUIAlphaImageButton) getCachedView(ResourceIds.wechatLogin)) {
            loginWithWechat();
            return;

        }
        // Tapping the agreement row toggles the checkbox; its selected state is what
        // validateAndRegister and loginWithWechat check.
        if (v == (LinearLayout) getCachedView(ResourceIds.agreeLayout)) {
            ImageView agree = (ImageView) getCachedView(ResourceIds.agree);
            ImageView agreeState = (ImageView) getCachedView(ResourceIds.agree);
            agree.setSelected(!agreeState.isSelected());
            ImageView agreeSelected = (ImageView) getCachedView(ResourceIds.agree);
            ((ImageView) getCachedView(ResourceIds.agree)).setImageResource(agreeSelected.isSelected() ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
            return;

        }
        // The privacy text opens PrivacyActivity with 0, and the agreement text below opens it
        // with 1.
        if (v == (TextView) getCachedView(ResourceIds.privacyText)) {
            PrivacyActivity.Companion.launch(this, 0);
            return;

        }
        if (v == (TextView) getCachedView(ResourceIds.agreementText)) {
            PrivacyActivity.Companion.launch(this, 1);
        }

    }

    /**
     * Checks the input in a fixed order and stops at the first failure: account empty, account
     * shorter than 6, password empty, password shorter than 6, passwords differ, agreement not
     * ticked. For example, account "abcdef", password "123456" and confirm "123457" pass the first
     * four checks and stop at the mismatch. Each failure shows a tip anchored at the agreement
     * row.
     */
    private void validateAndRegister() {
        LinearLayout tipAnchor;
        String message;
        EditText accountEditText = (EditText) getCachedView(ResourceIds.etAccount);
        String account = accountEditText.getText().toString();
        // Lengths count UTF-16 chars of the raw text, with no trimming, so six spaces pass the
        // length check.
        if (account.length() == 0) {
            tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
            message = "请输入账号";
        } else if (account.length() < 6) {
            tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
            message = "账号的长度不能少于6个字符";
        } else {
            EditText passwordEditText = (EditText) getCachedView(ResourceIds.etPassword);
            String password = passwordEditText.getText().toString();
            if (password.length() == 0) {
                tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
                message = "请输入密码";
            } else if (password.length() < 6) {
                tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
                message = "密码的长度不能少于6个字符";
            } else {
                EditText confirmEditText = (EditText) getCachedView(ResourceIds.etPassword1);
                // Compares the password with the confirm field exactly, so case and spaces count.
                if (!password.equals(confirmEditText.getText().toString())) {
                    tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
                    message = "密码不一致";
                } else {
                    ImageView agree = (ImageView) getCachedView(ResourceIds.agree);
                    // Every field check has passed, so registration runs only if the agreement is
                    // ticked; registerAccount returns before the tip line.
                    if (agree.isSelected()) {
                        registerAccount(account, password);
                        return;
                    }
                    tipAnchor = (LinearLayout) getCachedView(ResourceIds.agreeLayout);
                    message = "请阅读并勾选用户协议";
                }
            }
        }
        // Reached only on a failed check, with the anchor and message picked by the branch that
        // failed.
        showTip(tipAnchor, message);
    }

    /**
     * Requires the agreement to be ticked, then starts a WeChat authorization and installs a
     * listener that gets the auth code or a cancel or failure signal.
     */
    private void loginWithWechat() {
        ImageView agree = (ImageView) getCachedView(ResourceIds.agree);
        if (!agree.isSelected()) {
            showTip(getCachedView(ResourceIds.agreeLayout), "请阅读并勾选用户协议");
            return;
        }
        // The listener is set right after the request is sent; the callback arrives later, when
        // WeChat returns to the app.
        WechatLoginHelper.requestLogin(this, "");
        WechatLoginHelper.getInstance().setListener(new WechatLoginHelper.Listener() {
            @Override
            public void onSuccess(String code) {
                loginWithWechatCode(code);
            }

            @Override
            public void onCancel() {
                showTip(getCachedView(ResourceIds.agreeLayout), "用户取消");
            }

            @Override
            public void onFailure() {
                showTip(getCachedView(ResourceIds.agreeLayout), "登录失败");
            }
        });
    }

    /**
     * First OAuth step: shows a loading dialog and exchanges the auth code for an access token and
     * openid. The dialog stays up on success, because the next steps close it.
     */
    private void loginWithWechatCode(String code) {
        showLoading("\u6b63\u5728\u767b\u5f55...");
        // The appid and secret are filled with empty strings here; the code is the one WeChat
        // delivered.
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "", "", code);
        ((ObservableLife) r.k(url).b(WechatLoginModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<WechatLoginModel>() {
            @Override
            public final void accept(WechatLoginModel response) {
                // The token response's openid and access_token go straight into the profile
                // request, with no check of the response for an error.
                String openId = response.openid;
                String accessToken = response.access_token;
                fetchWechatUserInfo(openId, accessToken);
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showTip(getCachedView(ResourceIds.agreeLayout), "登录失败，请重试");
            }
        });
    }

    /**
     * Second OAuth step: asks WeChat for the user's profile with the token and openid from the
     * previous step.
     */
    private void fetchWechatUserInfo(String openId, String accessToken) {
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN", accessToken, openId);
        ((ObservableLife) r.k(url).b(WechatUserInfo.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<WechatUserInfo>() {
            @Override
            public final void accept(WechatUserInfo response) {
                // An errcode that is null or empty counts as success; any non-empty errcode hides
                // loading and shows the failure tip.
                String errcode = response.errcode;
                if (errcode != null) {
                    if (!(errcode.length() == 0)) {
                        hideLoading();
                        showTip(getCachedView(ResourceIds.agreeLayout), "登录失败，请重试");
                        return;
                    }
                }
                // The profile is passed on while the loading dialog is still showing.
                registerWechatUser(response);
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showTip(getCachedView(ResourceIds.agreeLayout), "登录失败，请重试");
            }
        });
    }

    /**
     * Registers the WeChat user using the openid as the username and a password derived from that
     * same openid. Code 200 signs the user in, code 1 switches to loginAccount, and any other code
     * shows the server message.
     */
    private void registerWechatUser(final WechatUserInfo userInfo) {
        // Because the password comes only from the openid, the same user always gets the same
        // value, which lets the code-1 fallback log in later.
        final String password = PasswordEncryptor.encrypt(userInfo.openid);
        t params = r.p("api/doRegister");
        params.s("appid", "YOUR_APP_ID");
        params.s("username", userInfo.openid);
        params.s("pwd", password);
        // loginType "2" marks a WeChat sign-up, while registerAccount sends "1".
        params.s("loginType", "2");
        params.s("nickName", userInfo.nickname);
        params.s("packageName", App.getInstance().getPackageName());
        ((ObservableLife) params.b(ApiModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                // hideLoading is called inside each branch, not before the switch, so the dialog
                // stays up through the code-1 fallback until loginAccount closes it.
                if (apiModel.getCode() == 200) {
                    hideLoading();
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(password);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // Sends a new non-VIP user to VipActivity only when the screen was opened for
                    // a purchase, then closes this screen in either case.
                    if (isBuy && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();

                } else if (apiModel.getCode() == 1) {
                    // 账号已存在时直接登录
                    loginAccount(userInfo.openid, userInfo.openid);
                } else {
                    // Falls back to a generic network message when the server sends no msg.
                    hideLoading();
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(getCachedView(ResourceIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        showErrorTip((LinearLayout) getCachedView(ResourceIds.agreeLayout), apiModel.getMsg());
                    }
                }
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showErrorTip(getCachedView(ResourceIds.agreeLayout), "网络异常，请重试！");
            }
        });

    }

    /**
     * Logs in with a username and raw password, encrypting the password the same way as
     * registration so the server receives a matching value. Here it is called with the openid for
     * both.
     */
    private void loginAccount(String account, String password) {
        // The encrypted form is also what is saved on the User object on success.
        final String encryptedPassword = PasswordEncryptor.encrypt(password);
        t params = r.p("api/dologin");
        params.s("appid", "YOUR_APP_ID");
        params.s("username", account);
        params.s("pwd", encryptedPassword);
        params.s("packageName", App.getInstance().getPackageName());
        ((ObservableLife) params.b(ApiModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                // Closes the loading dialog opened earlier in the WeChat flow before any outcome
                // is handled.
                hideLoading();
                if (apiModel.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(encryptedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (isBuy && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else {
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(getCachedView(ResourceIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        showErrorTip((LinearLayout) getCachedView(ResourceIds.agreeLayout), apiModel.getMsg());
                    }
                }
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showErrorTip(getCachedView(ResourceIds.agreeLayout), "登录失败");
            }
        });
    }

    /**
     * Registers a typed account with loginType "1". Code 200 saves the user, posts UserEvent and
     * closes the screen, possibly opening VipActivity first. Code 1 means the account already
     * exists, and other codes show the server message.
     */
    private void registerAccount(String account, String password) {
        // The loading dialog is shown before encryption and the request, and every response or
        // error path closes it.
        showLoading("\u8bf7\u7a0d\u540e...");
        final String encryptedPassword = PasswordEncryptor.encrypt(password);
        t params = r.p("api/doRegister");
        params.s("appid", "YOUR_APP_ID");
        params.s("username", account);
        params.s("pwd", encryptedPassword);
        // Unlike registerWechatUser, no nickName is sent for a typed account.
        params.s("loginType", "1");
        params.s("packageName", App.getInstance().getPackageName());
        ((ObservableLife) params.b(ApiModel.class).to(RxLife.c(this))).subscribe(new io.reactivex.rxjava3.functions.Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                hideLoading();
                // The saved User gets the encrypted password, not the typed one, matching what was
                // sent as pwd.
                if (apiModel.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(encryptedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (isBuy && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else if (apiModel.getCode() == 1) {
                    // For a typed account, code 1 is shown as an error and there is no automatic
                    // login, unlike the WeChat path.
                    showErrorTip(getCachedView(ResourceIds.agreeLayout), "账号已存在");
                } else {
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(getCachedView(ResourceIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        showErrorTip((LinearLayout) getCachedView(ResourceIds.agreeLayout), apiModel.getMsg());
                    }
                }
            }
        }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                hideLoading();
                showErrorTip(getCachedView(ResourceIds.agreeLayout), "网络异常，请重试！");
            }
        });
    }

}
