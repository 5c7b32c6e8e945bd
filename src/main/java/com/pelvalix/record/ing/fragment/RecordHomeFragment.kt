/*
 * Runs the screen-recording home screen. It shows the current RecordParams, opens the settings
 * dialog, and starts or stops a capture through MediaProjectionHelper. A tap on the record button
 * reaches onAdPassed, which posts toggleRecording. Starting a recording asks for permissions and
 * whether to record sound, and then startRecording sets isRecording and starts the helper's
 * service. The capture itself is set up in doActivityResultEvent, an EventBus subscriber for the
 * projection request's result, and the RecordListener callbacks handle the time limit and store
 * the finished file. isRecording, withAudio and params are the state these steps share.
 */
package com.pelvalix.record.ing.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.pelvalix.record.ing.App
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.ResourceIds
import com.pelvalix.record.ing.activity.WorksActivity
import com.pelvalix.record.ing.ad.AdConfig
import com.pelvalix.record.ing.ad.BaseAdFragment
import com.pelvalix.record.ing.entity.ActivityResultEvent
import com.pelvalix.record.ing.entity.RecordModel
import com.pelvalix.record.ing.entity.RecordParams
import com.pelvalix.record.ing.h.FileUtil
import com.pelvalix.record.ing.h.PermissionUtil
import com.pelvalix.record.ing.view.HomeBottomDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity
import java.io.File
import kotlin.concurrent.thread

class RecordHomeFragment : BaseAdFragment(), View.OnClickListener {
    /**
     * Set true as soon as the helper's service is started, before any capture result arrives. It
     * is cleared only when a result without data arrives or when onFinish's UI step runs, so
     * toggleRecording's stop branch leaves it true.
     */
    private var isRecording: Boolean = false
    /**
     * Chosen in the audio dialog before beginRecording and read later by startScreenRecord; it
     * keeps the last answer between recordings.
     */
    private var withAudio: Boolean = false
    private lateinit var audioManager: AudioManager

    /**
     * Defaults until upDateParam replaces the object. ratio, fps and orientation are used as
     * indexes into string arrays and FRAME_RATES, so they must stay within those arrays' bounds.
     */
    private var params = RecordParams()

    override fun getLayoutId(): Int = R.layout.fragment_home


    override fun initViews() {
        super.initViews()
        requireView().findViewById<QMUITopBarLayout>(ResourceIds.top_bar)
            .setTitle("录屏").setTextColor(Color.WHITE)
        requireView().findViewById<QMUITopBarLayout>(ResourceIds.top_bar)
            .addRightTextButton("我的录屏", R.id.top_bar_right_text)
            .setTextColor(Color.parseColor("#EB524A"))
        requireView().findViewById<QMUITopBarLayout>(ResourceIds.top_bar).findViewById<Button>(R.id.top_bar_right_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity<WorksActivity>()
                }

            })
        // Assigned before refreshParams at the end of this method, because refreshParams sets
        // stream volumes through it.
        audioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        requireView().findViewById<LinearLayout>(ResourceIds.ll_ratio).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ResourceIds.ll_code_ratio).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ResourceIds.ll_fps).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ResourceIds.ll_orientation).setOnClickListener(this)
        requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record).setOnClickListener(this)
        refreshParams()
    }

    override fun onClick(v: View?) {
        // The four setting rows share one handler: a click on any of them opens the settings
        // dialog. Views are matched by identity against fresh lookups.
        if (v == requireView().findViewById<LinearLayout>(ResourceIds.ll_ratio) ||
            v == requireView().findViewById<LinearLayout>(ResourceIds.ll_fps) ||
            v == requireView().findViewById<LinearLayout>(ResourceIds.ll_orientation) ||
            v == requireView().findViewById<LinearLayout>(ResourceIds.ll_code_ratio)
        ) {
            showSettingsDialog()
        } else if (v == requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record)) {
            // With the flag on, onAdPassed is called straight away and gateAndShowAd is skipped.
            if (AdConfig.vipGateEnabled) {
                onAdPassed()
            } else {
                gateAndShowAd()
            }
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // post defers toggleRecording to a later pass of the main looper, after super.onAdPassed
        // and the current click have returned.
        requireView().findViewById<QMUITopBarLayout>(ResourceIds.top_bar).post {
            toggleRecording()
        }
    }

    //开始录屏
    private fun startScreenRecord() {
        // Orientation 1 maps to 90 degrees and any other value to 0. fps picks an entry of
        // FRAME_RATES by index, while ratio and codeRatio pass through unchanged. The chronometer
        // and withAudio go to the helper together with the listener.
        val settings = lib.media.projection.RecordSettings()
        settings.setOrientation(if (params.orientation == 1) 90 else 0)
        settings.setFrameRate(lib.media.projection.RecordSettings.FRAME_RATES[params.fps])
        settings.setResolution(params.ratio)
        settings.setBitRateFactor(params.codeRatio)
        lib.media.projection.MediaProjectionHelper.getInstance().startRecording(requireView().findViewById<Chronometer>(ResourceIds.chronometer),
            withAudio,
            object : lib.media.projection.callback.RecordListener() {

                // onTimeLimit comes at the 45:00 limit. It stops with pauseRecording first, as setting the
                // base ticks again while the text still reads 45:00; then it resets the timer and icon.
                @SuppressLint("SetTextI18n")
                override fun onTimeLimit() {
                    super.onTimeLimit()
                    pauseRecording()
                    requireView().findViewById<Chronometer>(ResourceIds.chronometer).stop()
                    requireView().findViewById<Chronometer>(ResourceIds.chronometer).base = SystemClock.elapsedRealtime()
                    requireView().findViewById<Chronometer>(ResourceIds.chronometer).text = "00:00"
                    requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record)
                        .setImageResource(R.mipmap.img_start)
                }

                // onFinish receives the finished temporary file. Copying, registering, deleting and
                // saving the database row all run on a worker thread to keep file I/O off the UI
                // thread.
                override fun onFinish(srcFile: File) {
                    super.onFinish(srcFile)
                    thread {
                        val path =
                            App.getInstance().videoPath + "/" + FileUtil.defaultFileName() + ".mp4"
                        // The temporary file is deleted only after the copy call returns, and the
                        // saved row points at the copy, not at srcFile.
                        FileUtil.copyFile(srcFile.absolutePath, path)
                        g.b.a.a.h.a.k(mContext, path)
                        FileUtil.deleteFile(srcFile.absolutePath)
                        RecordModel().apply {
                            this.videoPath = path
                            this.videoType = 0
                        }.save()
                        requireActivity().runOnUiThread {
                            showTip(requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record), "录屏已保存")
                            // isRecording goes false here, after the file is stored, not when the
                            // stop was requested.
                            isRecording = false
                        }
                    }


                }
            }, settings)

    }

    //开始录屏
    private fun startRecording() {
        // Marked as recording before the capture result arrives; if the result has no data,
        // doActivityResultEvent clears the flag again.
        isRecording = true
        lib.media.projection.MediaProjectionHelper.getInstance().startService(mActivity)
    }

    //暂停录屏
    private fun pauseRecording() {
        // Serves both the user's stop and the time limit. It stops the helper's service without
        // touching the chronometer or the icon, which callers reset themselves.
        lib.media.projection.MediaProjectionHelper.getInstance().stopService(mActivity)
    }

    @SuppressLint("SetTextI18n")
    private fun refreshParams() {
        // Each label is looked up by index: fps 0 shows the first entry of ary_frame followed by
        // fps, and codeRatio is printed as it is, followed by Mbps.
        requireView().findViewById<TextView>(ResourceIds.tv_ratio).text =
            mContext.resources.getStringArray(R.array.ary_ratio)[params.ratio]
        requireView().findViewById<TextView>(ResourceIds.tv_code_ratio).text = "${params.codeRatio}Mbps"
        requireView().findViewById<TextView>(ResourceIds.tv_fps).text =
            "${mContext.resources.getStringArray(R.array.ary_frame)[params.fps]}fps"
        requireView().findViewById<TextView>(ResourceIds.tv_orientation).text =
            mContext.resources.getStringArray(R.array.ary_orientation)[params.orientation]

        // Volumes are applied on every refresh: sound sets the voice-call stream and mkVoice the
        // music stream, both as raw index values, and FLAG_PLAY_SOUND plays a sound with the
        // change.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, params.sound, AudioManager.FLAG_PLAY_SOUND)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, params.mkVoice, AudioManager.FLAG_PLAY_SOUND)
    }

    private fun showSettingsDialog() {
        // The dialog gets the current params object. The labels update only when refreshParams
        // runs, which here happens from initViews and upDateParam.
        HomeBottomDialog(mContext).showDialog(params)
    }

    // The recorder is set up and started once the capture result arrives (doActivityResultEvent).
    private fun beginRecording() {
        startRecording()
    }

    private fun toggleRecording() {
        // Stop branch: stops the service, stops the chronometer and resets it to zero, and
        // restores the start icon; the file is stored later in onFinish.
        if (isRecording) {
            pauseRecording()
            requireView().findViewById<Chronometer>(ResourceIds.chronometer).stop()
            requireView().findViewById<Chronometer>(ResourceIds.chronometer).base = SystemClock.elapsedRealtime()
            requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record)
                .setImageResource(R.mipmap.img_start)
        } else {
            // Start branch: the audio dialog appears only from onGranted. Either answer sets
            // withAudio and calls beginRecording.
            PermissionUtil.requestPermissionsForFragment(this,
                object : PermissionUtil.PermissionCallback {
                    override fun onGranted() {
                        // 询问录屏时是否录音的对话框
                        val builder = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(mActivity)
                        builder.setMessage("录屏时是否录音？")
                        builder.addAction("否", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                                dialog.dismiss()
                                withAudio = false
                                beginRecording()
                            }
                        })

                        builder.addAction("是",
                            object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
                                override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                                    dialog.dismiss()
                                    withAudio = true
                                    beginRecording()
                                }
                            })
                        builder.show()
                    }
                }, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doActivityResultEvent(event: ActivityResultEvent) {
        // Only results carrying the helper's request code are handled; other ActivityResultEvents
        // are ignored.
        if (event.requestCode == lib.media.projection.MediaProjectionHelper.REQUEST_CODE) {
            // With data present, the icon switches to stop and the result goes to the helper
            // before startScreenRecord runs. The chronometer then restarts from zero.
            if (null != event.data) {
                requireView().findViewById<QMUIAlphaImageButton>(ResourceIds.ib_record)
                    .setImageResource(R.mipmap.img_stop)
                lib.media.projection.MediaProjectionHelper.getInstance()
                    .onActivityResult(event.requestCode,
                        event.resultCode,
                        event.data,
                        true,
                        true)
                startScreenRecord()
                requireView().findViewById<Chronometer>(ResourceIds.chronometer).base = SystemClock.elapsedRealtime()
                requireView().findViewById<Chronometer>(ResourceIds.chronometer).start()
            } else {
                // Without data nothing is captured: the flag set by startRecording is cleared, the
                // service started there is stopped and the helper is released.
                isRecording = false
                pauseRecording()
                lib.media.projection.MediaProjectionHelper.getInstance().release()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun upDateParam(params: RecordParams) {
        // Any RecordParams posted on the bus replaces the whole object, and the labels and volumes
        // are applied again at once.
        this.params = params
        refreshParams()
    }

}
