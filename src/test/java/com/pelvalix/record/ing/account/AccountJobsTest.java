/*
 * Exercises the account, VIP, feedback, settings and policy screens under Robolectric against a
 * local AppServer. The server gets a fresh data folder before each test and is stopped after it.
 * Helpers statically imported from Accounts open activities, type, click, wait and read the
 * server's stored JSON. Each test acts through the real views and checks toasts, started intents,
 * UserManager state and the files the server wrote. The pick helper answers the media picker with
 * generated files for the feedback test.
 */
package com.pelvalix.record.ing.account;

import static com.pelvalix.record.ing.account.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.model.MediaModel;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.AboutUsActivity;
import com.pelvalix.record.ing.activity.FeedbackActivity;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.ad.AdSdkHelper;
import com.pelvalix.record.ing.common.AppConfig;
import com.pelvalix.record.ing.loginAndVip.model.UserEvent;
import com.pelvalix.record.ing.loginAndVip.ui.LoginActivity;
import com.pelvalix.record.ing.loginAndVip.ui.MineFragment;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.UserActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipFeedbackActivity;
import com.pelvalix.record.ing.manager.UserManager;
import com.pelvalix.record.ing.util.PasswordEncryptor;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import server.AppServer;

/** The account, VIP, feedback and policy jobs, each as a user meets it, against the app's server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AccountJobsTest {
    /**
     * TemporaryFolder gives each test its own directory, deleted afterwards, so server data never
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void server() throws Exception {
        startServer(dir.newFolder("server"));
    }

    @After
    public void stopServer() {
        AppServer.stop();
    }

    @Test
    public void registerStoresTheAccountLogsInAndCloses() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
        // The register screen hides the WeChat login entry.
        assertEquals(View.GONE, register.findViewById(R.id.wechatLogin).getVisibility());
        type(register, R.id.etAccount, "newuser1");
        type(register, R.id.etPassword, "secret1");
        type(register, R.id.etPassword1, "secret1");
        // The agreement box is ticked before submitting, as a user must.
        click(register, R.id.agreeLayout);
        click(register, R.id.registerButton);
        await(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("newuser1", UserManager.getInstance().getUser().getUsername());
        String stored = data("accounts.json");
        // The stored accounts hold the SHA-256 hex of the password, and the plain password never
        // appears as a quoted JSON value.
        assertTrue(stored.contains(PasswordEncryptor.encrypt("secret1")));
        assertFalse(stored.contains("\"secret1\""));
    }

    @Test
    public void passwordLoginFromRegisterLogsInAndClosesBoth() throws Exception {
        // Seeds the server with one account, the olduser1/secret1 VIP account used below.
        seedAccount(1);
        RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
        click(register, R.id.top_bar_right_text);
        // Register opens login for a result, so the test captures that intent to open
        // LoginActivity and later to return its result.
        Intent loginIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        LoginActivity login = open(LoginActivity.class, loginIntent);
        type(login, R.id.et_account, "olduser1");
        type(login, R.id.et_password, "secret1");
        click(login, R.id.agreeLayout);
        click(login, R.id.loginButton);
        await(login::isFinishing);
        // Login finishes with RESULT_OK and the seeded account makes the user a VIP.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.getInstance().isVip());
        // Handing RESULT_OK back to register must close it too.
        shadowOf(register).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
    }

    @Test
    public void mineTabLabelFollowsUserEventsAndOpensThePages() {
        // A bare AppCompatActivity hosts the fragment, so only MineFragment's own behaviour is
        // under test.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MineFragment()).commitNow();
        TextView label = host.findViewById(R.id.tv_personal);
        assertEquals("登录/注册", label.getText().toString());
        label.performClick();
        // While logged out, the extra's default is the opposite of the expected value, so a
        // missing isBuy extra fails both checks.
        assertFalse(shadowOf(host).getNextStartedActivity().getBooleanExtra("isBuy", true));
        click(host, R.id.mVipButton);
        assertTrue(shadowOf(host).getNextStartedActivity().getBooleanExtra("isBuy", false));

        // Saving a user alone does not change the label; posting UserEvent and idling lets the
        // fragment's subscriber refresh it to the nickname.
        UserManager.getInstance().saveUser(user("wx_openid", "2", "微信昵称", 0));
        EventBus.getDefault().post(new UserEvent());
        idle();
        assertEquals("微信昵称", label.getText().toString());
        label.performClick();
        assertEquals(UserActivity.class, next(host));
        click(host, R.id.mVipButton);
        assertEquals(VipActivity.class, next(host));

        RecyclerView rows = host.findViewById(R.id.recycler_mine);
        // Rows 0 to 4 must open these pages in order; rows 3 and 4 both open PrivacyActivity, with
        // type 0 and 1 (i - 3).
        Class<?>[] pages = {UserActivity.class, FeedbackActivity.class, AboutUsActivity.class, PrivacyActivity.class,
                PrivacyActivity.class};
        for (int i = 0; i < pages.length; i++) {
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent page = shadowOf(host).getNextStartedActivity();
            assertEquals(pages[i], nextClass(page));
            if (i >= 3) {
                assertEquals(i - 3, page.getIntExtra("type", -1));
            }
        }
        // Row 5 flips the ad-personalization setting, and the toast names the new state, so the
        // expectation is built from the state before the tap.
        boolean open = AdSdkHelper.isAdOpen();
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(!open, AdSdkHelper.isAdOpen());
        assertEquals(open ? "个性化推荐已关闭" : "个性化推荐已开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userPageShowsTheAccountAndLogsOut() {
        // The same user factory with a final 1 gives a VIP account, shown as "VIP会员" on the user
        // page.
        UserManager.getInstance().saveUser(user("olduser1", "1", "老用户", 1));
        UserActivity page = open(UserActivity.class, intent(UserActivity.class));
        assertEquals("olduser1", ((TextView) page.findViewById(R.id.tv_account)).getText().toString());
        assertEquals("VIP会员", ((TextView) page.findViewById(R.id.tv_vip)).getText().toString());
        click(page, R.id.btn_logout);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertTrue(page.isFinishing());
    }

    @Test
    public void policyPagesShowServerPolicyAgreementAndNotice() throws Exception {
        PrivacyActivity policy = open(PrivacyActivity.class, intent(PrivacyActivity.class).putExtra("type", 0));
        WebView web = policy.findViewById(R.id.webView);
        // Type 0 loads policy HTML from the server via loadDataWithBaseURL, so the test waits
        // until that call has happened.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<!DOCTYPE html>"));
        // Robolectric does not finish pages by itself, so onPageFinished is called by hand; it
        // must make the page run setNotice with the ad notice.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("setNotice('3.若您不想接受个性化广告服务"));

        String[] assets = {"privacy_policy.html", "user_agreement.html", "vip.html"};
        // Types 1 and 2 load bundled assets by file URL; assets[0] is listed only for the function
        // check below.
        for (int type = 1; type <= 2; type++) {
            PrivacyActivity page = open(PrivacyActivity.class, intent(PrivacyActivity.class).putExtra("type", type));
            assertEquals("file:///android_asset/" + assets[type], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }
        for (String asset : assets) {
            String html = new String(policy.getAssets().open(asset).readAllBytes(), "UTF-8");
            // Each of the three asset pages must define all five JavaScript functions the app may
            // call on it.
            for (String fn : new String[]{"setCompany", "textModify", "setqq", "setVipContent", "setNotice"}) {
                assertTrue(asset + " " + fn, html.contains("function " + fn + "("));
            }
        }
    }

    @Test
    public void aboutShowsServerQqAndFeedbackThanksAndCloses() throws Exception {
        // AppConfig reads its settings from the server in the background, so the test waits until
        // the customer QQ has arrived before opening About.
        AppConfig.init();
        await(() -> "2850001234".equals(AppConfig.customerQq));
        AboutUsActivity about = open(AboutUsActivity.class, intent(AboutUsActivity.class));
        assertEquals("V1.1", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals("客服QQ: 2850001234", ((TextView) about.findViewById(R.id.tv_customer_service)).getText().toString());
        FeedbackActivity feedback = open(FeedbackActivity.class, intent(FeedbackActivity.class));
        // Submitting feedback with nothing entered still thanks the user and closes the page.
        click(feedback, R.id.tv_submit);
        assertEquals("谢谢您的宝贵建议~", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutBackArrowIsTintedDarkForItsWhiteBarAndCloses() {
        AboutUsActivity about = open(AboutUsActivity.class, intent(AboutUsActivity.class));
        ImageButton back = about.findViewById(R.id.qmui_topbar_item_left_back);
        // The back arrow must be tinted 0xff353c46 so it shows on the white top bar.
        assertEquals(0xff353c46, back.getImageTintList().getDefaultColor());
        back.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void vipFeedbackUploadsScreenshotsThenSavesTheContact() throws Exception {
        UserManager.getInstance().saveUser(user("olduser1", "1", "老用户", 0));
        VipFeedbackActivity page = open(VipFeedbackActivity.class, intent(VipFeedbackActivity.class));
        // Two picked images fill the first two slots, so the second slot shows and the third stays
        // hidden.
        pick(page, "a.png", "b.png");
        assertEquals(View.VISIBLE, page.findViewById(R.id.img2Layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.img3Layout).getVisibility());
        type(page, R.id.content, "支付了但没有开通");
        type(page, R.id.contact, "qq 12345");
        click(page, R.id.top_bar_right_image);
        await(page::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        String saved = data("feedback.json");
        assertTrue(saved, saved.matches("(?s).*\"imgs\":\"http://127\\.0\\.0\\.1:\\d+/uploads/[^,\"]+,http://[^,\"]+\".*"));
        assertTrue(saved.contains("\"accountName\":\"olduser1\"") && saved.contains("qq 12345"));
        // Exactly one stored upload per picked image.
        assertEquals(2, new File(work, "uploads").list().length);
    }

    /** Taps the add button and answers the picker with the named files (created unless they start with "missing"). */
    static void pick(VipFeedbackActivity page, String... names) throws Exception {
        click(page, R.id.addImage);
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        ArrayList<MediaModel> chosen = new ArrayList<>();
        for (String name : names) {
            File file = new File(work, name);
            // Names starting with "missing" get no file, so the model points at a path that does
            // not exist; others get 3 bytes of content.
            if (!name.startsWith("missing")) {
                Files.write(file.toPath(), new byte[]{1, 2, 3});
            }
            chosen.add(new MediaModel(file.getPath(), name, 0, 3));
        }
        // Returns the chosen models to the page under PickerActivity.DATA as the picker would,
        // then idles so the page can show them.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PickerActivity.DATA, chosen));
        idle();
    }
}
