/*
 * Sets up process-wide state when the application starts: crash handling, logcat and file logging,
 * a seeded upload timestamp, the greenDAO session, pull-to-refresh defaults, push channels and the
 * X5 web core. The companion object exposes context and mDaoSession to the rest of the app. Both
 * are filled in during onCreate, so reading them earlier fails or yields null. Within onCreate,
 * context is assigned first because the push setup dereferences it with !!.
 */
package com.zy.callrecord

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.zy.callrecord.exception.MyCrashHandler
import com.zy.callrecord.greenDao.DaoMaster
import com.zy.callrecord.greenDao.DaoSession
import com.zy.callrecord.greenDao.MyOpenHelper
import com.zy.callrecord.utils.AliPushUtil
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.SPTool
import java.io.File

class App : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        var context:Context? = null
            private set
        /**
         * Assigned in initDBorUpGradeDB; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mDaoSession: DaoSession
        lateinit var db: SQLiteDatabase
    }



    private lateinit var mDaoMaster: DaoMaster
    private lateinit var mHelper: MyOpenHelper

    override fun onCreate() {
        super.onCreate()
        context=applicationContext

        Thread.setDefaultUncaughtExceptionHandler(MyCrashHandler())
        xlogInit()
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)

        val cal=SPTool.get("call_record_last_upload_time",0L)
        // Only on first run, when the stored value is still 0, it is seeded to 48 hours before
        // now. For example, a current time of 1,000,000,000,000 ms stores 999,827,200,000.
        if(cal==0L)
//            48 小时=172800000（毫秒）
            SPTool.set("call_record_last_upload_time",System.currentTimeMillis()-172800000)
        //初始化数据库
        initDBorUpGradeDB()
        SmartRefreshLayout.setDefaultRefreshHeaderCreator {
            // The lambda's context parameter shadows the companion's context, so the header is
            // built from the layout's own context.
            context, _ ->
            ClassicsHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator {
            context, _ ->
            ClassicsFooter(context)
        }

        AliPushUtil.initCloudChannel(context!!)
        AliPushUtil.initThridChannel(this)
        initTencentX5WebView()

    }
    private fun initDBorUpGradeDB(){
        // Opens or creates the database named call-db; writableDatabase lets MyOpenHelper run its
        // create or upgrade path.
        mHelper = MyOpenHelper(this, "call-db", null)

        mDaoMaster = DaoMaster(mHelper.writableDatabase)
        // The single session that other classes reach through App.mDaoSession.
        mDaoSession = mDaoMaster.newSession()
    }

    private fun initTencentX5WebView() {
        val cb = object : QbSdk.PreInitCallback {

            override fun onViewInitFinished(arg0: Boolean) {
                // x5内核初始化完成的回调
                LogUtils.d("initTencentX5WebView"," onViewInitFinished is " + arg0)
            }

            override fun onCoreInitFinished() {
                LogUtils.d("initTencentX5WebView","onCoreInitFinished")
            }
        }
        //x5内核初始化接口
        QbSdk.initX5Environment(applicationContext, cb)
    }

    private fun xlogInit() {
        val androidPrinter = AndroidPrinter()         // 通过 android.util.Log 打印日志的打印器
        // Produces external storage/Android/data/<package name>/xLog/ with a trailing separator.
        val printPath = Environment.getExternalStorageDirectory()
            .toString() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "xLog" + File.separator // 日志输出路径
        val filePrinter = FilePrinter                 // 日志输出到文件的打印器
            .Builder(printPath)
            // 日志文件名（这里使用日期作为文件名）
            .fileNameGenerator(DateFileNameGenerator())
            .build()

        // Every log entry goes to both printers, logcat and the dated file.
        XLog.init(androidPrinter,filePrinter)      // 初始化
    }

}
