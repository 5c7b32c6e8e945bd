/*
 * Shows the current video in a crop seek bar and lets the user put one more picked video after it.
 * The add button calls gateAndShowAd, and onAdPassed opens the video picker. A pick triggers
 * mergeVideos, which reads both frame sizes and hands the two paths, current first, to c.c with a
 * fresh output path. On success the result replaces the preview, and the add button gives way to
 * delete. Confirm passes outputPath to BeautifyActivity, and delete restores the original.
 * outputPath doubles as the state flag: empty means there is no merged result yet.
 */
package com.pelvalix.record.ing.fragment;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.BaseMediaActivity;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.ad.BaseAdFragment;
import com.pelvalix.record.ing.h.FileUtil;
import com.pelvalix.record.ing.h.VideoUtil;
import com.pelvalix.record.ing.view.VideoCropSeekBar;

import d.c;
import d.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * 选择另一段视频并拼接到当前视频之后
 */
public final class AppendVideoFragment extends BaseAdFragment {

    private BeautifyActivity activity;
    private String mediaPath;
    private boolean hasPicked;

    /**
     * Output frame size for the next merge; readVideoSize writes both just before each merge.
     */
    private int videoWidth, videoHeight;

    private MediaModel mediaModel;

    /**
     * Stays empty until a merge succeeds and is reset to empty by delete; the confirm button
     * checks its length.
     */
    private String outputPath = "";

    private ActivityResultLauncher<MediaPickerParameter> pickerLauncher;

    /**
     * Id-to-view lookups, created on first use and emptied in onDestroyView.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Runs on the calling thread up to the c.c call; the loading indicator stays until one of the
     * callbacks hides it.
     */
    private void mergeVideos() {
        showLoading("");
        readVideoSize();

        String newVideoPath = App.getInstance().getCoachVideoPath() + "/vid_" + FileUtil.defaultFileName() + ".mp4";

        // List order sets the join order: the current video first, then the picked one.
        ArrayList<d_2> mediaList = new ArrayList<>();
        mediaList.add(new d_2(mediaPath));
        mediaList.add(new d_2(mediaModel.getPath()));
        c.b config = new c.b(newVideoPath);
        config.h(videoWidth);
        config.g(videoHeight);
        c.c(mediaList, config, activity.createSaveListener(newVideoPath,
                new BaseMediaActivity.ResultCallback() {
                    @Override
                    public void success() {
                        Log.i("aaa", " append success " + newVideoPath);
                        hideLoading();
                        // outputPath is set only here, so after a failed merge confirm still shows
                        // the "add a video first" toast.
                        outputPath = newVideoPath;
                        ImageButton ib_del = (ImageButton) findCachedView(ResourceIds.ib_del);
                        ib_del.setVisibility(View.VISIBLE);
                        ImageButton ib_add_more = (ImageButton) findCachedView(ResourceIds.ib_add_more);
                        ib_add_more.setVisibility(View.INVISIBLE);
                        loadVideoPreview(outputPath, true);
                    }

                    @Override
                    public void onFailure() {
                        // Runs the interface's default onFailure first, then hides the loading
                        // shown by mergeVideos.
                        BaseMediaActivity.ResultCallback.super.onFailure();
                        hideLoading();
                        Log.i("aaa", "failure ");
                    }
                }));
    }

    /**
     * 以高度较大的那段视频的尺寸作为拼接后的输出尺寸
     */
    private void readVideoSize() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(mediaPath);

        // requireNonNull throws when the metadata is absent, for example with no video track, and
        // parseInt throws on a non-numeric value; either way mergeVideos stops before c.c is
        // called.
        String backVideoWidthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        Objects.requireNonNull(backVideoWidthStr);
        int backVideoWidth = Integer.parseInt(backVideoWidthStr);
        String backVideoHeightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        Objects.requireNonNull(backVideoHeightStr);
        int backVideoHeight = Integer.parseInt(backVideoHeightStr);

        // One retriever is reused by pointing it at the picked file, so the second pair of values
        // comes from that file.
        mediaMetadataRetriever.setDataSource(mediaModel.getPath());
        String frontVideoWidthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        Objects.requireNonNull(frontVideoWidthStr);
        int frontVideoWidth = Integer.parseInt(frontVideoWidthStr);
        String frontVideoHeightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        Objects.requireNonNull(frontVideoHeightStr);
        int frontVideoHeight = Integer.parseInt(frontVideoHeightStr);
        try { mediaMetadataRetriever.release(); } catch (java.io.IOException ignored) { }

        Log.i("aaa", "w1=" + backVideoWidth + ", h1=" + backVideoHeight);
        Log.i("aaa", "w2=" + frontVideoWidth + ", h2=" + frontVideoHeight);
        // The taller video wins and keeps its own width. With 1080x1920 current and 720x1280
        // picked, 1920 > 1280 gives 1080x1920; equal heights choose the picked video's size.
        if (backVideoHeight > frontVideoHeight) {
            videoWidth = backVideoWidth;
            videoHeight = backVideoHeight;
        } else {
            videoWidth = frontVideoWidth;
            videoHeight = frontVideoHeight;
        }
    }


    /**
     * Points the seek bar at the given path and sets its crop range to that video's full duration.
     * redraw is true only after a merge, when the bar was already drawn.
     */
    private void loadVideoPreview(@NonNull String video, boolean redraw) {
        VideoCropSeekBar seekBar = (VideoCropSeekBar) findCachedView(ResourceIds.crop_seek_bar);

        seekBar.refreshView();
        seekBar.noSeekView();

        seekBar.setVideoUri(Uri.parse(video));
        long videoLength = VideoUtil.getDuration(video);
        seekBar.setCropMaxInterval(videoLength);
        if (redraw) {
            seekBar.invalidate();
        }
    }

    public AppendVideoFragment() {
    }

    /**
     * The path travels in the arguments, so that the system can make the fragment anew after a
     * rotation or a process restore; initViews reads it and the screen the fragment is attached to.
     */
    public AppendVideoFragment(@NonNull String mediaPath) {
        Bundle args = new Bundle();
        args.putString("mediaPath", mediaPath);
        setArguments(args);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_append;
    }

    @Override
    protected void initViews() {
        activity = (BeautifyActivity) requireActivity();
        mediaPath = requireArguments().getString("mediaPath");
        // Arguments are read here, not in the constructor, so a fragment rebuilt through the empty
        // constructor gets the same path.
        loadVideoPreview(mediaPath, false);

        QMUIAlphaImageButton ib_close = (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_close);
        ib_close.setOnClickListener(v -> {
            activity.hideAppendFrame();
        });

        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_confirm)).setOnClickListener(v -> {
            // A non-empty path means a merge succeeded and has not been deleted since.
            if (outputPath.length() > 0) {
                activity.onMediaSelected(outputPath);
            } else  {
                Toast.makeText(requireActivity(), "请先添加视频~", Toast.LENGTH_SHORT).show();
            }
        });

        // Only an actual pick continues; mediaModel must be set before mergeVideos, which reads
        // it.
        pickerLauncher = registerForActivityResult(new MediaPickerContract(), result -> {
            if (result.isPicker()) {
                mediaModel = result.getFirst();
                hasPicked = true;
                mergeVideos();
            }
        });

        QMUIAlphaImageButton ib_add_more = (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_add_more);
        ib_add_more.setOnClickListener(v -> gateAndShowAd());
        QMUIAlphaImageButton ib_del = (QMUIAlphaImageButton) findCachedView(ResourceIds.ib_del);
        // Goes back to the state before any merge: original preview, add button shown, outputPath
        // cleared.
        ib_del.setOnClickListener(v -> {
            loadVideoPreview(mediaPath, false);

            findCachedView(ResourceIds.ib_del).setVisibility(View.GONE);
            findCachedView(ResourceIds.ib_add_more).setVisibility(View.VISIBLE);

            outputPath = "";
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy; without clearing, the next view
        // would get stale references.
        clearViewCache();
    }

    @Override
    protected void onAdPassed() {
        // The launch is posted to the button's message queue, so it runs on the UI thread after
        // the current ad callback returns.
        super.onAdPassed();
        ((QMUIAlphaImageButton) findCachedView(ResourceIds.ib_add_more)).post(() -> pickerLauncher.launch(new MediaPickerParameter().video()));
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
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null from findViewById is stored too, but a stored null reads back as a miss, so that
        // id is looked up again on the next call.
        View view = viewCache.get(id);
        if (view == null) {
            // Before onCreateView or after onDestroyView there is no root, so callers get null and
            // nothing is cached.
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
