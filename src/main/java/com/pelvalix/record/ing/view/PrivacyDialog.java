package com.pelvalix.record.ing.view;

import android.app.Activity;
import android.app.Dialog;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.h.SharedPrefs;

/**
 * First-start agreement to the privacy policy and user agreement; the answer "agreed" is kept in
 * SharedPreferences, so the dialog is shown only until the user agrees.
 */
public class PrivacyDialog extends Dialog {
    /**
     * Changing the file name or key makes every user see the dialog again.
     */
    private static final String PREFS = "privacy";
    private static final String KEY_AGREED = "agreed";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    /**
     * Shows the dialog unless the user agreed before; returns false when it is not shown.
     */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPrefs prefs = new SharedPrefs(activity, PREFS);
        // Defaults to false, so a fresh install shows the dialog.
        if (prefs.getBoolean(KEY_AGREED, false)) {
            return false;
        }
        new PrivacyDialog(activity, prefs, listener).show();
        return true;
    }

    private PrivacyDialog(Activity activity, SharedPrefs prefs, OnClickBottomListener listener) {
        super(activity, R.style.CustomDialog);
        setContentView(R.layout.dialog_privacy);
        // Back and outside taps cannot close it; only the agree and decline buttons do.
        setCancelable(false);
        // PrivacyActivity type 0 opens the privacy policy, and type 1 opens the user agreement.
        findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> PrivacyActivity.start(activity, 0));
        findViewById(R.id.tv_user_agreement).setOnClickListener(v -> PrivacyActivity.start(activity, 1));
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            // Stored before the listener runs, so the listener already sees the agreement
            // recorded.
            prefs.putBoolean(KEY_AGREED, true);
            dismiss();
            listener.onPositiveClick();
        });
        // Declining stores nothing, so the dialog appears again on the next start.
        findViewById(R.id.btn_decline).setOnClickListener(v -> {
            dismiss();
            listener.onNegtiveClick();
        });
    }
}
