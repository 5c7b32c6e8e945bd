/*
 * Collects a written complaint, a contact detail and up to three screenshots, then sends them with
 * the app name, package name and account name. The send button in the top bar checks login,
 * content and contact, then uploadImagesAndSubmit uploads any picked images through ImageUploader
 * and passes the returned list to submitFeedback. The picker callback, the delete buttons in
 * feedBtnClick and updateImagePreviews all share imagePaths, so a slot on screen always matches
 * its index in that list. pickerMedia is registered in init, so feedBtnClick can only launch the
 * picker after init has run. A response code of 200 closes the screen; any other outcome leaves it
 * open with an error tip.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.loginAndVip.model.VipConfigModel;
import com.pelvalix.record.ing.manager.UserManager;
import com.pelvalix.record.ing.util.upload.ImageUploader;
import com.pelvalix.record.ing.util.upload.UploadCallback;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import l.f.i.r;
import l.f.i.t;

public final class VipFeedbackActivity extends BaseActivity {
    /**
     * Created lazily by getCachedView and keyed by the boxed view id, so lookups after the first
     * one skip findViewById.
     */
    private HashMap viewCache;
    /**
     * Stays null until init registers it.
     */
    private ActivityResultLauncher<MediaPickerParameter> pickerMedia;

    /**
     * Local paths of picked images in pick order; index 0, 1 and 2 map to preview slots img1, img2
     * and img3.
     */
    private ArrayList<String> imagePaths = new ArrayList();

    /**
     * imgList holds the paths returned by the uploader, or is null when no image was picked.
     */
    private final void submitFeedback(List<String> imgList) {
        String imgStr = "";
        if (imgList != null && (!imgList.isEmpty())) {
            int index = 0;
            for (String path : imgList) {
                // The comma is appended only while index is below the last position, so
                // ["a","b","c"] becomes "a,b,c" and a null or empty list leaves imgStr as "".
                imgStr = imgStr + path + (index < imgList.size() - 1 ? "," : "");
                index++;
            }
        }
        // Every field below is set on the object returned for the path api/saveContact, and that
        // object is then subscribed with a VipConfigModel result.
        t param = r.p("api/saveContact");
        param.s("appName", getString(R.string.app_name));
        param.s("packageName", App.getInstance().getPackageName());
        // This runs only after the send button has checked isLoggedIn, so a current user is
        // expected here.
        param.s("accountName", UserManager.getInstance().getUser().getUsername());
        // Both text fields are read again at submit time, so any edits made while images upload
        // are what gets sent.
        EditText editText = (EditText) getCachedView(ResourceIds.content);
        param.s("content", editText.getText().toString());
        editText = (EditText) getCachedView(ResourceIds.contact);
        param.s("contact", editText.getText().toString());
        param.s("imgs", imgStr);
        ((ObservableLife) param.b(VipConfigModel.class).to(RxLife.c(this))).subscribe(new Consumer<VipConfigModel>() {
            @Override
            public final void accept(VipConfigModel apiModel) {
                // Only code 200 counts as success; any other code shows the same tip as a thrown
                // error. Every branch hides the loading shown by uploadImagesAndSubmit.
                if (apiModel.getCode() == 200) {
                    VipFeedbackActivity.this.hideLoading();
                    Toast.makeText(VipFeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    VipFeedbackActivity.this.finish();
                    return;
                }
                VipFeedbackActivity.this.hideLoading();
                VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "提交失败，请稍后再试");
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                VipFeedbackActivity.this.hideLoading();
                VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "提交失败，请稍后再试");
            }
        });
    }

    /**
     * Shows one preview slot per picked image and hides the rest.
     */
    private final void updateImagePreviews() {
        // Each case sets all three layouts, so a slot emptied by a delete is hidden again. Any
        // size above 3 falls to default and leaves the views unchanged.
        switch (this.imagePaths.size()) {
            case 0:
                getCachedView(ResourceIds.img1Layout).setVisibility(View.GONE);
                getCachedView(ResourceIds.img2Layout).setVisibility(View.GONE);
                getCachedView(ResourceIds.img3Layout).setVisibility(View.GONE);
                return;
            case 1:
                getCachedView(ResourceIds.img1Layout).setVisibility(View.VISIBLE);
                getCachedView(ResourceIds.img2Layout).setVisibility(View.GONE);
                getCachedView(ResourceIds.img3Layout).setVisibility(View.GONE);
                Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) getCachedView(ResourceIds.img1));
                return;
            case 2:
                getCachedView(ResourceIds.img1Layout).setVisibility(View.VISIBLE);
                getCachedView(ResourceIds.img2Layout).setVisibility(View.VISIBLE);
                getCachedView(ResourceIds.img3Layout).setVisibility(View.GONE);
                Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) getCachedView(ResourceIds.img1));
                Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) getCachedView(ResourceIds.img2));
                return;
            case 3:
                getCachedView(ResourceIds.img1Layout).setVisibility(View.VISIBLE);
                getCachedView(ResourceIds.img2Layout).setVisibility(View.VISIBLE);
                getCachedView(ResourceIds.img3Layout).setVisibility(View.VISIBLE);
                Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) getCachedView(ResourceIds.img1));
                Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) getCachedView(ResourceIds.img2));
                Glide.with(this).load(this.imagePaths.get(2)).into((ImageView) getCachedView(ResourceIds.img3));
                return;
            default:
                return;
        }
    }

    /**
     * Loading is shown before branching. Every later path hides it, either in the upload failure
     * branch or in submitFeedback's callbacks.
     */
    private final void uploadImagesAndSubmit() {
        showLoading("请稍后...");
        if (this.imagePaths.size() > 0) {
            ImageUploader.getInstance().uploadImages(this.imagePaths, new UploadCallback<List<String>>() {
                @Override
                public final void onResult(final List<String> response) {
                    // A null response means the upload failed, so nothing is submitted and the
                    // user stays on the screen.
                    if (response != null) {
                        VipFeedbackActivity.this.submitFeedback(response);
                        return;
                    }
                    VipFeedbackActivity.this.hideLoading();
                    VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "图片上传失败");
                }
            });
            return;
        }
        // With no images the request goes out at once and imgs is sent as "".
        submitFeedback(null);
    }

    // Looks up a view by id, caching the result.
    public View getCachedView(int id) {
        // A null from findViewById is stored too, but the null check then treats it as missing, so
        // an absent id is looked up again on every call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Finds the clicked view by comparing identity against the cached views for each button id.
     */
    public final void feedBtnClick(View v) {
        if (v == getCachedView(ResourceIds.addImage)) {
            // A full set of three stops the picker from opening at all.
            if (this.imagePaths.size() == 3) {
                showNormalTip(getCachedView(ResourceIds.topBar), "最多上传3张截图哦");
                return;
            }
            // The picker is asked for only the free slots; for example, with 1 image already
            // picked, max is 3 - 1 = 2.
            this.pickerMedia.launch(new MediaPickerParameter().max(3 - this.imagePaths.size()).requestCode(1));
        } else if (v == getCachedView(ResourceIds.img1Delete)) {
            // remove shifts later paths down, so deleting slot 1 of [a, b, c] leaves [b, c], and
            // the redraw then shows b in img1 and hides img3.
            this.imagePaths.remove(0);
            updateImagePreviews();
        } else if (v == getCachedView(ResourceIds.img2Delete)) {
            this.imagePaths.remove(1);
            updateImagePreviews();
        } else if (v == getCachedView(ResourceIds.img3Delete)) {
            this.imagePaths.remove(2);
            updateImagePreviews();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vipfeedback;
    }

    @Override
    protected boolean isTopBarEnabled() {
        return true;
    }

    @Override
    protected void init() {
        QMUITopBarLayout topBar = (QMUITopBarLayout) getCachedView(ResourceIds.topBar);
        // The title color is set on the object returned by setTitle.
        topBar.setTitle("会员开通失败反馈").setTextColor(Color.BLACK);
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).addLeftImageButton(R.mipmap.login_vip_feedback_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                VipFeedbackActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) getCachedView(ResourceIds.topBar)).addRightImageButton(R.mipmap.login_vip_feedback_send, R.id.top_bar_right_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Checks run in order: login, then content, then contact. The first one that fails
                // shows its tip and stops before any upload or loading.
                if (UserManager.getInstance().isLoggedIn()) {
                    EditText editText = (EditText) VipFeedbackActivity.this.getCachedView(ResourceIds.content);
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "请输入反馈内容");
                        return;
                    }
                    editText = (EditText) VipFeedbackActivity.this.getCachedView(ResourceIds.contact);
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "请输入联系方式");
                        return;
                    }
                    VipFeedbackActivity.this.uploadImagesAndSubmit();
                    return;
                }
                VipFeedbackActivity.this.showErrorTip(VipFeedbackActivity.this.getCachedView(ResourceIds.topBar), "您还未登录哦");
            }
        });
        // registerForActivityResult is called here during init, and the launcher is kept for
        // feedBtnClick.
        this.pickerMedia = registerForActivityResult(new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
            @Override
            public void onActivityResult(MediaPickerResult result) {
                // A cancelled pick leaves imagePaths unchanged. A successful pick appends its
                // paths after the ones already chosen.
                if (result.isPicker()) {
                    VipFeedbackActivity.this.imagePaths.addAll(result.getPathData());
                    VipFeedbackActivity.this.updateImagePreviews();
                }
            }
        });
    }
}
