/*
 * Asks for storage read permission, opens a file picker rooted at the chosen folder, and imports
 * the picked spreadsheet off the UI thread. Each phone read from the file becomes a new clue and a
 * task detail row. Each file also adds one task row that groups those details. The loading dialog,
 * the toast and the back navigation then run on the UI thread.
 */
package com.zy.callrecord.fragment.task

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.qqtheme.framework.picker.FilePicker
import cn.qqtheme.framework.util.StorageUtils
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.utils.ExcelUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ZdyUtil
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import java.io.File
import java.util.Date

/**
 * Excel import: an .xls/.xlsx file picked under the folder of filePathIndex gives its numbers to
 * the 待拨打 list and is kept as an import-history task.
 */
class EnalyseExcelFileFragment : BaseBackFragment() {

    /** 0 手机目录, 1 微信文件, 2 QQ文件 */
    var filePathIndex = 0
    /**
     * filePathIndex indexes both titles and folders, so it must be set to 0, 1 or 2 before the
     * view is created.
     */
    private val titles = arrayOf("手机目录导入", "微信文件导入", "QQ文件导入")
    private val folders = arrayOf("", "/tencent/MicroMsg/Download", "/tencent/QQfile_recv")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enalyse_excel_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topBar = view.findViewById<QMUITopBarLayout>(R.id.top_bar)
        topBar.setTitle(titles[filePathIndex]).textSize = 20f
        topBar.addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
        view.findViewById<View>(R.id.btn_pick).setOnClickListener { pickFile() }
        // The picker opens right away, and btn_pick reopens it if it was dismissed.
        pickFile()
    }

    private fun pickFile() {
        AndPermission.with(this).runtime()
            .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
            .onDenied { showToast(_mActivity, "未授权读外部存储的权限") }
            .onGranted {
                val picker = FilePicker(_mActivity, FilePicker.FILE)
                // folders[filePathIndex] is appended to the external storage root.
                picker.setRootPath(StorageUtils.getExternalRootPath() + folders[filePathIndex])
                picker.setAllowExtensions(arrayOf(".xls", ".xlsx"))
                picker.setOnFilePickListener(object : FilePicker.OnFilePickListener {
                    override fun onFilePicked(currentPath: String?) {
                        // A null path from the picker imports nothing.
                        currentPath?.let { importFile(it) }
                    }
                })
                picker.show()
            }
            .start()
    }

    private fun importFile(path: String) {
        val loading = showLoading()
        // Reading the file and the three inserts run on a plain thread. Only the UI work is posted
        // back.
        Thread {
            val phones = mutableListOf<String>()
            val names = mutableListOf<String>()
            // phones and names are filled in step, so names[i] belongs to phones[i] below.
            ExcelUtils.readExcelMaybeCells(path, phones, names) {}
            val now = DateStringUtils.getSytemNowTime()
            val userId = UserManager.userId
            // One id links the task row, through onLineId, to all of its detail rows.
            val taskId = "local" + ZdyUtil.getInstance().uuid()
            if (phones.isNotEmpty()) {
                // insertInTx writes each list in one transaction. New clues start at status 0,
                // waiting to be dialled.
                App.mDaoSession.numberCluesDBDao.insertInTx(phones.mapIndexed { i, phone ->
                    NumberCluesDB().apply {
                        this.phone = phone
                        name = names[i]
                        status = 0
                        this.userId = userId
                        createTime = now
                    }
                })
                App.mDaoSession.taskDetailDBDao.insertInTx(phones.mapIndexed { i, phone ->
                    TaskDetailDB().apply {
                        this.taskId = taskId
                        this.phone = phone
                        name = names[i]
                        status = ""
                        this.userId = userId
                        createTime = now
                    }
                })
                App.mDaoSession.taskDBDao.insert(TaskDB().apply {
                    onLineId = taskId
                    this.userId = userId
                    // For example, index 1, file a.xlsx and 12 numbers give the title
                    // 微信文件导入【a.xlsx】12条.
                    title = "${titles[filePathIndex]}【${File(path).name}】${phones.size}条"
                    startTime = now
                    endTime = now
                    // detailSumNum counts the imported numbers, and finishedNum starts at 0.
                    detailSumNum = phones.size
                    finishedNum = 0
                    lastLocalSyncTime = Date().time
                    operateType = 0
                    source = "EXCEL"
                })
            }
            _mActivity.runOnUiThread {
                loading.dismiss()
                // An empty file writes nothing and stays on this screen, so another file can be
                // picked.
                if (phones.isEmpty()) {
                    showToast(_mActivity, "文件中没有号码")
                } else {
                    showToast(_mActivity, "导入${phones.size}条")
                    // Back on the clues tab, CluesRootFragment.onSupportVisible requeries both lists.
                    _mActivity.onBackPressed()
                }
            }
        }.start()
    }
}
