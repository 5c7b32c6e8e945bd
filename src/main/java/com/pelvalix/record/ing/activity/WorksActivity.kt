/*
 * Shows a list of video records kept with LitePal, either the user's works or the screen
 * recordings, and lets the user preview, rename, beautify, delete or open each one. loadRecords
 * reads the records for the chosen videoType on a worker thread, keeps only those whose videoPath
 * matches a MediaModel passed to the a.i callback, and gives the matched models to WorkAdapter.
 * The records list is kept in the same order as the adapter's items, so a clicked position indexes
 * both. init must build the adapter before initPermissionView triggers the first load; refreshData
 * repeats the load.
 */
package com.pelvalix.record.ing.activity

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.activity.PreviewVideoActivity
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerPreviewParameter
import com.doris.media.picker.widget.LoadingView
import com.qmuiteam.qmui.layout.QMUIConstraintLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.pelvalix.record.ing.App
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.ResourceIds
import com.pelvalix.record.ing.ad.BaseAdActivity
import com.pelvalix.record.ing.entity.RecordModel
import com.pelvalix.record.ing.h.FileOpenUtil
import com.pelvalix.record.ing.h.FileUtil
import g.b.a.a.h.a
import g.d.a.j_2
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import kotlin.concurrent.thread
import org.litepal.LitePal

class  WorksActivity : BaseAdActivity() {
    /**
     * Also picks the stored videoType that loadRecords queries: true reads "1", false reads "0".
     */
    private var showWorks = true // 区分显示 ”我的作品“ 或 ”录屏文件“ 列表
    private lateinit var adapter: WorkAdapter
    override fun getLayoutId() = R.layout.activity_works

    override fun isSwipeBackEnabled(): Boolean  = false


    // 记录当前需要 美化 的位置 ，界面恢复时 刷新界面
    private var selectedIndex = -1
    /**
     * Reloads only when j_2.d returns true for MANAGE_EXTERNAL_STORAGE; the loading view shown
     * here is hidden at the end of loadRecords' UI block.
     */
    override fun refreshData() {
        super.refreshData()
        if (  j_2.d(applicationContext, Manifest.permission.MANAGE_EXTERNAL_STORAGE) ){
            findViewById<LoadingView>(ResourceIds.loadingView).showLoading()
            loadRecords()
        }
    }

    override fun init() {
        // A missing "key_words" extra gives false, so the recordings list with videoType "0" is
        // the default.
        showWorks = intent.getBooleanExtra("key_words", false)
        if (showWorks) {
            findViewById<QMUITopBarLayout>(ResourceIds.topBar).setTitle("我的作品").setTextColor(Color.WHITE)

            findViewById<ImageView>(ResourceIds.imgEmpty).setImageResource(R.mipmap.icon_ept1)

        } else {
            findViewById<ImageView>(ResourceIds.imgEmpty).setImageResource(R.mipmap.icon_ept)
            findViewById<QMUITopBarLayout>(ResourceIds.topBar).setTitle("我的录屏").setTextColor(Color.WHITE)
        }
        findViewById<QMUITopBarLayout>(ResourceIds.topBar).addLeftBackImageButton()
            .setOnClickListener { view: View? -> finish() }
        findViewById<QMUITopBarLayout>(ResourceIds.topBar)
            .findViewById<ImageButton>(R.id.qmui_topbar_item_left_back)
            .setColorFilter(Color.WHITE)



        showBannerAdIfIntervalPassed( findViewById<FrameLayout>(ResourceIds.adContainer) )


        // Registered before the click listener below, which captures it for the qib_item2 action;
        // AndroidX requires this registration before the activity is started.
        val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // On RESULT_OK the "path" extra is required, since the next step dereferences it
                // with !!. The record at selectedIndex gets the new path, then the whole list is
                // reloaded from the database.
                val newPath = result.data?.getStringExtra("path")

                // 更新 RecordModel 的 videoPath
                updateRecordPath(selectedIndex,newPath!!)
                loadRecords()

            }
        }

        adapter = WorkAdapter()
        // Only these five child views send clicks to the listener below.
        adapter.addChildClickViewIds(R.id.qiv2_item, R.id.qib_item1, R.id.qib_item2, R.id.qib_item3,R.id.qib_item4)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(clickedAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val model: MediaModel = adapter.getItem(position)
                when (view.id) {
                    R.id.qiv2_item -> {
                        // Passes a preview parameter that carries only the clicked row's path.
                        PreviewVideoActivity.n.a(applicationContext, MediaPickerPreviewParameter()
                            .path(model.path));

                    }
                    R.id.qib_item1 -> {
                        showRenameDialog(position,model)
                    }
                    R.id.qib_item2 -> {
                        // Kept so the launcher's result handler knows which entry of records to
                        // update once BeautifyActivity returns.
                        selectedIndex = position
                        val intent = Intent(this@WorksActivity, BeautifyActivity::class.java)
                        intent.putExtra("MediaModel1", model)
                        intent.putExtra("is_add_new", false)
                        launcher.launch(intent)
                    }
                    R.id.qib_item3 -> {
                        showDeleteDialog(position,model)
                    }

                    R.id.qib_item4 -> {
                        FileOpenUtil.openFile(applicationContext,model.path)
                    }
                }
            }
        })


        findViewById<RecyclerView>(ResourceIds.recyclerWorks).layoutManager = LinearLayoutManager(applicationContext)
        (findViewById<RecyclerView>(ResourceIds.recyclerWorks).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ResourceIds.recyclerWorks).adapter = adapter

        initPermissionView()
    }

    /**
     * Holds RecordModels in the same order as the adapter's MediaModels; rename, beautify and
     * delete all rely on one position meaning the same video in both.
     */
    private val records = ArrayList<RecordModel>()

    private fun initPermissionView(){
        val loadingView = findViewById<LoadingView>(ResourceIds.loadingView)
        loadingView.setPermissionBtnClickListener {
            j_2.j(activity)
        }

        loadingView.setPermissionBtnColor(Color.WHITE)
        loadingView.setPermissionBtnBorderColor(Color.WHITE)

        // Without the permission nothing is loaded and the loading view shows its permission
        // button instead.
        if (  j_2.d(applicationContext, Manifest.permission.MANAGE_EXTERNAL_STORAGE) ){
            loadRecords()
        }else{
            loadingView.showPermission()
        }
    }

    private fun loadRecords() {
        val videoType = if (showWorks) "1" else "0"
        // The LitePal query runs off the main thread; all view and list changes are posted back
        // with runOnUiThread.
        thread {
            val list = LitePal.where("videoType=?", videoType).find(
                RecordModel::class.java
            )
            runOnUiThread {

                // On an empty result the adapter keeps whatever items it had, and only the
                // RecyclerView is hidden behind the empty image.
                if (list.isNullOrEmpty()){
                    findViewById<ImageView>(ResourceIds.imgEmpty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(ResourceIds.recyclerWorks).visibility = View.GONE
                    records.clear()
                } else {
                    // Example: records A, B, C are found and the callback's models match the paths
                    // of A and C; mediaList becomes [A's model, C's model], missingRecords is [B],
                    // and records shrinks to [A, C], so position 1 means C in both lists.
                    records.clear()
                    records.addAll(list)
                    findViewById<RecyclerView>(ResourceIds.recyclerWorks).visibility = View.VISIBLE
                    findViewById<ImageView>(ResourceIds.imgEmpty).visibility = View.GONE

                    val mediaList = ArrayList<MediaModel>()
                    val missingRecords = ArrayList<RecordModel>()
                    // The media scan of the video directory reports back through this callback;
                    // mediaList and missingRecords are filled inside it, so adapter.M only sees the
                    // matched list.
                    a.i(applicationContext, null, 0, 0,  App.getInstance().videoPath
                    ) { mediaModels: ArrayList<MediaModel> ->
                        for (  record in list){
                            var flag = false
                            // Takes the first model whose path equals the record's videoPath; a
                            // record with no match goes to missingRecords.
                            for (  model in mediaModels ){
                                if (  record.videoPath.equals(model.path)){
                                    mediaList.add(model)
                                    flag = true
                                    break
                                }
                            }
                            if( !flag){
                                missingRecords.add(record)
                            }
                        }
                        // 列表位置需与适配器中的视频一一对应
                        records.removeAll(missingRecords)

                        // Covers the case where records exist but none matched, so the list would
                        // otherwise be shown empty.
                        if (  mediaList.isEmpty()){
                            findViewById<ImageView>(ResourceIds.imgEmpty).visibility = View.VISIBLE
                            findViewById<RecyclerView>(ResourceIds.recyclerWorks).visibility = View.GONE
                        }

                        // Unmatched records are removed from the database on a separate thread
                        // that nothing waits for.
                        thread {
                            for (  record  in missingRecords){
                                record.delete()
                            }
                        }


                        adapter.setList(mediaList)
                    }
                }

                // Runs in both branches, after the a.i call has been made.
                findViewById<LoadingView>(ResourceIds.loadingView).hide()

            }
        }

    }
    // 删除视频
    private fun showDeleteDialog(position: Int, model: MediaModel) {
        val builder = QMUIDialog.MessageDialogBuilder(this@WorksActivity)
        builder.setMessage("确认删除此视频？")
        builder.addAction("取消", CancelClickListener)
        builder.addAction("确定",object : QMUIDialogAction.ActionListener{
            override fun onClick(dialog: QMUIDialog, index: Int) {
                dialog.dismiss()
                // 删除视频
                a.c(applicationContext, model.path)
                // The same position is removed from the adapter and from records so the two lists
                // stay aligned; the database row is deleted on a background thread. The position
                // is the one captured when the dialog was opened.
                adapter.removeAt( position)
                val record = records.removeAt(position)
                thread {
                    record.delete()
                }

                // Deleting the last row switches to the empty image.
                if (  adapter.itemCount == 0){
                    findViewById<RecyclerView>(ResourceIds.recyclerWorks).visibility = View.GONE
                    findViewById<ImageView>(ResourceIds.imgEmpty).visibility = View.VISIBLE
                }
            }
        })
        builder.show()
    }


    // 重命名
    private fun showRenameDialog(position: Int, model: MediaModel) {
        // The name is split at the last dot (the listed files all have a video suffix).
        val index = model.name.lastIndexOf(".")
        // Example: "clip.mp4" gives index 4 and fileName "clip". A name with no dot gives index
        // -1, and substring then throws.
        val fileName = model.name.substring(0, index)

        val builder = QMUIDialog.EditTextDialogBuilder(this@WorksActivity)
        builder.setTitle("重命名")
        builder.setPlaceholder(fileName)
        builder.setDefaultText(fileName)
        builder.addAction("取消", RenameCancelClickListener)
        builder.addAction("确定",object : QMUIDialogAction.ActionListener{
            override fun onClick(dialog: QMUIDialog, actionIndex: Int) {
                val newBaseName: String = builder.getEditText().getText().toString()

                // Returning before dismiss keeps the dialog open, so an empty name only shows the
                // toast.
                if (newBaseName.isEmpty()) {
                    Toast.makeText(this@WorksActivity, "请输入新名称", Toast.LENGTH_SHORT).show()
                    return
                }
                // An unchanged name only closes the dialog, with no file or database work.
                val noChange = fileName == newBaseName
                dialog.dismiss()
                if (!noChange) {
                    // The original suffix is kept: "clip.mp4" renamed to "demo" becomes
                    // "demo.mp4". The new path is always built in App's videoPath directory.
                    val newName = newBaseName + model.name.substring(index)
                    val newPath: String = App.getInstance().videoPath + "/" + newName
                    FileUtil.renameFile(model.path, newPath)


                    a.o(applicationContext, model.path, newPath)

                    // Changing the shown model in place lets notifyItemChanged redraw the row with
                    // the new name without reloading the list.
                    model.path = newPath
                    model.name = newName
                    adapter.notifyItemChanged(position)

                    //设置视频路径
                    updateRecordPath(position,newPath)
                }
            }
        })
        builder.show()
    }


    /**
     * Stateless singleton shared by every rename dialog; it only dismisses.
     */
    private object  RenameCancelClickListener : QMUIDialogAction.ActionListener{
        override fun onClick(dialog: QMUIDialog, position: Int) {
            dialog.dismiss()
        }
    }

    /**
     * 更新 RecordModel 的 videoPath
     */
    private fun updateRecordPath(position: Int, filePath: String) {
        // Saved before returning, so a reload that follows sees the new path.
        run {
            // Runs on the calling thread, so the save is finished before the caller continues. A
            // position outside records, such as the initial -1, throws.
            val recordModel = records[position]
            recordModel.videoPath = filePath
            recordModel.save()
        }
    }

    /**
     * Stateless singleton shared by every delete dialog; it only dismisses.
     */
    private object CancelClickListener : QMUIDialogAction.ActionListener{
        override fun onClick(dialog: QMUIDialog, position: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Binds each MediaModel to one item_work row.
     */
    private class  WorkAdapter() : BaseQuickAdapter<MediaModel,BaseViewHolder>(R.layout.item_work){
        override fun convert(holder: BaseViewHolder, item: MediaModel) {
            // Each row's container gets a 5dp radius, shadow elevation 5 and shadow alpha 0.5f.
            holder.getView<QMUIConstraintLayout>(R.id.qcl_item).setRadiusAndShadow(QMUIDisplayHelper.dp2px(context,5),
                5,
                0.5f
                )
            // The image loaded from the video's path fills qiv2_item, the same view whose click
            // opens the preview.
            Glide.with( context ).load(item.path).into(   holder.getView<ImageView>(R.id.qiv2_item))
            holder.setText(R.id.tv_item1,item.name)
            // Shows the model's preformatted duration and size text after fixed Chinese labels.
            holder.setText(R.id.tv_item2,"时长："+item.durationTransform)
            holder.setText(R.id.tv_item3,"大小："+item.sizeTransform)
        }

    }
}
