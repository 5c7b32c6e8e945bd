/*
 * Holds the steps the account tests share: starting AppServer on a given folder and reading or
 * writing its JSON files there, building users and seeded accounts with the password "secret1" run
 * through PasswordEncryptor, opening screens with Robolectric, typing and clicking, and waiting.
 * The static work folder links the server start to the file helpers, so startServer must run
 * before data(), writeData() or seedAccount(). Waits drain the main looper while polling, and the
 * tip helpers read the text of the latest showing dialog.
 */
package com.pelvalix.record.ing.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.util.PasswordEncryptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** Shared steps of the account tests: the app's server on a fresh data copy, screens, waits and tips. */
final class Accounts {
    /**
     * The server's data folder, set by startServer and used by every file helper.
     */
    static File work;

    static void startServer(File dir) throws Exception {
        // Kept so the file helpers and the server, told through the server.work property, share
        // one folder.
        work = dir;
        System.setProperty("server.work", dir.getPath());
        AppServer.start(0);
    }

    /** Points the app at a port where nothing answers. */
    static void serverDown() {
        System.setProperty("server.url", "http://127.0.0.1:1/");
    }

    static String data(String name) throws Exception {
        return new String(Files.readAllBytes(new File(work, name).toPath()), "UTF-8");
    }

    static void writeData(String name, String json) throws Exception {
        Files.write(new File(work, name).toPath(), json.getBytes("UTF-8"));
    }

    /** An account the server knows: olduser1 / secret1, VIP as given. */
    static void seedAccount(int isVip) throws Exception {
        // The password goes through PasswordEncryptor.encrypt, the same call user() uses, so a
        // login with "secret1" matches the stored form.
        writeData("accounts.json", "[{\"username\":\"olduser1\",\"pwd\":\"" + PasswordEncryptor.encrypt("secret1")
                + "\",\"loginType\":\"1\",\"nickName\":\"老用户\",\"isVip\":" + isVip + "}]");
    }

    static User user(String name, String loginType, String nickName, int isVip) {
        User user = new User();
        user.setUsername(name);
        user.setLoginType(loginType);
        user.setNickName(nickName);
        user.setIsVip(isVip);
        user.setPassword(PasswordEncryptor.encrypt("secret1"));
        return user;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the screen through create, start, resume and visible before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // Draining the looper after the click lets any work posted to the UI thread, such as
        // dialogs, run before the caller checks.
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, draining the main looper each round so callbacks
     * from background work can run; a condition already true returns at once without sleeping.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The text of the tip dialog on top, "" when none. */
    static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so a closed loading dialog gives "".
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Waits until a tip shows whose text is not the given loading text, then returns it; a "" tip
     * or the loading dialog keeps it waiting.
     */
    static String awaitTip(String loading) throws InterruptedException {
        await(() -> !tip().isEmpty() && !tip().equals(loading));
        return tip();
    }

    /**
     * Joins the text of every TextView under the view depth first, in child order, with no
     * separator; views that are neither give "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Class of the next screen the activity started, or null if it started none.
     */
    static Class<?> next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : nextClass(next);
    }

    static Class<?> nextClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A name that cannot be loaded fails the test rather than returning null.
            throw new AssertionError(e);
        }
    }
}
