/*
 * Home screen for creating. It titles the top bar and routes six buttons through one click
 * handler. Five buttons ask for storage permission and open the video picker, tagged with request
 * codes 1 to 5. The picker result starts BeautifyActivity with the picked model under
 * "MediaModel1" and that code under "code". The sixth button opens WorksActivity with "key_words"
 * set to true.
 */
package com.pelvalix.record.ing.fragment;

import android.Manifest;
import android.graphics.Color;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.activity.WorksActivity;
import com.pelvalix.record.ing.ad.BaseAdFragment;
import com.pelvalix.record.ing.h.PermissionUtil;

import org.jetbrains.anko.internals.AnkoInternals;

import java.util.HashMap;
import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * 工具页，选取视频进入创作
 */
public final class ToolsFragment extends BaseAdFragment implements View.OnClickListener {

    /**
     * Registered in initViews; requestPermissionAndPick uses it only after permission is granted.
     */
    private ActivityResultLauncher<MediaPickerParameter> pickerLauncher;

    private HashMap<Integer, View> viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tools;
    }

    @Override
    protected void initViews() {
        super.initViews();
        QMUITopBarLayout topbar = (QMUITopBarLayout) findCachedView(ResourceIds.topbar);
        topbar.setTitle("创作").setTextColor(Color.WHITE);

        // The request code chosen in onClick comes back in the result, and this is how
        // BeautifyActivity learns which tool was tapped.
        pickerLauncher = registerForActivityResult(new MediaPickerContract(), result -> {
            if (result.isPicker()) {
                AnkoInternals.internalStartActivity(requireActivity(),
                        BeautifyActivity.class, new Pair[]{
                                TuplesKt.to("MediaModel1", result.getFirst()),
                                TuplesKt.to("code", result.getRequestCode())});
            }
        });

        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_editor)).setOnClickListener(this);
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_coach)).setOnClickListener(this);
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_pip)).setOnClickListener(this);
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_splice)).setOnClickListener(this);
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_fast_slow)).setOnClickListener(this);
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_studio)).setOnClickListener(this);
    }

    /**
     * Matches the clicked view against each cached button in turn. View does not override equals,
     * so this is an identity check. Mapping: editor 1, coach 2, pip 3, splice 4, fast/slow 5; a
     * view that matches none is ignored.
     */
    @Override
    public void onClick(View v) {
        if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_editor))) {
            requestPermissionAndPick(1);
        } else if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_coach))) {
            requestPermissionAndPick(2);
        } else if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_pip))) {
            requestPermissionAndPick(3);
        } else if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_splice))) {
            requestPermissionAndPick(4);
        } else if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_fast_slow))) {
            requestPermissionAndPick(5);
        } else if (Objects.equals(v, (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_studio))) {
            // The works screen opens directly, without a permission request or the picker.
            AnkoInternals.internalStartActivity(requireActivity(),
                    WorksActivity.class,
                    new Pair[]{TuplesKt.to("key_words", Boolean.TRUE)});
        }
    }

    /**
     * Only the granted case is handled here; the picker opens from inside that callback, so
     * nothing is launched before permission is granted.
     */
    private void requestPermissionAndPick(final int requestCode) {
        PermissionUtil.requestPermissions(getActivity(), new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                pickerLauncher.launch(new MediaPickerParameter().video().requestCode(requestCode));
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, views from the destroyed hierarchy would stay cached and be returned after
        // the view is recreated.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap<Integer, View> map = viewCache;
        if (map != null) {
            map.clear();
        }
    }

    /**
     * 按 id 查找视图并缓存，视图尚未创建时返回 null
     */
    public View findCachedView(int id) {
        // The cache is created lazily, so it works even if it was never filled; a miss falls
        // through to findViewById on the current root.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
