/*
 * Edits one video on a single screen. It plays the video, shows a scrollable strip with one
 * thumbnail per second, and lets the user crop, trim, append, and lay text and drawable stickers
 * over the picture before export. Each edit that changes the video file or adds a sticker is
 * pushed onto editHistory, and the undo and redo buttons replay those entries; currentVideoPath is
 * the file shown, while mediaPath stays the file the screen was launched with. The crop and
 * sticker confirm buttons store pendingAction and call gateAndShowAd, and onAdProceed later runs
 * the stored action. Export runs a task built from the player's composer params, then either
 * copies the result out or overlays the flattened frame and sticker image onto it with ffmpeg, and
 * returnResult ends the screen.
 */
package com.pelvalix.record.ing.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.edmodo.cropper.CropImageView
import com.marvhong.videoeffect.l.g_2
import com.marvhong.videoeffect.stickers.StickerView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.pelvalix.record.ing.App
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.ResourceIds
import com.pelvalix.record.ing.entity.AddEvent
import com.pelvalix.record.ing.entity.FrameModel
import com.pelvalix.record.ing.entity.RecordModel
import com.pelvalix.record.ing.h.FileUtil
import com.pelvalix.record.ing.h.BitmapUtils
import com.pelvalix.record.ing.h.HistoryStack
import com.pelvalix.record.ing.h.VideoThumbnails
import com.pelvalix.record.ing.h.MediaUtil
import com.pelvalix.record.ing.h.PermissionUtil
import com.pelvalix.record.ing.h.VideoUtil
import com.pelvalix.record.ing.view.MyHorizontalScrollView
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController

import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIDirection
import com.edmodo.cropper.cropwindow.edge.Edge

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.ArrayList

import kotlin.concurrent.thread

import com.pelvalix.record.ing.adapter.ColorAdapter
import com.pelvalix.record.ing.adapter.StickerAdapter
import com.pelvalix.record.ing.adapter.TypefaceAdapter
import com.pelvalix.record.ing.adapter.CropRatioAdapter
import com.pelvalix.record.ing.fragment.AppendVideoFragment
import com.pelvalix.record.ing.fragment.VideoCropFragment

@SuppressLint("SetTextI18n")
class BeautifyActivity : BaseMediaActivity() {

    /**
     * Keeps the thumbnail strip in step with playback. Each message scrolls the strip to the
     * current position, unless progressEnabled is off, and then reschedules itself while the
     * player reports playing or a() is true. Every message uses what 0, which is what each
     * removeMessages(0) call in the activity relies on to stop the loop.
     */
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        /**
         * Posts the next tick 40 ms ahead, about 25 updates a second; the state handler removes
         * any pending what-0 message before calling this, so only one loop runs at a time.
         */
        fun scheduleTick() {
            sendEmptyMessageDelayed(0, 40)
        }

        override fun handleMessage(msg: Message) {
            // progressEnabled is false while the user drags the strip, and it turns true again
            // once the scroll listener reports IDLE, so the ticks do not pull against the user's
            // finger.
            if (progressEnabled) {
                val totalPx = QMUIDisplayHelper.dp2px(context, 50)
                // Each second of playback maps to one thumbnail slot of 50 units (converted by
                // QMUIDisplayHelper.dp2px), so at 2500 ms the strip is scrolled to 2.5 slot widths.
                val fraction = videoCore.currentPosition / 1000.0
                findViewById<MyHorizontalScrollView>(ResourceIds.frameScrollView)
                    .smoothScrollTo((fraction * totalPx).toInt(), 0)
            }
            // The loop ends by itself once the player neither reports playing nor a(); the
            // controller's states 3 and 5 start it again.
            if (videoCore.isPlaying || videoCore.a()) {
                scheduleTick()
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_beautify

    override fun isSwipeBackEnabled() = false

    /**
     * Runs whichever action the crop or sticker confirm button stored in pendingAction. With -1
     * nothing is stored, and the method returns right after the base call.
     */
    override fun onAdProceed() {
        super.onAdProceed()
        if (pendingAction == -1) return
        // The work is posted to the top bar's queue so it runs after the current callback returns.
        // pendingAction is cleared inside the posted block, after the when has read it.
        findViewById<QMUITopBarLayout>(ResourceIds.topBar).post {
            when (pendingAction) {
                ACTION_CROP -> cropVideo()
                ACTION_APPLY_STICKERS -> {
                    // Stickers are locked while stickerView renders them into one bitmap. That
                    // bitmap is merged into the vMask background, t() is called on the view, and
                    // the lock is released.
                    stickerView.setLocked(true)
                    updateMaskBackground(stickerView.createBitmap())
                    stickerView.t()
                    stickerView.setLocked(false)
                }
            }
            pendingAction = -1
        }
    }

    /**
     * Adds one strip cell for a thumbnail and labels it with the time at the cell's end: (cells
     * already present + 1) seconds. The first cell shows the formatted 1000 ms and the third 3000
     * ms, so labels depend on cells arriving in order and on the strip being emptied before a
     * reload.
     */
    private fun addThumbnail(thumbnail: Bitmap) {
        // The strip is passed as parent only so the cell gets layout params that suit it; false
        // keeps inflate from attaching the cell, because addView attaches it after the label is
        // set.
        val item = LayoutInflater.from(this).inflate(
            R.layout.item_baeutify,
            findViewById<LinearLayout>(ResourceIds.llBeautifyFrame),
            false
        )
        item.findViewById<ImageView>(ResourceIds.ivItem).setImageBitmap(thumbnail)
        val count = findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).childCount
        item.findViewById<TextView>(ResourceIds.tvItem).text =
            MediaUtil.formatDuration((count + 1) * 1000L)
        findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).addView(item)
    }

    /**
     * Used when there is nothing to overlay. It copies the processed file into the app's video
     * folder under a new default name and asks the media scanner to index it. Then, on the UI
     * thread, it closes the progress dialog, shows a toast and passes the new path to
     * returnResult, which finishes the screen.
     */
    private fun exportVideo(srcPath: String) {
        val destPath = "${App.getInstance().videoPath}/${FileUtil.defaultFileName()}.mp4"
        FileUtil.copyFile(srcPath, destPath)
        MediaUtil.scanMedia(this, destPath)
        runOnUiThread {
            dismissProgress()
            Toast.makeText(this, "导出成功", Toast.LENGTH_SHORT).show()
            returnResult(destPath)
        }
    }

    /**
     * Builds an ffmpeg command with the video as input 0 and the mask image as input 1; the
     * overlay filter draws input 1 over input 0 from the top-left corner into a new file in the
     * video folder. composeFrameBitmap saves the mask at the video's own pixel size, so the mask
     * spans the whole frame.
     */
    private fun overlayVideos(videoPath: String, maskPath: String) {
        val destPath = "${App.getInstance().videoPath}/${FileUtil.defaultFileName()}.mp4"
        val cmd = RxFFmpegCommandList()
        cmd.append("-i")
        cmd.append(videoPath)
        cmd.append("-i")
        cmd.append(maskPath)
        cmd.append("-filter_complex")
        cmd.append("overlay")
        cmd.append(destPath)
        // The subscriber is kept in a field so onDestroy can dispose it if the screen closes
        // before ffmpeg is done. Only onFinish and onError close the progress dialog; onProgress
        // and onCancel only log.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file is indexed and passed to returnResult, which records or
            // returns it and finishes the activity.
            override fun onFinish() {
                println("beauty-onFinish")
                dismissProgress()
                Toast.makeText(this@BeautifyActivity, "导出成功", Toast.LENGTH_SHORT).show()
                MediaUtil.scanMedia(context, destPath)
                returnResult(destPath)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("beauty-onProgress: $progress")
            }

            override fun onCancel() {
                println("beauty-onCancel")
            }

            // On error the progress dialog closes and a tip is shown under the top bar. The screen
            // stays open, so the user can try again.
            override fun onError(message: String?) {
                println("beauty-onError")
                dismissProgress()
                showErrorTip(findViewById<QMUITopBarLayout>(ResourceIds.topBar), "导出失败，可能视频被处理过或格式支持")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(ffmpegSubscriber)
    }

    /**
     * Starts an export. It takes the player's composer params, points their output at a new file
     * in the app's video folder, and runs a g_2 task built from them. The task is kept in
     * videoFilterTask so onDestroy can call f() on it. The callback's c deletes the output file
     * and shows an error on the UI thread, and b passes the output path to finishExport.
     */
    private fun doFilter() {
        val param = videoCore.getComproserParams()
        param.destPath = "${App.getInstance().videoPath}/${FileUtil.defaultFileName()}.mp4"
        val task = g_2(param)
        task.h(object : g_2.b {
            override fun c(e: Exception) {
                println("doFilter---onFailed()")
                runOnUiThread {
                    dismissProgress()
                    FileUtil.deleteFile(param.destPath)
                    showErrorTip(findViewById<QMUITopBarLayout>(ResourceIds.topBar), "保存失败！视频格式不支持或被处理过")
                }
            }

            // finishExport is called directly from this callback and wraps its own view work in
            // runOnUiThread.
            override fun b() {
                println("doFilter---onCompleted")
                finishExport(param.destPath)
            }

            override fun a(percent: Double) {
                println("doFilter---onProgress: $percent")
            }
        })
        task.i()
        videoFilterTask = task
    }

    /**
     * Decides how the processed file leaves the editor. With no frame or mask image to burn in, it
     * either shows a nothing-changed tip, when the output path equals mediaPath and videoUnchanged
     * is false, or copies the file out through exportVideo. When composeFrameBitmap saved an
     * image, overlayVideos draws that image over the video, started on the UI thread.
     */
    private fun finishExport(filteredPath: String) {
        val layer2Path = composeFrameBitmap()
        if (layer2Path.isNullOrEmpty()) {
            if (filteredPath == mediaPath && !videoUnchanged) {
                runOnUiThread {
                    dismissProgress()
                    showInfoTip(findViewById<QMUITopBarLayout>(ResourceIds.topBar), "未修改视频，无需导出")
                }
            } else {
                exportVideo(filteredPath)
            }
        } else {
            runOnUiThread { overlayVideos(filteredPath, layer2Path) }
        }
    }

    /**
     * Colour palette for text stickers: black and white first, then 18 parsed hex colours, 20
     * entries in all. ColorAdapter shows this list, and a selected text sticker's colour is
     * matched back to its position with getItemPosition.
     */
    private fun buildColorList(): ArrayList<Int> {
        val list = arrayListOf<Int>(Color.BLACK, Color.WHITE)
        val hexColors = listOf("#e91e63", "#9c27b0", "#673ab7", "#3f51b5",
            "#2196f3", "#03a9f4", "#00bcd4", "#009688", "#4caf50",
            "#8bc34a", "#cddc39", "#ffeb3b", "#ffc107", "#ff9800",
            "#ff5722", "#795548", "#9e9e9e", "#607d8b")
        hexColors.forEach { list.add(Color.parseColor(it)) }
        return list
    }

    /**
     * Flattens the vFrame and vMask backgrounds into one image at the video's pixel size, saves it
     * to the cache temp folder and returns the path. It returns null when neither view has a
     * bitmap background. When both have one, the two are joined with BitmapUtils.combine at the
     * video size; when only one has a bitmap, that bitmap is used alone.
     */
    private fun composeFrameBitmap(): String? {
        var layer1: Bitmap? = (findViewById<View>(ResourceIds.vFrame).background as? BitmapDrawable)?.bitmap
        (findViewById<View>(ResourceIds.vMask).background as? BitmapDrawable)?.let {
            if (layer1 != null) {
                layer1 = BitmapUtils.combine(layer1, it.bitmap, videoCore.videoWidth, videoCore.videoHeight)
            } else {
                layer1 = it.bitmap
            }
        }
        layer1?.let {
            // The matrix stretches the bitmap to the video's size. A 540x960 bitmap for a
            // 1080x1920 video gets scaleX = scaleY = 2.0 and is saved at 1080x1920; the two
            // factors differ when the view and the video have different shapes.
            val matrix = Matrix()
            val scaleX = videoCore.videoWidth * 1f / it.width
            val scaleY = videoCore.videoHeight * 1f / it.height
            matrix.postScale(scaleX, scaleY)
            // The true filter argument asks for smoothed sampling when the bitmap is scaled,
            // instead of repeating pixels.
            val scaledBitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
            return BitmapUtils.saveBitmap(this, scaledBitmap, App.getInstance().cacheTempPath)
        }
        return null
    }

    /**
     * Builds a controller that maps the player's integer states onto this screen: the play-button
     * icon, the progress loop and, in state 8, fitting the preview and crop views to the video's
     * shape. A new controller is made for each load, once in init and once in every reloadVideo.
     */
    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this@BeautifyActivity) {
            override fun f(playerState: Int) {
                // The controller is a view itself, so views are looked up through the activity
                val activity = this@BeautifyActivity
                when (playerState) {
                    -1, 7 -> {
                        activity.findViewById<QMUIAlphaImageButton>(ResourceIds.ibPlay)
                            .setImageResource(R.mipmap.ic_play)
                        activity.progressHandler.removeMessages(0)
                        a()
                    }
                    // Fits the preview box to the video's aspect ratio inside its current size. A
                    // 1920x1080 video (ratio 1.78) in a 1000x1000 box is the wider shape, so the
                    // box keeps width 1000 and gets height 562. A 1080x1920 video (ratio 0.5625)
                    // keeps height 1000 and gets width 562. The crop view is sized the same way
                    // from its own current size.
                    8 -> {
                        val clipContainer = activity.findViewById<FrameLayout>(ResourceIds.flBeautify)
                        val drawableWidth = activity.videoCore.videoWidth
                        val drawableHeight = activity.videoCore.videoHeight
                        val drawableRatio = 1f * drawableWidth / drawableHeight
                        // The ratio uses the views' measured sizes, so layout must already have
                        // run. With a container height of 0 the ratio is infinite, and the else
                        // branch leaves height 0 and width 0.
                        val containerRatio = clipContainer.width.toFloat() / clipContainer.height
                        val clipLP = clipContainer.layoutParams
                        val cropView = activity.findViewById<CropImageView>(ResourceIds.cropView)
                        val cropLP = cropView.layoutParams
                        if (drawableRatio > containerRatio) {
                            clipLP.width = clipContainer.width
                            clipLP.height = (clipContainer.width / drawableRatio).toInt()
                            cropLP.width = cropView.width
                            cropLP.height = (cropView.width / drawableRatio).toInt()
                        } else {
                            clipLP.width = (clipContainer.height * drawableRatio).toInt()
                            clipLP.height = clipContainer.height
                            cropLP.width = (drawableRatio * cropView.height).toInt()
                            cropLP.height = cropView.height
                        }
                        clipContainer.layoutParams = clipLP
                        cropView.layoutParams = cropLP
                        activity.videoWidth = activity.videoCore.videoWidth
                        activity.videoHeight = activity.videoCore.videoHeight
                        // The video size is stored before resetCropView, because the crop values
                        // in cropVideo depend on it. The blank crop bitmap is sized from the
                        // layout params that were just set.
                        activity.resetCropView()
                        // videoDurationSec is set only here, after resetCropView has read it. That
                        // call therefore sees the value from the previous load, which is still 0
                        // on the first load.
                        activity.videoDurationSec = (activity.videoCore.duration / 1000).toInt()
                    }
                    // State 2 calls k() on the controller; no view of this screen changes for it.
                    2 -> k()
                    // States 3 and 5 show the pause icon and restart the progress loop. The
                    // pending tick is removed first, so two loops never run side by side.
                    3, 5 -> {
                        activity.findViewById<QMUIAlphaImageButton>(ResourceIds.ibPlay)
                            .setImageResource(R.mipmap.ic_pause)
                        activity.progressHandler.removeMessages(0)
                        activity.progressHandler.scheduleTick()
                    }
                    4, 6 -> {
                        activity.findViewById<QMUIAlphaImageButton>(ResourceIds.ibPlay)
                            .setImageResource(R.mipmap.ic_play)
                        activity.progressHandler.removeMessages(0)
                    }
                }
            }

            /**
             * Fills tvTime with b's current position and duration, each formatted by c.a and
             * separated by a slash; the strip's idle handler writes the same format after a seek.
             */
            override fun l() {
                this@BeautifyActivity.findViewById<TextView>(ResourceIds.tvTime).text = "${com.xiao.nicevideoplayer.c.a(b.currentPosition)}/${com.xiao.nicevideoplayer.c.a(b.duration)}"
            }
        }
    }

    /**
     * Hides a bottom panel by sliding it downwards over 200 ms. The close buttons and onBackClick
     * use it, and slideInView is its counterpart.
     */
    private fun slideOutView(view: View) {
        QMUIViewHelper.slideOut(view, 200, null, true, QMUIDirection.TOP_TO_BOTTOM)
    }

    /**
     * Gives the crop view a blank ARGB_8888 bitmap the size of its layout params. The crop
     * window's edges are then in the view's own pixel space, which cropVideo scales to video
     * pixels, and the unpainted bitmap stays transparent over the video. The layout params must
     * hold real pixel sizes, as the state 8 branch sets just before this call; a negative
     * MATCH_PARENT or WRAP_CONTENT value would make createBitmap throw.
     */
    private fun resetCropView() {
        findViewById<CropImageView>(ResourceIds.cropView).apply {
            setImageBitmap(Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888))
            // The crop view is shown only while videoDurationSec is still 0 and the crop panel is
            // open; see the state 8 branch for when the duration is set.
            visibility = if (videoDurationSec == 0 && this@BeautifyActivity.findViewById<View>(ResourceIds.clCut).visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }
    }

    /**
     * Wires the crop panel. tvCut opens the panel and shows the crop view, ibCutClose hides both,
     * and ibCutConfirm stores ACTION_CROP behind the ad gate so onAdProceed can run cropVideo. The
     * ratio choices sit in a five-column grid.
     */
    private fun initCropControls() {
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibCutClose).setOnClickListener {
            findViewById<CropImageView>(ResourceIds.cropView).visibility = View.GONE
            slideOutView(findViewById(ResourceIds.clCut))
        }

        findViewById<QMUIAlphaImageButton>(ResourceIds.ibCutConfirm).setOnClickListener {
            pendingAction = ACTION_CROP
            gateAndShowAd()
        }

        findViewById<QMUIAlphaTextView>(ResourceIds.tvCut).setOnClickListener {
            findViewById<CropImageView>(ResourceIds.cropView).visibility = View.VISIBLE
            slideInView(findViewById(ResourceIds.clCut))
        }

        with(findViewById<RecyclerView>(ResourceIds.rvCut)) {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 5)
            adapter = CropRatioAdapter().apply {
                // A ratio item changes the crop view only when select() returns true for it. The
                // item's d() result goes to setFixedAspectRatio, and only when it is true are a()
                // and b() passed to setAspectRatio.
                setOnItemClickListener { _, _, position ->
                    val item = getItem(position)
                    if (select(position)) {
                        this@BeautifyActivity.findViewById<CropImageView>(ResourceIds.cropView).apply {
                            setFixedAspectRatio(item.d())
                            if (item.d()) {
                                setAspectRatio(item.a(), item.b())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * tvAudio opens VideoCropFragment through showTrimFragment in the shared fl_append container.
     */
    private fun initTrimControl() {
        findViewById<QMUIAlphaTextView>(ResourceIds.tvAudio).setOnClickListener {
            showTrimFragment()
        }
    }

    /**
     * Turns the thumbnail strip into a seek control. A null or non-idle scroll type turns
     * progressEnabled off, so the tick loop stops moving the strip. An idle report seeks the
     * player to the time under the strip's middle, updates tvTime and turns the loop's scrolling
     * back on.
     */
    private fun initScrollControls() {
        findViewById<MyHorizontalScrollView>(ResourceIds.frameScrollView)
            .setScrollViewListener(object : MyHorizontalScrollView.ScrollViewListener {
                override fun onScrollChanged(scrollType: MyHorizontalScrollView.ScrollType?, scrollX: Int) {
                    progressEnabled = when (scrollType) {
                        null -> false
                        MyHorizontalScrollView.ScrollType.IDLE -> {
                            // This is the inverse of the tick mapping: one slot width of scroll
                            // equals 1000 ms, so a scroll position of 1.5 slot widths seeks to 1500 ms.
                            val seekPosition = (scrollX * 1.0 / QMUIDisplayHelper.dp2px(this@BeautifyActivity, 50) * 1000).toLong()
                            findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).seekTo(seekPosition)
                            findViewById<TextView>(ResourceIds.tvTime).text =
                                "${com.xiao.nicevideoplayer.c.a(seekPosition)}/${com.xiao.nicevideoplayer.c.a(findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).duration)}"
                            true
                        }
                        else -> false
                    }
                }
            })

        // Padding of half the screen width on each side puts time 0 at the middle of the strip at
        // scroll 0 and lets the last thumbnail scroll all the way to the middle.
        findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).setPadding(QMUIDisplayHelper.getScreenWidth(this) / 2, 0, QMUIDisplayHelper.getScreenWidth(this) / 2, 0)

        // Each thumbnail is posted to the strip, so addThumbnail runs on the UI thread whatever
        // thread the callback uses. Cells are appended in the order thumbnails arrive.
        VideoThumbnails.INSTANCE.extractFrames(currentVideoPath) { thumbnail ->
            findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).post { addThumbnail(thumbnail) }
        }
    }

    /**
     * Wires the sticker panel and its five-column grid. Picking a grid item passes stickerView and
     * the item's big icon to d_2.a, and the callback's a receives the new sticker, which is pushed
     * onto editHistory. Deleting a sticker on the view moves the history back.
     */
    private fun initStickerControls() {
        findViewById<QMUIAlphaTextView>(ResourceIds.tvSticker).setOnClickListener {
            slideInView(findViewById(ResourceIds.clSticker))
        }

        // Closing calls t() on stickerView before the panel slides out, the same call onAdProceed
        // makes after flattening.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibStickerClose).setOnClickListener {
            stickerView.t()
            slideOutView(findViewById(ResourceIds.clSticker))
        }

        // When r() on stickerView is true, confirm behaves like close. Otherwise it stores
        // ACTION_APPLY_STICKERS behind the ad gate, so onAdProceed flattens the stickers into the
        // mask.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibStickerConfirm).setOnClickListener {
            if (stickerView.r()) {
                findViewById<QMUIAlphaImageButton>(ResourceIds.ibStickerClose).callOnClick()
            } else {
                pendingAction = ACTION_APPLY_STICKERS
                gateAndShowAd()
            }
        }

        mStickerAdapter = StickerAdapter(FrameModel.loadSticker()).apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position)
                com.marvhong.videoeffect.stickers.d_2.a(stickerView, item.iconBig, object : com.marvhong.videoeffect.stickers.d_2.a {
                    override fun a(newSticker: com.marvhong.videoeffect.stickers.b) {
                        // Pushing a new edit disables redo and enables undo, the same pair of
                        // steps every new edit in this class takes.
                        editHistory.push(AddEvent().addDrawableStickerEvent(newSticker))
                        findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
                        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
                    }

                    override fun b(newSticker: com.marvhong.videoeffect.stickers.e_2) {}
                })
            }
        }

        with(findViewById<RecyclerView>(ResourceIds.recyclerSticker)) {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 5)
            adapter = mStickerAdapter
        }

        // Deleting a sticker steps the history back one entry, enables redo, and enables undo only
        // while hasNeighbor(true) still finds an earlier entry.
        stickerView.setOnDeleteStickerListener { sticker ->
            editHistory.stepBack()
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = editHistory.hasNeighbor(true)
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = true
        }
    }

    /**
     * Wires the text panel: the input dialog, the typeface and colour lists, the opacity bar, and
     * the tab that switches between them. Fonts are loaded in the background. The current colour,
     * typeface and opacity choices style each new text sticker, and selecting an existing text
     * sticker copies its style back into these controls.
     */
    private fun initTextControls() {
        findViewById<QMUIAlphaTextView>(ResourceIds.tvText).setOnClickListener {
            slideInView(findViewById(ResourceIds.clText))
        }

        findViewById<QMUIAlphaImageButton>(ResourceIds.ibTextClose).setOnClickListener {
            stickerView.t()
            slideOutView(findViewById(ResourceIds.clText))
        }

        // Confirm follows the sticker panel: it acts as close when r() is true, and otherwise
        // stores the same ACTION_APPLY_STICKERS flattening.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibTextConfirm).setOnClickListener {
            if (stickerView.r()) {
                findViewById<QMUIAlphaImageButton>(ResourceIds.ibTextClose).callOnClick()
            } else {
                pendingAction = ACTION_APPLY_STICKERS
                gateAndShowAd()
            }
        }

        // Opens the text input dialog. Empty input only shows a toast and leaves the dialog open;
        // any other text closes the dialog and is added as a sticker in the chosen colour,
        // typeface and opacity.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibAddText).setOnClickListener {
            val dialog = com.marvhong.videoeffect.stickers.g_2(this)
            dialog.g(object : com.marvhong.videoeffect.stickers.g_2.c {
                override fun b(inputView: com.marvhong.videoeffect.stickers.g_2) {
                    val text = inputView.b()
                    if (inputView.b().isNullOrEmpty()) {
                        Toast.makeText(this@BeautifyActivity, "请输入文字", Toast.LENGTH_SHORT).show()
                    } else {
                        inputView.dismiss()
                        // Opacity is progress * 2 + 55: bar value 0 gives 55, each step adds 2,
                        // and 50 gives 155. The casts expect the colour adapter's checked item to
                        // be an Int and the typeface adapter's to be a Typeface.
                        com.marvhong.videoeffect.stickers.d_2.b(stickerView, text,
                            mColorAdapter.checkData() as Int,
                            mTypefaceAdapter.checkData() as Typeface,
                            findViewById<SeekBar>(ResourceIds.sbOpacity).progress * 2 + 55,
                            object : com.marvhong.videoeffect.stickers.d_2.a {
                                override fun b(newSticker: com.marvhong.videoeffect.stickers.e_2) {
                                    editHistory.push(AddEvent().addTextStickerEvent(newSticker))
                                    findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
                                    findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
                                }

                                override fun a(newSticker: com.marvhong.videoeffect.stickers.b) {}
                            })
                    }
                }
            })
            dialog.show()
        }

        // A typeface choice is applied only when select() returns true and the sticker selected on
        // stickerView is an e_2. z() receives the typeface, v() is called, and the view is
        // invalidated so it redraws.
        mTypefaceAdapter = TypefaceAdapter().apply {
            setOnItemClickListener { _, _, position ->
                if (select(position)) {
                    val sticker = stickerView.getCurrentSticker()
                    if (sticker is com.marvhong.videoeffect.stickers.e_2) {
                        sticker.z(getItem(position))
                        sticker.v()
                        stickerView.invalidate()
                    }
                }
            }
        }

        with(findViewById<RecyclerView>(ResourceIds.recyclerTypeface)) {
            layoutManager = GridLayoutManager(this@BeautifyActivity, 4)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mTypefaceAdapter
        }

        // Colour choices follow the same rule as typeface choices: only a successful select() on a
        // selected e_2 sticker changes it, here through y().
        mColorAdapter = ColorAdapter(buildColorList()).apply {
            setOnItemClickListener { _, _, position ->
                if (select(position)) {
                    val sticker = stickerView.getCurrentSticker()
                    if (sticker is com.marvhong.videoeffect.stickers.e_2) {
                        sticker.y(getItem(position))
                        stickerView.invalidate()
                    }
                }
            }
        }

        with(findViewById<RecyclerView>(ResourceIds.recyclerColor)) {
            layoutManager = LinearLayoutManager(this@BeautifyActivity, LinearLayoutManager.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mColorAdapter
        }

        // When a text sticker is selected, its u() and t() values are looked up in the typeface
        // and colour lists, and the bar inverts the opacity formula: an r() of 155 sets the bar to
        // (155 - 55) / 2 = 50.
        stickerView.setOnCheckStickerListener { sticker ->
            if (sticker is com.marvhong.videoeffect.stickers.e_2) {
                mTypefaceAdapter.select(mTypefaceAdapter.getItemPosition(sticker.u()))
                mColorAdapter.select(mColorAdapter.getItemPosition(sticker.t()))
                findViewById<SeekBar>(ResourceIds.sbOpacity).progress = (sticker.r() - 55) / 2
            }
        }

        findViewById<SeekBar>(ResourceIds.sbOpacity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label follows every move of the bar, but the sticker changes only when the drag
            // ends, in onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(ResourceIds.tvOpacityV).text = (progress * 2 + 55).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val sticker = stickerView.getCurrentSticker()
                if (sticker is com.marvhong.videoeffect.stickers.e_2) {
                    sticker.w(seekBar.progress * 2 + 55)
                    stickerView.invalidate()
                }
            }
        })

        // Fonts are built on a worker thread because createFromAsset reads each file.
        // Typeface.DEFAULT is always first, then every file under assets/typeface, and the list
        // reaches the adapter on the UI thread. A missing or empty folder leaves only the default.
        thread {
            val fonts = arrayListOf<Typeface>()
            fonts.add(Typeface.DEFAULT)
            assets.list("typeface")?.forEach { font ->
                fonts.add(Typeface.createFromAsset(assets, "typeface/$font"))
            }
            runOnUiThread { mTypefaceAdapter.setList(fonts) }
        }

        // rb_color shows the colour list and the opacity row and hides the typefaces, rb_text does
        // the reverse, and any other id changes nothing.
        findViewById<RadioGroup>(ResourceIds.rgTextOption).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_color -> {
                    findViewById<RecyclerView>(ResourceIds.recyclerTypeface).visibility = View.GONE
                    findViewById<RecyclerView>(ResourceIds.recyclerColor).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.tvOpacity).visibility = View.VISIBLE
                    findViewById<SeekBar>(ResourceIds.sbOpacity).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.tvOpacityV).visibility = View.VISIBLE
                }
                R.id.rb_text -> {
                    findViewById<RecyclerView>(ResourceIds.recyclerTypeface).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ResourceIds.recyclerColor).visibility = View.GONE
                    findViewById<TextView>(ResourceIds.tvOpacity).visibility = View.GONE
                    findViewById<SeekBar>(ResourceIds.sbOpacity).visibility = View.GONE
                    findViewById<TextView>(ResourceIds.tvOpacityV).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Keeps a volume to restore after muting. If the player starts at 0, half the maximum is
     * stored instead, so a maximum of 15 gives 7 through integer division. The button saves a
     * non-zero volume and mutes; at 0 it restores savedVolume.
     */
    private fun initVolumeControl() {
        savedVolume = videoCore.volume
        if (savedVolume == 0) savedVolume = videoCore.maxVolume / 2

        findViewById<QMUIAlphaImageButton>(ResourceIds.ibVolume).setOnClickListener {
            val currentVolume = videoCore.volume
            if (currentVolume != 0) {
                savedVolume = currentVolume
                videoCore.volume = 0
                findViewById<QMUIAlphaImageButton>(ResourceIds.ibVolume).setImageResource(R.mipmap.icon_voice_off)
            } else {
                videoCore.volume = savedVolume
                findViewById<QMUIAlphaImageButton>(ResourceIds.ibVolume).setImageResource(R.mipmap.icon_voice_on)
            }
        }
    }

    /**
     * Switches the player to currentVideoPath. It pauses playback, installs a new controller,
     * starts the new file, and rebuilds the thumbnail strip from empty, so the cell labels in
     * addThumbnail count from one second again.
     */
    private fun reloadVideo() {
        if (videoCore.isPlaying || videoCore.n()) {
            videoCore.pause()
        }

        val duration = VideoUtil.getDuration(currentVideoPath) / 1000
        videoCore.setController(createPlayerController())
        videoCore.setUpResetStart(currentVideoPath)

        findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).removeAllViews()
        VideoThumbnails.INSTANCE.extractFrames(currentVideoPath) { thumbnail ->
            findViewById<LinearLayout>(ResourceIds.llBeautifyFrame).post { addThumbnail(thumbnail) }
        }
    }

    /**
     * Collects flattened stickers in the vMask background. The first flattening becomes the
     * background as it is, and later ones are combined with the existing bitmap at the video's
     * size, so stickers from several confirms build up. composeFrameBitmap reads this background
     * at export.
     */
    private fun updateMaskBackground(layer2: Bitmap) {
        val maskView = findViewById<View>(ResourceIds.vMask)
        val existingBitmap = (maskView.background as? BitmapDrawable)?.bitmap
        if (maskView.background is BitmapDrawable) {
            val combined = BitmapUtils.combine(existingBitmap, layer2, videoCore.videoWidth, videoCore.videoHeight)
            maskView.background = BitmapDrawable(resources, combined)
        } else {
            maskView.background = BitmapDrawable(resources, layer2)
        }
    }

    /**
     * Runs once the storage permission is granted. It pauses playback, then exports through
     * doFilter only when hasCurrent() is true on editHistory; otherwise it shows a tip, and
     * nothing is written.
     */
    private fun saveEdits() {
        if (videoCore.isPlaying || videoCore.n()) {
            videoCore.pause()
        }
        if (editHistory.hasCurrent()) {
            showProgress("正在导出")
            doFilter()
        } else {
            showInfoTip(findViewById<QMUITopBarLayout>(ResourceIds.topBar), "未修改视频，无需导出")
        }
    }

    /**
     * Converts the crop window to video pixels and crops currentVideoPath into the coach video
     * folder. Edge coordinates are in crop-view pixels and are scaled by video size over view
     * size: for a 1920x1080 video in a 960x540 view, a left edge at 100 and a right edge at 580
     * give cropLeft 200 and cropWidth 1160 - 200 = 960. On success the new file becomes
     * currentVideoPath, the player reloads, and a video-path event is pushed.
     */
    private fun cropVideo() {
        showProgress("")
        // videoWidth and videoHeight are the fields copied from the player in state 8; they stay 0
        // until the player first reaches that state.
        cropLeft = Edge.LEFT.getCoordinate() * videoWidth / findViewById<CropImageView>(ResourceIds.cropView).width
        cropTop = Edge.TOP.getCoordinate() * videoHeight / findViewById<CropImageView>(ResourceIds.cropView).height
        cropWidth = Edge.RIGHT.getCoordinate() * videoWidth / findViewById<CropImageView>(ResourceIds.cropView).width - cropLeft
        cropHeight = Edge.BOTTOM.getCoordinate() * videoHeight / findViewById<CropImageView>(ResourceIds.cropView).height - cropTop

        // Crop output goes to coachVideoPath, which onBackClick deletes when back leaves the
        // editor.
        val outputPath = "${App.getInstance().coachVideoPath}/vid_${FileUtil.defaultFileName()}.mp4"
        // The crop is taken from currentVideoPath, the video shown, whose pixels the rectangle is in.
        val processor = d.d_2(currentVideoPath)
        processor.b(cropWidth, cropHeight, cropLeft, cropTop)
        d.c.a(processor, d.c.b(outputPath),
            createSaveListener(outputPath, object : BaseMediaActivity.ResultCallback {
                override fun success() {
                    dismissProgress()
                    slideOutView(findViewById(ResourceIds.clCut))
                    currentVideoPath = outputPath
                    reloadVideo()
                    val event = AddEvent()
                    event.setVideoPath(currentVideoPath)
                    editHistory.push(event)
                    findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
                    findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
                }

                // On failure the progress dialog closes after the base handling. The crop panel
                // stays open and currentVideoPath keeps its old value.
                override fun onFailure() {
                    super.onFailure()
                    dismissProgress()
                }
            }))
    }

    /**
     * Ends the editor with the exported path. When the is_add_new extra is true, which is also its
     * default, a new RecordModel with videoType 1 and this path is saved. Otherwise the path goes
     * back to the caller as the "path" extra with RESULT_OK.
     */
    private fun returnResult(path: String) {
        Log.i("aa", "saveData savePath :$path")
        val record = RecordModel()
        if (addNewMode) {
            record.videoType = 1
            record.videoPath = path
            Log.i("aa", "adre :${record.save()}")
        } else {
            val resultIntent = Intent()
            resultIntent.putExtra("path", path)
            setResult(RESULT_OK, resultIntent)
        }
        finish()
    }

    private fun showAppendFragment() {
        val fragment: Fragment = AppendVideoFragment(currentVideoPath)
        val transaction = supportFragmentManager.beginTransaction()
        // A newly constructed fragment is never added yet, so this always takes the replace branch:
        // the panel opened before goes, so only the panel shown takes the ad's close event.
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            transaction.replace(R.id.fl_append, fragment)
        }
        transaction.commit()
        // commit() only schedules the transaction, and the container is made visible 100 ms later
        // rather than at once.
        findViewById<FrameLayout>(ResourceIds.flAppend).postDelayed({
            findViewById<FrameLayout>(ResourceIds.flAppend).visibility = View.VISIBLE
        }, 100L)
    }

    /**
     * Same flow as showAppendFragment but with VideoCropFragment. Both use the fl_append
     * container, so opening one replaces the other.
     */
    private fun showTrimFragment() {
        val fragment: Fragment = VideoCropFragment(currentVideoPath)
        val transaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            transaction.replace(R.id.fl_append, fragment)
        }
        transaction.commit()
        findViewById<FrameLayout>(ResourceIds.flAppend).postDelayed({
            findViewById<FrameLayout>(ResourceIds.flAppend).visibility = View.VISIBLE
        }, 100L)
    }

    /**
     * Counterpart of slideOutView: slides a panel up into view over 200 ms.
     */
    private fun slideInView(view: View) {
        QMUIViewHelper.slideIn(view, 200, null, true, QMUIDirection.BOTTOM_TO_TOP)
    }

    /**
     * Public, so code outside this class can close the panel. INVISIBLE keeps the container's
     * space, and onBackClick checks for VISIBLE to decide whether back closes it.
     */
    fun hideAppendFrame() {
        findViewById<FrameLayout>(ResourceIds.flAppend).visibility = View.INVISIBLE
    }

    /**
     * Takes in a new video from outside this class. The video becomes current, the player and
     * strip reload, the panel closes, and a video-path event is pushed so undo can go back to the
     * previous file.
     */
    fun onMediaSelected(mediaPath: String) {
        currentVideoPath = mediaPath
        reloadVideo()
        hideAppendFrame()
        val event = AddEvent()
        event.setVideoPath(mediaPath)
        editHistory.push(event)
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
    }

    /**
     * Runs exactly the same steps as onMediaSelected.
     */
    fun onMediaReplaced(mediaPath: String) {
        currentVideoPath = mediaPath
        reloadVideo()
        hideAppendFrame()
        val event = AddEvent()
        event.setVideoPath(mediaPath)
        editHistory.push(event)
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
    }

    /**
     * Sets up the editor in a fixed order. It loads mediaPath and finishes at once if it is empty,
     * wires the top bar and player, runs each init helper, opens the panel the launch code asks
     * for, and then wires undo and redo, both disabled until an edit exists.
     */
    override fun init() {
        loadMediaPath()
        if (mediaPath.isNullOrEmpty()) {
            finish()
            return
        }
        currentVideoPath = mediaPath
        addNewMode = intent.getBooleanExtra("is_add_new", true)

        findViewById<QMUITopBarLayout>(ResourceIds.topBar)
            .addRightTextButton("保存", R.id.top_bar_right_text)
            .setOnClickListener {
                // Saving first requests MANAGE_EXTERNAL_STORAGE through PermissionUtil. saveEdits
                // runs only from onGranted, so a refusal leaves the screen as it was.
                PermissionUtil.requestPermissions(this, object : PermissionUtil.PermissionCallback {
                    override fun onGranted() {
                        saveEdits()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        (findViewById<QMUITopBarLayout>(ResourceIds.topBar).findViewById<Button>(R.id.top_bar_right_text)).setTextColor(Color.parseColor("#EB524A"))

        findViewById<QMUITopBarLayout>(ResourceIds.topBar)
            .addLeftImageButton(R.mipmap.icon_back_white, R.id.top_bar_left_image)
            .setOnClickListener { onBackClick() }

        // The first load uses mediaPath with setUpStart; later loads go through reloadVideo and
        // setUpResetStart.
        findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).setController(createPlayerController())
        findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).setUpStart(mediaPath)

        findViewById<QMUIAlphaImageButton>(ResourceIds.ibPlay).setOnClickListener {
            // The play button pauses when the player reports playing or n() is true, and otherwise
            // calls i() on the player; the controller then updates the icon.
            if (findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).isPlaying ||
                findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).n()) {
                findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).pause()
            } else {
                findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).i()
            }
        }

        initTrimControl()
        initCropControls()
        initVolumeControl()
        initScrollControls()
        initStickerControls()
        initTextControls()

        findViewById<QMUIAlphaTextView>(ResourceIds.tvFilter).setOnClickListener {
            showAppendFragment()
        }

        // The launch code opens one panel: 1 trim, 2 crop, 3 text, 4 sticker, 5 append.
        when (intent.getIntExtra("code", -1)) {
            1 -> showTrimFragment()
            2 -> findViewById<ConstraintLayout>(ResourceIds.clCut).visibility = View.VISIBLE
            3 -> findViewById<ConstraintLayout>(ResourceIds.clText).visibility = View.VISIBLE
            4 -> findViewById<ConstraintLayout>(ResourceIds.clSticker).visibility = View.VISIBLE
            5 -> showAppendFragment()
        }

        // Both history buttons start disabled, because there is nothing to undo or redo before the
        // first edit.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = false

        findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).setOnClickListener {
            // The redo button calls next(). A text sticker is rebuilt from its saved text,
            // colour, typeface and opacity, after its matching redo entry is removed.
            val redoEvent = editHistory.next()
            if (redoEvent != null) {
                if (redoEvent.isTextSticker()) {
                    val redoSticker = redoEvent.getTextSticker()
                    val redoText = redoSticker.s()
                    // The entry is found by identity (===) and removed. The rebuilt sticker's
                    // event is then added with add() rather than push().
                    val index = editHistory.items.indexOfFirst { evt -> evt === redoEvent }
                    editHistory.removeAt(index)
                    com.marvhong.videoeffect.stickers.d_2.b(stickerView, redoText,
                        redoSticker.t(),
                        redoSticker.u(), redoSticker.r(),
                        object : com.marvhong.videoeffect.stickers.d_2.a {
                            override fun b(newSticker: com.marvhong.videoeffect.stickers.e_2) {
                                editHistory.add(AddEvent().addTextStickerEvent(newSticker))
                                findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = false
                                findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = true
                            }

                            override fun a(newSticker: com.marvhong.videoeffect.stickers.b) {}
                        })
                } else if (redoEvent.isDrawableSticker()) {
                    val redoSticker = redoEvent.getDrawableSticker()
                    redoSticker.r()
                    stickerView.a(redoSticker)
                } else {
                    currentVideoPath = redoEvent.getVideoPath()
                    reloadVideo()
                }
            }
            // After each redo the buttons follow the history: redo stays enabled while
            // hasNeighbor(false) is true, and undo while hasNeighbor(true) is true.
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = editHistory.hasNeighbor(false)
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = editHistory.hasNeighbor(true)
        }

        // Undo acts on the current entry. A sticker entry passes its sticker to stickerView.s(). A
        // video entry searches the back list for the first event of type 0 whose path differs from
        // the one shown, reloads that path and steps back. With no back list, mediaPath is
        // restored and undo is disabled. Redo is enabled after every press.
        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).setOnClickListener {
            val currentEvent = editHistory.current()
            if (currentEvent != null) {
                if (currentEvent.isTextSticker()) {
                    stickerView.s(currentEvent.getTextSticker())
                } else if (!currentEvent.isDrawableSticker()) {
                    val events = editHistory.getBackList()
                    if (events == null) {
                        currentVideoPath = mediaPath
                        findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = false
                        reloadVideo()
                    } else {
                        // Skipping entries that point at the file already shown means a press
                        // changes the picture whenever the back list holds a different path.
                        events.firstOrNull { it.getEventType() == 0 && it.getVideoPath() != currentVideoPath }
                            ?.let {
                                currentVideoPath = it.getVideoPath()
                                reloadVideo()
                                editHistory.stepBack()
                            }
                    }
                } else {
                    stickerView.s(currentEvent.getDrawableSticker())
                }
            }
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibBack).isEnabled = editHistory.hasNeighbor(true)
            findViewById<QMUIAlphaImageButton>(ResourceIds.ibReback).isEnabled = true
        }

        showBannerAdIfIntervalPassed(findViewById<FrameLayout>(ResourceIds.flAd))
    }

    /**
     * Releases what could outlive the screen before the base teardown: M() on the player, pending
     * progress ticks, the ffmpeg subscription, and f() on the export task. The ?. calls skip the
     * subscription and the task when no export was started.
     */
    override fun onDestroy() {
        findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer)?.M()
        progressHandler.removeMessages(0)
        ffmpegSubscriber?.dispose()
        videoFilterTask?.f()
        super.onDestroy()
    }

    /**
     * Playback pauses whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        findViewById<NiceVideoFilterPlayer>(ResourceIds.videoFilterPlayer).pause()
    }

    /**
     * Back closes the first open panel in the order crop, sticker, text, append, and stops there.
     * Only when none is open does it fall through to the base handling.
     */
    override fun onBackClick() {
        var wasIntercepted = true
        val cropVisible = findViewById<ConstraintLayout>(ResourceIds.clCut).visibility == View.VISIBLE
        val stickerVisible = findViewById<ConstraintLayout>(ResourceIds.clSticker).visibility == View.VISIBLE
        val textVisible = findViewById<ConstraintLayout>(ResourceIds.clText).visibility == View.VISIBLE
        val appendVisible = findViewById<FrameLayout>(ResourceIds.flAppend).visibility == View.VISIBLE

        when {
            cropVisible -> slideOutView(findViewById(ResourceIds.clCut))
            stickerVisible -> slideOutView(findViewById(ResourceIds.clSticker))
            textVisible -> slideOutView(findViewById(ResourceIds.clText))
            appendVisible -> findViewById<FrameLayout>(ResourceIds.flAppend).visibility = View.INVISIBLE
            else -> wasIntercepted = false
        }

        // The crop output folder is deleted only when back leaves the editor, not when it only
        // closed a panel.
        if (!wasIntercepted) FileUtil.deleteFolder(App.getInstance().coachVideoPath)
        if (!wasIntercepted) super.onBackClick()
    }

    /**
     * Both views are looked up on every access instead of being cached, so they can be used only
     * once the layout is set.
     */
    private val videoCore: NiceVideoFilterPlayer
        get() = findViewById(ResourceIds.videoFilterPlayer)
    private val stickerView: StickerView
        get() = findViewById(ResourceIds.stickerView)

    /**
     * Last crop rectangle in video pixels, written by cropVideo just before the crop is started.
     */
    private var cropHeight = 0f
    private var cropWidth = 0f
    private var cropLeft = 0f
    private var cropTop = 0f
    /**
     * Video size copied from the player in state 8; cropVideo scales crop-view coordinates by it.
     */
    private var videoHeight = 0
    private var videoWidth = 0
    /**
     * The file shown and edited now. mediaPath stays the launch file, and undo falls back to it
     * when the history has no back list.
     */
    private lateinit var currentVideoPath: String
    private var videoFilterTask: g_2? = null
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Whole seconds of duration, set in state 8 after resetCropView has read it, so it is 0 during
     * the first load.
     */
    private var videoDurationSec = 0
    private val progressHandler = ProgressHandler()
    private var savedVolume = 0
    /**
     * Cleared while the user drags the thumbnail strip, so the tick loop does not scroll the strip
     * at the same time.
     */
    private var progressEnabled = true
    /**
     * History of video-path and sticker events, shared by every edit, undo and redo handler in
     * this class.
     */
    private val editHistory = HistoryStack<AddEvent>()
    /**
     * Read from the is_add_new extra in init; in returnResult it chooses between saving a record
     * and returning a result.
     */
    private var addNewMode = true
    /**
     * Action waiting for onAdProceed: ACTION_CROP, ACTION_APPLY_STICKERS, or -1 for none.
     */
    private var pendingAction = -1
    private var videoUnchanged = false

    /**
     * Created in initStickerControls and initTextControls, which init calls before wiring the undo
     * and redo buttons.
     */
    private lateinit var mStickerAdapter: StickerAdapter
    private lateinit var mTypefaceAdapter: TypefaceAdapter
    private lateinit var mColorAdapter: ColorAdapter

    companion object {
        private const val ACTION_CROP = 1
        private const val ACTION_APPLY_STICKERS = 2
    }
}
