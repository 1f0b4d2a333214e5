package com.zy.callrecord.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.receiver.CallListener

/**
 * 前台服务：保持通知常驻，并注册通话状态监听 CallListener。
 */
class CallForeGroundService : Service() {

    companion object {
        const val CHANNEL_ID = "call_record_service"

        //8.0及以上通知须设置渠道
        fun chanelBySDKVersion(builder: Notification.Builder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = App.context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, App.context!!.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
                builder.setChannelId(CHANNEL_ID)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val builder = Notification.Builder(applicationContext)
        chanelBySDKVersion(builder)
        builder.setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("通话监听中")
        startForeground(1, builder.build())
        registerReceiver(CallListener.getSimpleInstance(), IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
    }

    override fun onDestroy() {
        unregisterReceiver(CallListener.getSimpleInstance())
        super.onDestroy()
    }
}
