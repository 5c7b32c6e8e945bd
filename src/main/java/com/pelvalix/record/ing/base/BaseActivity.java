/*
 * Subclasses supply getLayoutId() and init(), and onCreate runs init() only after the layout is
 * set and the views are bound, so init() can use bound fields. Each onResume calls refreshData(),
 * and results and back presses are routed to overridable hooks. The activity holds at most one
 * loading dialog, and onDestroy closes it and drops any EventBus registration. The static tip() is
 * shared with BaseFragment for short dialogs that close themselves.
 */
package com.pelvalix.record.ing.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: sets the layout, binds ButterKnife views, then calls init(); offers the
 * loading dialog, the tips and the EventBus registration.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Both this field and the next point to this activity once onCreate has run, and are null
     * before.
     */
    protected Context context;
    protected BaseActivity activity;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void init();

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected boolean isTopBarEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView and init() so subclasses can already use them there.
        context = this;
        activity = this;
        setContentView(getLayoutId());
        // ButterKnife binds against the views that setContentView just inflated, so this call must
        // come after it.
        ButterKnife.bind(this);
        // isTopBarEnabled defaults to false, so only subclasses that override it get the light
        // status bar.
        if (isTopBarEnabled()) {
            refreshUserStatusBar();
        }
        init();
        // QMUI's back arrow is drawn white; the theme's top bar image tint colours it for the white bars
        View back = findViewById(com.qmuiteam.qmui.R.id.qmui_topbar_item_left_back);
        // The lookup returns null when init() added no QMUI back button. The skin is dispatched
        // only after init() because that is where the button gets created.
        if (back != null) {
            QMUISkinManager.defaultInstance(this).dispatch(back, QMUISkinManager.DEFAULT_SKIN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        refreshData();
    }

    protected void refreshData() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        // System back goes through onBackClick, which finishes by default, so an override there
        // changes what back does.
        onBackClick();
    }

    protected void onBackClick() {
        finish();
    }

    public void refreshUserStatusBar() {
        QMUIStatusBarHelper.setStatusBarLightMode(this);
    }

    /**
     * EventBus rejects a second register of the same subscriber, so repeated calls are skipped.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog while the window still exists, and unregisters only if
        // registerEventBus was called.
        hideLoading();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public void showLoading(String msg) {
        // Closes any earlier loading dialog first, so one hideLoading closes whatever showLoading
        // opened last.
        hideLoading();
        loadingDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(msg).create();
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes further hideLoading calls do nothing.
            loadingDialog = null;
        }
    }

    public void showTip(View anchor, String msg) {
        tip(this, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_NOTHING);
    }

    public void showErrorTip(View anchor, String msg) {
        tip(this, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    public void showInfoTip(View anchor, String msg) {
        tip(this, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showNormalTip(View anchor, String msg) {
        // Ignores the anchor and shows a short Toast instead of a dialog.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showWarning(View anchor, String msg) {
        // Same dialog as showInfoTip, and showError below matches showErrorTip.
        tip(this, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showError(View anchor, String msg) {
        tip(this, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    /** Shows a tip dialog with the text for 1.5 s (the anchor's handler closes it). */
    static void tip(Context context, View anchor, String msg, int iconType) {
        final QMUITipDialog dialog = new QMUITipDialog.Builder(context).setIconType(iconType).setTipWord(msg).create();
        dialog.show();
        // The delayed dismiss is posted on the anchor when one is given, otherwise on the dialog's
        // own decor view.
        View host = anchor != null ? anchor : dialog.getWindow().getDecorView();
        host.postDelayed(dialog::dismiss, 1500);
    }
}
