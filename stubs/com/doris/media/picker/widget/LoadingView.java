// A replacement for the media picker library's LoadingView: shows a spinner while loading, a button asking for
// the storage permission, or an empty image when there is nothing to list; hidden once the content is shown.
package com.doris.media.picker.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class LoadingView extends FrameLayout {
    private final ProgressBar progress;
    private final Button permissionBtn;
    private final ImageView emptyImage;
    private final GradientDrawable border = new GradientDrawable();

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        permissionBtn = new Button(context);
        permissionBtn.setText("授予存储权限");
        border.setStroke(2, 0xFF888888);
        border.setCornerRadius(12);
        permissionBtn.setBackground(border);
        emptyImage = new ImageView(context);
        emptyImage.setImageResource(android.R.drawable.ic_menu_gallery);
        for (View child : new View[]{progress, permissionBtn, emptyImage}) {
            addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        showLoading();
    }

    private void show(View which) {
        setVisibility(VISIBLE);
        progress.setVisibility(which == progress ? VISIBLE : GONE);
        permissionBtn.setVisibility(which == permissionBtn ? VISIBLE : GONE);
        emptyImage.setVisibility(which == emptyImage ? VISIBLE : GONE);
    }

    public void showLoading() {
        show(progress);
    }

    public void showPermission() {
        show(permissionBtn);
    }

    public void showEmpty() {
        show(emptyImage);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public Button getPermissionBtn() {
        return permissionBtn;
    }

    public void setPermissionBtnClickListener(View.OnClickListener listener) {
        permissionBtn.setOnClickListener(listener);
    }

    public void setPermissionBtnColor(int color) {
        permissionBtn.setTextColor(color);
    }

    public void setPermissionBtnBorderColor(int color) {
        border.setStroke(2, color);
    }
}
