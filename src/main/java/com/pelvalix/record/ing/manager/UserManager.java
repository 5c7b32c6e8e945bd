/*
 * A single instance backed by the "user" preferences file. Each getUser call re-reads and parses
 * the JSON, so isLoggedIn and isVip reflect the last committed write. saveUser and logout write
 * synchronously with commit(). logout and a successful refreshUser both post UserEvent.
 * App.getInstance() must already exist before any call.
 */
package com.pelvalix.record.ing.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.loginAndVip.model.ApiModel;
import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.loginAndVip.model.UserEvent;

import org.greenrobot.eventbus.EventBus;

import l.f.i.r;
import l.f.i.t;

/**
 * The logged-in user, kept as JSON in SharedPreferences so it survives restarts.
 */
public final class UserManager {
    private static final String PREFS = "user";
    private static final String KEY_USER = "user";
    private static final UserManager INSTANCE = new UserManager();
    private final Gson gson = new Gson();

    private UserManager() {
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public User getUser() {
        String json = prefs().getString(KEY_USER, null);
        // A missing key means logged out. Each call returns a new User, so changes to it are kept
        // only after saveUser.
        return json == null ? null : gson.fromJson(json, User.class);
    }

    public boolean isLoggedIn() {
        return getUser() != null;
    }

    public boolean isVip() {
        User user = getUser();
        // Any isVip value other than 1, e.g. 0 or 2, gives false.
        return user != null && user.getIsVip() == 1;
    }

    public void saveUser(User user) {
        // commit blocks until the write is done, so a getUser right after sees the new user.
        prefs().edit().putString(KEY_USER, gson.toJson(user)).commit();
    }

    public void logout() {
        prefs().edit().remove(KEY_USER).commit();
        // Posted after the key is removed, so subscribers calling getUser get null.
        EventBus.getDefault().post(new UserEvent());
    }

    /**
     * Logs the stored user in again to pick up its current state (VIP and names); the stored user
     * stays as it is when the server can't be reached or refuses.
     */
    public void refreshUser() {
        final User stored = getUser();
        // When no one is logged in there is nothing to refresh, and no request is made.
        if (stored == null) {
            return;
        }
        t param = r.p("api/dologin");
        param.s("appid", "YOUR_APP_ID");
        param.s("username", stored.getUsername());
        param.s("pwd", stored.getPassword());
        param.s("packageName", App.getInstance().getPackageName());
        param.b(ApiModel.class).subscribe(model -> {
            if (model.getCode() == 200 && model.getObj() != null) {
                User user = model.getObj();
                // Puts the stored password back on the returned user so a later refreshUser can
                // log in again.
                user.setPassword(stored.getPassword());
                saveUser(user);
                // Posted only after the new user is saved, so subscribers read the refreshed
                // state.
                EventBus.getDefault().post(new UserEvent());
            }
        }, e -> {
        });
    }
}
