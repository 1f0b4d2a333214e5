/*
 * Warns the user with a dialog when the configured recording folder looks too full or the device
 * is low on free space. checkShow reads the saved folder path and stops if it is blank. Otherwise
 * checkFilesSize gets the file count and total bytes from getFilesInfo, and checks free space from
 * FileUtils.readSDCard only when the folder is within limits. Either warning is posted to
 * uiHandler, and confirming the dialog opens CleanFileActivity through actContext.
 */
package com.zy.callrecord.widgets

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.activity.CleanFileActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.ValidUtils
import com.zy.callrecord.utils.file.FileUtils
import java.io.File
import java.io.FileFilter

/**
 * 检查文件夹占用情况
 */
class CleanFileShowTips(var actContext: Context?, var uiHandler: Handler) {


  companion object {

    /**
     * 返回文件夹下录音文件的数量和总大小
     */
    public fun getFilesInfo(filePath: String): Array<Long> {
      // Index 0 holds the count of recording files and index 1 their total size in bytes; a path
      // that is not a directory returns both as 0.
      val ls = arrayOf<Long>(0, 0)
      val file = File(filePath)
      var allFileSize: Long = 0
      if (file.isDirectory) {
        // The filter also accumulates the size of each voice file it accepts, so one pass yields
        // both values; a null listing gives a count of 0.
        ls[0] = file.listFiles(FileFilter {
          if (ValidUtils.isVoiceFile(it.name)) {
            allFileSize += it.length()
            return@FileFilter true
          }
          return@FileFilter false
        })?.size?.toLong() ?: 0L

        ls[1] = allFileSize
      }
      return ls
    }
  }

  /**
   * 检查
   */
  public fun checkShow() {
    //若配置中未设置录音存储路径 则不提示
    val savePath = SPTool.get("call_record_voice_path", "") as String
    if (savePath.isNullOrBlank())
      return
    //判断录音文件夹下录音文件大小 若不超过2g-且SD卡可用空间不小于2g 则不清理
    checkFilesSize(savePath)
  }

  private fun checkFilesSize(filePath: String) {
    //判断录音文件夹下录音文件大小 若小于2g
    //判断SD卡可用空间是否小于2g
    val res = getFilesInfo(filePath)
    //录音文件夹下文件超过2000个或超过2g
    if (res[0] > 2000 || res[1] > 2 * 1000 * 1000 * 1000) {
      // More than 2000 files or more than 2,000,000,000 bytes triggers this warning and skips the
      // free-space check.
      dailog("当前录音文件占用过多建议清理")
    } else {
      //录音文件夹下文件大小小于2g SD卡判断
      val sdinfo = FileUtils.readSDCard()
      // sdinfo[1] is treated as free bytes, so for example 1,500,000,000 free shows the low-space
      // warning.
      if (sdinfo[1] < 2 * 1000 * 1000 * 1000) {
        dailog("手机可用空间不足2GB,建议清理录音文件")
      }
    }
  }


  private fun dailog(content: String) {
    uiHandler.post {
      QMUIDialog.MessageDialogBuilder(MainActivity.mainContext)
          .setTitle("操作提醒")
          .setMessage(content)
          .addAction("取消") { dialog, _ -> dialog.dismiss() }
          .addAction("确定") { dialog, _ ->
            dialog.dismiss()
            actContext?.startActivity(Intent(actContext, CleanFileActivity::class.java))
          }
          .create().show()
    }
  }

}
