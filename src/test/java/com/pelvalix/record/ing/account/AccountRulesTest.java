/*
 * Checks the account screens against a local AppServer that each test starts on its own temporary
 * data folder and stops afterwards. The register and login helpers fill the fields, optionally
 * tick the agreement and press the button, and each test then reads the tip dialog or the server's
 * JSON files through the shared steps in Accounts. It covers validation order, the password eye
 * buttons, server replies and network failure, refreshing the user, the privacy page fallback, and
 * the checks and upload failure of VIP feedback.
 */
package com.pelvalix.record.ing.account;

import static com.pelvalix.record.ing.account.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.model.MediaPickerParameter;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.loginAndVip.ui.LoginActivity;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipFeedbackActivity;
import com.pelvalix.record.ing.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** The rules the account jobs rest on: validation, server answers, network errors, fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * A new folder for each test, removed by JUnit afterwards, so no test sees another's server
     * data.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Each test gets a server working on its own "server" subfolder; Accounts.work points there,
     * so data() and writeData() touch the files this server uses.
     */
    @Before
    public void server() throws Exception {
        startServer(dir.newFolder("server"));
    }

    /**
     * Stops the server so the next test's startServer begins from a fresh state.
     */
    @After
    public void stopServer() {
        AppServer.stop();
    }

    /**
     * Opens the register screen with the given isBuy extra, fills account, password and repeated
     * password, ticks the agreement only when agree is true, then presses register; click() drains
     * the main looper, so any tip raised on the UI thread is already shown on return.
     */
    private RegisterActivity register(boolean isBuy, String account, String pwd, String pwd1, boolean agree) {
        RegisterActivity page = open(RegisterActivity.class, intent(RegisterActivity.class).putExtra("isBuy", isBuy));
        type(page, R.id.etAccount, account);
        type(page, R.id.etPassword, pwd);
        type(page, R.id.etPassword1, pwd1);
        if (agree) {
            click(page, R.id.agreeLayout);
        }
        click(page, R.id.registerButton);
        return page;
    }

    /**
     * Same steps as register() for the login screen, with two fields instead of three.
     */
    private LoginActivity login(String account, String pwd, boolean agree) {
        LoginActivity page = open(LoginActivity.class, intent(LoginActivity.class));
        type(page, R.id.et_account, account);
        type(page, R.id.et_password, pwd);
        if (agree) {
            click(page, R.id.agreeLayout);
        }
        click(page, R.id.loginButton);
        return page;
    }

    private static String tipAfter(Object page) {
        return tip();
    }

    /**
     * Each case fills in just enough to pass the checks before one failing check, so each tip
     * proves both the message and the order: account empty, account under 6 characters ("abc" is
     * 3), password empty, password under 6, passwords unequal, agreement not ticked; login has the
     * same first, password and agreement checks.
     */
    @Test
    public void registerAndLoginChecksStopInOrderWithTheirMessages() throws Exception {
        assertEquals("请输入账号", tipAfter(register(false, "", "", "", true)));
        assertEquals("账号的长度不能少于6个字符", tipAfter(register(false, "abc", "", "", true)));
        assertEquals("请输入密码", tipAfter(register(false, "newuser1", "", "", true)));
        assertEquals("密码的长度不能少于6个字符", tipAfter(register(false, "newuser1", "abc", "", true)));
        assertEquals("密码不一致", tipAfter(register(false, "newuser1", "secret1", "secret2", true)));
        assertEquals("请阅读并勾选用户协议", tipAfter(register(false, "newuser1", "secret1", "secret1", false)));
        assertEquals("请输入账号", tipAfter(login("", "", true)));
        assertEquals("请输入密码", tipAfter(login("olduser1", "", true)));
        assertEquals("请阅读并勾选用户协议", tipAfter(login("olduser1", "secret1", false)));
        // No failed check may reach the server: the account store is still an empty JSON array and
        // nobody is logged in.
        assertEquals("[]", data("accounts.json").trim());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void passwordEyesShowAndHideThePassword() {
        RegisterActivity page = open(RegisterActivity.class, intent(RegisterActivity.class));
        // Each pair is {eye button, password field}, so both password fields of the register
        // screen are covered by the same steps.
        for (int[] pair : new int[][]{{R.id.passwordOp, R.id.etPassword}, {R.id.password1Op, R.id.etPassword1}}) {
            EditText field = page.findViewById(pair[1]);
            // The first tap shows the password as plain text, the second hides it again.
            click(page, pair[0]);
            assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            click(page, pair[0]);
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void serverAnswersDecideRegisterAndLogin() throws Exception {
        // The server now knows olduser1 / secret1 as a non-VIP account.
        seedAccount(0);
        RegisterActivity taken = register(false, "olduser1", "secret1", "secret1", true);
        // The loading text is skipped, so the returned tip is the server's answer, not the
        // progress dialog.
        assertEquals("账号已存在", awaitTip("请稍后..."));
        // A refused registration neither closes the screen nor logs anybody in.
        assertFalse(taken.isFinishing() || UserManager.getInstance().isLoggedIn());

        login("olduser1", "wrong12", true);
        assertEquals("账号或密码错误", awaitTip("正在登录..."));

        // With isBuy true, a successful registration ends by closing the screen and opening the
        // VIP page.
        RegisterActivity buyer = register(true, "buyer01", "secret1", "secret1", true);
        // The reply is handled after click() has returned, so the test polls until the screen is
        // finishing.
        await(buyer::isFinishing);
        assertEquals(VipActivity.class, next(buyer));

        // From here every request fails to connect; login and register each show their own failure
        // tip.
        serverDown();
        login("olduser1", "secret1", true);
        assertEquals("登录失败", awaitTip("正在登录..."));
        register(false, "another1", "secret1", "secret1", true);
        assertEquals("网络异常，请重试！", awaitTip("请稍后..."));
    }

    @Test
    public void refreshUserTakesTheServersStateAndKeepsTheUserWhenOffline() throws Exception {
        // The server holds olduser1 as VIP while the local copy below says not VIP, so only a
        // refresh can turn isVip on.
        seedAccount(1);
        UserManager.getInstance().saveUser(user("olduser1", "1", "老用户", 0));
        UserManager.getInstance().refreshUser();
        await(() -> UserManager.getInstance().isVip());

        // Emptying the accounts means a reachable server could not supply a VIP flag, so a VIP
        // user after the failed refresh can only be the kept local copy.
        writeData("accounts.json", "[]");
        serverDown();
        UserManager.getInstance().refreshUser();
        // Gives the offline refresh time to fail before the looper is drained and the user is
        // checked.
        Thread.sleep(300);
        idle();
        assertTrue(UserManager.getInstance().isVip());
    }

    @Test
    public void privacyPolicyFallsBackToTheBundledPage() throws Exception {
        // An empty JSON object as policy data must still end in the bundled HTML page, and so must
        // an unreachable server.
        writeData("policy.json", "{}");
        WebView none = open(PrivacyActivity.class, intent(PrivacyActivity.class)).findViewById(R.id.webView);
        // The page loads after the request ends, so the test waits for a URL before comparing it.
        await(() -> shadowOf(none).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(none).getLastLoadedUrl());
        serverDown();
        WebView offline = open(PrivacyActivity.class, intent(PrivacyActivity.class)).findViewById(R.id.webView);
        await(() -> shadowOf(offline).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(offline).getLastLoadedUrl());
    }

    @Test
    public void vipFeedbackChecksLimitsAndUploadFailure() throws Exception {
        VipFeedbackActivity page = open(VipFeedbackActivity.class, intent(VipFeedbackActivity.class));
        // The send button's checks come in order: logged in, content given, contact given; each
        // tip names the first one missing.
        click(page, R.id.top_bar_right_image);
        assertEquals("您还未登录哦", tip());
        UserManager.getInstance().saveUser(user("olduser1", "1", "老用户", 0));
        click(page, R.id.top_bar_right_image);
        assertEquals("请输入反馈内容", tip());
        type(page, R.id.content, "没有开通");
        click(page, R.id.top_bar_right_image);
        assertEquals("请输入联系方式", tip());
        type(page, R.id.contact, "qq 12345");

        AccountJobsTest.pick(page, "a.png");
        click(page, R.id.addImage);
        // With one screenshot already in place, the picker is asked for at most 2 more, the limit
        // of 3 less the one held.
        MediaPickerParameter asked = (MediaPickerParameter) shadowOf(page).getNextStartedActivityForResult().intent
                .getSerializableExtra(PickerActivity.PARAMETER);
        assertEquals(2, asked.max);
        AccountJobsTest.pick(page, "missing1.png", "b.png");
        click(page, R.id.addImage);
        // After two more picks all three slots are full, so pressing add shows the limit toast
        // instead of the picker.
        assertEquals("最多上传3张截图哦", ShadowToast.getTextOfLatestToast());
        // Deleting a screenshot hides its slot; two deletions leave one image to upload.
        click(page, R.id.img3Delete);
        assertEquals(View.GONE, page.findViewById(R.id.img3Layout).getVisibility());
        click(page, R.id.img1Delete);

        click(page, R.id.top_bar_right_image);
        // The send ends in the upload-failure tip, no feedback is stored on the server and the
        // screen stays open.
        assertEquals("图片上传失败", awaitTip("请稍后..."));
        assertEquals("[]", data("feedback.json").trim());
        assertFalse(page.isFinishing());
    }
}
