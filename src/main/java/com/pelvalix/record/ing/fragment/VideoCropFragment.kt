/*
 * Trims the video at mediaPath inside BeautifyActivity. The seek bar picks a start and an end, the
 * confirm button calls showAdIfIntervalPassed, and onAdPassed reads both sliders and calls
 * cropVideo. cropVideo shows a progress indicator and writes the result under coachVideoPath. On
 * success it hands the new path to onMediaReplaced, and on the failure callback it shows a toast.
 * The activity casts require the fragment to be attached to BeautifyActivity.
 */
package com.pelvalix.record.ing.fragment

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.pelvalix.record.ing.App
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.ResourceIds
import com.pelvalix.record.ing.activity.BeautifyActivity
import com.pelvalix.record.ing.ad.BaseAdFragment
import com.pelvalix.record.ing.h.FileUtil
import com.pelvalix.record.ing.h.VideoUtil
import com.pelvalix.record.ing.view.VideoCropSeekBar

class VideoCropFragment() : BaseAdFragment() {

    // The path travels in the arguments, so that the system can make the fragment anew after a
    // rotation or a process restore; the screen is the one it is attached to.
    constructor(mediaPath: String) : this() {
        arguments = Bundle().apply { putString("mediaPath", mediaPath) }
    }

    /**
     * Read on each access; !! throws when no mediaPath argument exists, as with the no-arg
     * constructor used without arguments.
     */
    private val mediaPath: String get() = requireArguments().getString("mediaPath")!!

    override fun getLayoutId(): Int = R.layout.fragment_edit

    override fun initViews() {
        loadVideo(mediaPath, false)

        requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_close).setOnClickListener {
            (activity as BeautifyActivity).hideAppendFrame()
        }

        // 触发剪切流程
        requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_confirm).setOnClickListener {
            showAdIfIntervalPassed()
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_confirm).post {
            // The slider values are divided by 1000f into seconds: sliders at 2000 and 7500 give
            // 2.0 and 7.5.
            val start = requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).leftSlideSecond / 1000f
            val end = requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).rightSlideSecond / 1000f
            cropVideo(start, end)
        }
    }

    private fun loadVideo(videoPath: String, needInvalidate: Boolean = false) {
        // refreshView runs before the new Uri and the max interval are set. initViews passes
        // needInvalidate as false, so the explicit invalidate is skipped there.
        requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).refreshView()
        requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).setVideoUri(Uri.parse(videoPath))
        val duration = VideoUtil.getDuration(videoPath)
        requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).setCropMaxInterval(duration)
        if (needInvalidate) {
            requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).invalidate()
        }
        requireView().findViewById<TextView>(ResourceIds.tv_end_time).text = VideoUtil.formatDuration(duration)
        requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).setOnSectionChange { _, _ ->
            val start = requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).leftSlideSecond
            val end = requireView().findViewById<VideoCropSeekBar>(ResourceIds.video_crop_seek_bar).rightSlideSecond
            // Labels change only for a section inside the video, compared in the same unit as
            // duration; otherwise they keep their previous text.
            if (start < duration && end > 0 && end <= duration) {
                requireView().findViewById<TextView>(ResourceIds.tv_start_time).text = VideoUtil.formatDuration(start)
                requireView().findViewById<TextView>(ResourceIds.tv_end_time).text = VideoUtil.formatDuration(end)
            }
        }
    }

    private fun cropVideo(startSecond: Float, endSecond: Float) {
        showProgress("")
        // The extension is the file name's own, after its last dot; a name with none gets mp4, as
        // the editor's other outputs.
        val targetPath =
            App.getInstance().coachVideoPath + "/vid_" + FileUtil.defaultFileName() + "." + mediaPath.substringAfterLast(
                "/"
            ).substringAfterLast(".", "mp4")
        val src = d.d_2(mediaPath)
        // Receives the start and the length, not the end: a start of 2.0 and an end of 7.5 pass
        // 2.0 and 5.5.
        src.a(
            startSecond,
            endSecond - startSecond
        )
        val config = d.c.b(targetPath)
        d.c.a(src, config, object : d.e_2 {
            override fun a(progress: Float) {

            }

            override fun b() {
                // runOnUiThread puts the toast and dismissProgress on the main thread, whichever
                // thread the callback arrives on.
                requireActivity().runOnUiThread {
                    Toast.makeText(
                        requireActivity(), "裁剪失败~",
                        Toast.LENGTH_SHORT
                    ).show()
                    dismissProgress()
                }
            }

            override fun onSuccess() {
                // Progress is dismissed before the activity receives the new path.
                requireActivity().runOnUiThread {
                    dismissProgress()
                    (activity as BeautifyActivity).onMediaReplaced(targetPath)
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
