package com.pelvalix.record.ing.loginAndVip.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**
 * Feedback screen for a failed membership purchase: the user enters content and a contact and may
 * attach up to three screenshots, which are uploaded before the form is posted.
 */
public final class VipFeedbackActivity extends BaseActivity {
    private HashMap _$_findViewCache;
    private ActivityResultLauncher<MediaPickerParameter> pickerMedia;

    /**
     * Picked local paths in display order; index 0..2 maps to img1..img3, so the list must never
     * grow past three.
     */
    private ArrayList<String> imagePaths = new ArrayList();

    /**
     * Static bridges let the anonymous callbacks below reach private members of this activity.
     */
    public static final void access$dismissLoading(VipFeedbackActivity $this) {
        $this.hideLoading();
    }

    public static final ArrayList access$getImagePaths$p(VipFeedbackActivity $this) {
        return $this.imagePaths;
    }

    public static final void access$onImagesPicked(VipFeedbackActivity $this) {
        $this.updateImagePreviews();
    }

    public static final void access$onImagesUploaded(VipFeedbackActivity $this, List list) {
        $this.submitFeedback(list);
    }

    public static final void access$showTopBarMessage(VipFeedbackActivity $this, View view, String string) {
        $this.showErrorTip(view, string);
    }

    public static final void access$startSubmit(VipFeedbackActivity $this) {
        $this.uploadImagesAndSubmit();
    }

    /**
     * Posts the form; imgList holds uploaded image references, or null when nothing was attached,
     * in which case "imgs" is sent as an empty string.
     */
    private final void submitFeedback(List<String> imgList) {
        String imgStr = "";
        if (imgList != null && (!imgList.isEmpty())) {
            // Joins the entries with commas and no trailing comma, e.g. ["a","b","c"] gives
            // "a,b,c"; a single entry is sent without any comma.
            int index = 0;
            for (String path : imgList) {
                StringBuilder sb = new StringBuilder();
                sb.append(imgStr);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(path);
                stringBuilder.append(index < imgList.size() - 1 ? "," : "");
                sb.append(stringBuilder.toString());
                imgStr = sb.toString();
                index++;
            }
        }
        t param = r.p("api/saveContact");
        param.s("appName", getString(R.string.app_name));
        param.s("packageName", App.getInstance().getPackageName());
        // Assumes a current user exists; the send button only starts a submit after the login
        // check.
        param.s("accountName", UserManager.getInstance().getUser().getUsername());
        EditText editText = (EditText) _$_findCachedViewById(ResourceIds.content);
        param.s("content", editText.getText().toString());
        editText = (EditText) _$_findCachedViewById(ResourceIds.contact);
        param.s("contact", editText.getText().toString());
        param.s("imgs", imgStr);
        ((ObservableLife) param.b(VipConfigModel.class).to(RxLife.c(this))).subscribe(new Consumer<VipConfigModel>() {
            @Override
            public final void accept(VipConfigModel apiModel) {
                // Only code 200 counts as success; any other code keeps the screen open so the
                // user can retry.
                if (apiModel.getCode() == 200) {
                    VipFeedbackActivity.access$dismissLoading(VipFeedbackActivity.this);
                    // The value 0 is the short toast duration.
                    Toast.makeText(VipFeedbackActivity.this, "提交成功", 0).show();
                    VipFeedbackActivity.this.finish();
                    return;
                }
                VipFeedbackActivity.access$dismissLoading(VipFeedbackActivity.this);
                VipFeedbackActivity vipFeedbackActivity = VipFeedbackActivity.this;
                QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) vipFeedbackActivity._$_findCachedViewById(ResourceIds.topBar);
                VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity, qMUITopBarLayout, "提交失败，请稍后再试");
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                VipFeedbackActivity.access$dismissLoading(VipFeedbackActivity.this);
                VipFeedbackActivity vipFeedbackActivity = VipFeedbackActivity.this;
                QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) vipFeedbackActivity._$_findCachedViewById(ResourceIds.topBar);
                VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity, qMUITopBarLayout, "提交失败，请稍后再试");
            }
        });
    }

    /**
     * Shows one preview slot per picked image and hides the rest; visibility 8 is GONE and 0 is
     * VISIBLE.
     */
    private final void updateImagePreviews() {
        switch (this.imagePaths.size()) {
            case 0:
                RelativeLayout relativeLayout = (RelativeLayout) _$_findCachedViewById(ResourceIds.img1Layout);
                relativeLayout.setVisibility(8);
                relativeLayout = (RelativeLayout) _$_findCachedViewById(ResourceIds.img2Layout);
                relativeLayout.setVisibility(8);
                relativeLayout = (RelativeLayout) _$_findCachedViewById(ResourceIds.img3Layout);
                relativeLayout.setVisibility(8);
                return;
            case 1:
                RelativeLayout relativeLayout2 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img1Layout);
                relativeLayout2.setVisibility(0);
                relativeLayout2 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img2Layout);
                relativeLayout2.setVisibility(8);
                relativeLayout2 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img3Layout);
                relativeLayout2.setVisibility(8);
                ImageView imageView = (ImageView) _$_findCachedViewById(ResourceIds.img1);
                Glide.with(this).load(this.imagePaths.get(0)).into(imageView);
                return;
            case 2:
                RelativeLayout relativeLayout3 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img1Layout);
                relativeLayout3.setVisibility(0);
                relativeLayout3 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img2Layout);
                relativeLayout3.setVisibility(0);
                relativeLayout3 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img3Layout);
                relativeLayout3.setVisibility(8);
                ImageView imageView2 = (ImageView) _$_findCachedViewById(ResourceIds.img1);
                Glide.with(this).load(this.imagePaths.get(0)).into(imageView2);
                ImageView imageView3 = (ImageView) _$_findCachedViewById(ResourceIds.img2);
                Glide.with(this).load(this.imagePaths.get(1)).into(imageView3);
                return;
            case 3:
                RelativeLayout relativeLayout4 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img1Layout);
                relativeLayout4.setVisibility(0);
                relativeLayout4 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img2Layout);
                relativeLayout4.setVisibility(0);
                relativeLayout4 = (RelativeLayout) _$_findCachedViewById(ResourceIds.img3Layout);
                relativeLayout4.setVisibility(0);
                ImageView imageView4 = (ImageView) _$_findCachedViewById(ResourceIds.img1);
                Glide.with(this).load(this.imagePaths.get(0)).into(imageView4);
                ImageView imageView5 = (ImageView) _$_findCachedViewById(ResourceIds.img2);
                Glide.with(this).load(this.imagePaths.get(1)).into(imageView5);
                ImageView imageView6 = (ImageView) _$_findCachedViewById(ResourceIds.img3);
                Glide.with(this).load(this.imagePaths.get(2)).into(imageView6);
                return;
            // More than three paths leaves the previews unchanged; the add button and the picker
            // limit stop that from happening.
            default:
                return;
        }
    }

    /**
     * The loading dialog opens here and every success or failure path must close it.
     */
    private final void uploadImagesAndSubmit() {
        showLoading("请稍后...");
        if (this.imagePaths.size() > 0) {
            ImageUploader.getInstance().uploadImages(this.imagePaths, new UploadCallback<List<String>>() {
                @Override
                public final void onResult(final List<String> response) {
                    // A null response means the upload failed; the form is then not posted, so no
                    // feedback is sent without its images.
                    if (response != null) {
                        VipFeedbackActivity.access$onImagesUploaded(VipFeedbackActivity.this, response);
                        return;
                    }
                    VipFeedbackActivity.access$dismissLoading(VipFeedbackActivity.this);
                    VipFeedbackActivity vipFeedbackActivity = VipFeedbackActivity.this;
                    QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) vipFeedbackActivity._$_findCachedViewById(ResourceIds.topBar);
                    VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity, qMUITopBarLayout, "图片上传失败");
                }
            });
            return;
        }
        // With no images the upload step is skipped and the form is posted at once.
        submitFeedback(null);
    }

    // Looks up a view by id, caching the result.
    public View _$_findCachedViewById(int i) {
        // The map is created on first use, and null results are cached too, so a missing id looks
        // up to null every time.
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Click handler for the add button and the three delete buttons.
     */
    public final void feedBtnClick(View v) {
        if (v == _$_findCachedViewById(ResourceIds.addImage)) {
            QMUITopBarLayout qMUITopBarLayout;
            if (this.imagePaths.size() == 3) {
                qMUITopBarLayout = (QMUITopBarLayout) _$_findCachedViewById(ResourceIds.topBar);
                showNormalTip(qMUITopBarLayout, "最多上传3张截图哦");
                return;
            }
            // Limits the picker to the free slots, e.g. with one image already picked the user may
            // choose two more.
            this.pickerMedia.launch(new MediaPickerParameter().max(3 - this.imagePaths.size()).requestCode(1));
        } else if (v == _$_findCachedViewById(ResourceIds.img1Delete)) {
            // Deleting shifts later paths down one place, so the previews are redrawn from the
            // list after every removal.
            this.imagePaths.remove(0);
            updateImagePreviews();
        } else if (v == _$_findCachedViewById(ResourceIds.img2Delete)) {
            this.imagePaths.remove(1);
            updateImagePreviews();
        } else if (v == _$_findCachedViewById(ResourceIds.img3Delete)) {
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
        QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) _$_findCachedViewById(ResourceIds.topBar);
        // -16777216 is opaque black (0xFF000000).
        qMUITopBarLayout.setTitle("会员开通失败反馈").setTextColor(-16777216);
        ((QMUITopBarLayout) _$_findCachedViewById(ResourceIds.topBar)).addLeftImageButton(R.mipmap.login_vip_feedback_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                VipFeedbackActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) _$_findCachedViewById(ResourceIds.topBar)).addRightImageButton(R.mipmap.login_vip_feedback_send, R.id.top_bar_right_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Checks run in order login, content, contact, and the first one that fails shows
                // its message.
                if (UserManager.getInstance().isLoggedIn()) {
                    EditText editText = (EditText) VipFeedbackActivity.this._$_findCachedViewById(ResourceIds.content);
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        VipFeedbackActivity vipFeedbackActivity = VipFeedbackActivity.this;
                        QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) vipFeedbackActivity._$_findCachedViewById(ResourceIds.topBar);
                        VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity, qMUITopBarLayout, "请输入反馈内容");
                        return;
                    }
                    editText = (EditText) VipFeedbackActivity.this._$_findCachedViewById(ResourceIds.contact);
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        VipFeedbackActivity vipFeedbackActivity2 = VipFeedbackActivity.this;
                        QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) vipFeedbackActivity2._$_findCachedViewById(ResourceIds.topBar);
                        VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity2, qMUITopBarLayout, "请输入联系方式");
                        return;
                    }
                    VipFeedbackActivity.access$startSubmit(VipFeedbackActivity.this);
                    return;
                }
                VipFeedbackActivity vipFeedbackActivity3 = VipFeedbackActivity.this;
                QMUITopBarLayout qMUITopBarLayout2 = (QMUITopBarLayout) vipFeedbackActivity3._$_findCachedViewById(ResourceIds.topBar);
                VipFeedbackActivity.access$showTopBarMessage(vipFeedbackActivity3, qMUITopBarLayout2, "您还未登录哦");
            }
        });
        // The launcher is registered in init, which has to run before the activity is started;
        // registering any later throws.
        ActivityResultLauncher<MediaPickerParameter> registerForActivityResult = registerForActivityResult(new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
            @Override
            public void onActivityResult(MediaPickerResult result) {
                // A cancelled pick leaves the list unchanged.
                if (result.isPicker()) {
                    VipFeedbackActivity.access$getImagePaths$p(VipFeedbackActivity.this).addAll(result.getPathData());
                    VipFeedbackActivity.access$onImagesPicked(VipFeedbackActivity.this);
                }
            }
        });
        this.pickerMedia = registerForActivityResult;
    }
}
