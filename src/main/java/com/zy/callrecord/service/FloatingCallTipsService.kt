package com.zy.callrecord.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager

/**
 * 来去电提醒弹窗：显示号码对应客户的名称、标签、地区和检测提示，点关闭或挂机后关闭。
 */
class FloatingCallTipsService : Service() {

    companion object {
        const val TAG = "FloatingCallTipsService"
        var instance: FloatingCallTipsService? = null
    }

    private var windowManager: WindowManager? = null
    private var view: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        val builder = Notification.Builder(applicationContext)
        CallForeGroundService.chanelBySDKVersion(builder)
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("来去电提醒")
        startForeground(998, builder.build())
        showFloatingWindow(CallListener.phoneNumber)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun showFloatingWindow(phoneNumber: String?) {
        if (view != null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            LogUtils.d(TAG, "悬浮框权限失败")
            return
        }
        val inflate = LayoutInflater.from(applicationContext).inflate(R.layout.window_floating_call_tips, null)
        inflate.findViewById<View>(R.id.iv_close).setOnClickListener { removeView(this) }
        //查询号码对应的客户及标签
        App.mDaoSession.clear()
        val customer = App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId)).where(ServiceCustomerDBDao.Properties.Phone.eq(phoneNumber)).limit(1).unique()
        val tag = if (customer?.tagId.isNullOrBlank()) null else App.mDaoSession.tagDBDao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId)).where(TagDBDao.Properties.TagId.eq(customer!!.tagId)).limit(1).unique()
        inflate.findViewById<TextView>(R.id.tv_name).text = if (customer?.name.isNullOrBlank()) phoneNumber else customer!!.name
        inflate.findViewById<TextView>(R.id.tv_tag).text = tag?.tagName
        inflate.findViewById<TextView>(R.id.tv_area).text = customer?.area
        inflate.findViewById<TextView>(R.id.tv_check_tip).text = customer?.checkTip

        val para = WindowManager.LayoutParams()
        para.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        para.format = PixelFormat.TRANSLUCENT
        para.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        para.width = WindowManager.LayoutParams.MATCH_PARENT
        para.height = WindowManager.LayoutParams.WRAP_CONTENT
        para.gravity = Gravity.TOP
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager?.addView(inflate, para)
        view = inflate
    }

    /**
     * 关闭弹窗并停止服务
     */
    fun removeView(context: Context?) {
        if (view != null) windowManager?.removeViewImmediate(view)
        view = null
        instance = null
        stopSelf()
    }

    override fun onDestroy() {
        if (view != null) windowManager?.removeViewImmediate(view)
        view = null
        instance = null
        super.onDestroy()
    }
}
