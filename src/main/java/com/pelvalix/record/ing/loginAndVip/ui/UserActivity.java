/*
 * Reads the stored user once in init() and closes at once when no one is logged in. Otherwise it
 * shows the username for loginType "1" and the nickname for other types, plus VIP or normal
 * status. The logout button clears the stored user before the page closes.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

import android.widget.TextView;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.manager.UserManager;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

/**
 * The user page: the account that is logged in, its VIP state, and logging out.
 */
public final class UserActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_user;
    }

    @Override
    protected void init() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.setTitle("个人中心");
        // Only finishes, with no result set.
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_account)).setText("1".equals(user.getLoginType()) ? user.getUsername() : user.getNickName());
        ((TextView) findViewById(R.id.tv_vip)).setText(user.getIsVip() == 1 ? "VIP会员" : "普通用户");
        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            // Removes the stored user and posts UserEvent before the page closes.
            UserManager.getInstance().logout();
            finish();
        });
    }
}
