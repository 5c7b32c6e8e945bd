/*
 * onAttach stores the context and the host activity. onCreateView inflates getLayoutId() without
 * attaching it, and onViewCreated then calls initViews(), so subclass setup sees the inflated
 * views. Two dialogs can be open at once, a QMUI loading dialog and a ProgressDialog. onDestroy
 * closes both and drops any EventBus registration. Tips go through BaseActivity.tip with the
 * attached context.
 */
package com.pelvalix.record.ing.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's fragments: inflates getLayoutId() and calls initViews() once the view exists;
 * offers the loading and progress dialogs, the tips and the EventBus registration.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * This field and mActivity stay null until onAttach, so the dialog and tip helpers need an
     * attached fragment.
     */
    protected Context mContext;
    protected FragmentActivity mActivity;
    private QMUITipDialog loadingDialog;
    private ProgressDialog progressDialog;

    protected abstract int getLayoutId();

    /** Subclasses set up their views here; some call super.initViews(). */
    protected void initViews() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // requireActivity throws IllegalStateException when the fragment has no host activity.
        mActivity = requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false because the FragmentManager adds the returned view to the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation, so a fragment whose view is rebuilt runs its setup again.
        initViews();
    }

    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup happens in onDestroy, not onDestroyView, so the dialogs and the subscription
        // outlive view rebuilds.
        hideLoading();
        dismissProgress();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public void refreshUserStatusBar() {
        QMUIStatusBarHelper.setStatusBarLightMode(mActivity);
    }

    public void showLoading(String msg) {
        hideLoading();
        loadingDialog = new QMUITipDialog.Builder(mContext).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(msg).create();
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showProgress(String msg) {
        dismissProgress();
        // The dialog is indeterminate and not cancelable, so only dismissProgress or onDestroy
        // closes it.
        progressDialog = ProgressDialog.show(mContext, null, msg, true, false);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showTip(View anchor, String msg) {
        BaseActivity.tip(mContext, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_NOTHING);
    }

    public void showErrorTip(View anchor, String msg) {
        BaseActivity.tip(mContext, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    public void showInfoTip(View anchor, String msg) {
        BaseActivity.tip(mContext, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showNormalTip(View anchor, String msg) {
        // Ignores the anchor and shows a short Toast.
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void showWarning(View anchor, String msg) {
        BaseActivity.tip(mContext, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showError(View anchor, String msg) {
        BaseActivity.tip(mContext, anchor, msg, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }
}
