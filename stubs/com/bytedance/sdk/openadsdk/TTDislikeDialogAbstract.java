// A stand-in for the Pangle ad SDK's TTDislikeDialogAbstract: a dialog showing the subclass's layout,
// which holds the dislike list views named by getTTDislikeListViewIds.
package com.bytedance.sdk.openadsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public abstract class TTDislikeDialogAbstract extends Dialog {

    public TTDislikeDialogAbstract(Context context) {
        super(context);
    }

    public abstract int getLayoutId();

    public abstract ViewGroup.LayoutParams getLayoutParams();

    public abstract int[] getTTDislikeListViewIds();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setContentView(getLayoutId());
        } else {
            // List view ids go unused here; Pangle fills those lists.
            setContentView(getLayoutInflater().inflate(getLayoutId(), null), params);
        }
    }
}
