/*
 * Runs a service that builds two floating views when created and hands each binding client a new
 * ICluesApiImpl. A tap on the mark view, or the second click callback of the floating view, shows
 * a toast, broadcasts the com_zy_iclues_stop action and stops the floating view's work. The
 * companion keeps the running instance and an isStart flag, and both are set in onCreate.
 */
package com.zy.callrecord.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast

import com.zy.aidl.apiImpl.ICluesApiImpl
import com.zy.callrecord.receiver.AccessibilityHelperReceiver
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.widgets.WxWorkCallFloatingMarkView
import com.zy.callrecord.widgets.WxWorkCallFloatingView

class WxWorkCallFloatingService : Service() {
    private val TAG = "WxWorkCallFloatingService"
    var wxWorkCallFloatingView: WxWorkCallFloatingView? = null
    private var wxWorkCallFloatingMarkView: WxWorkCallFloatingMarkView? = null

    companion object {
        var isStart = false
        var mServiceInstance: WxWorkCallFloatingService? = null

        /**
         * Does nothing when no instance is stored; otherwise it asks that instance to stop and
         * drops the reference.
         */
        fun stopSelf() {
            mServiceInstance?.stopSelf()
            mServiceInstance = null
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        LogUtils.e(TAG, "绑定成功！")
        return ICluesApiImpl()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        mServiceInstance = this;
        isStart = true;
        wxWorkCallFloatingMarkView = WxWorkCallFloatingMarkView(this)
        wxWorkCallFloatingView = WxWorkCallFloatingView(this)
        // The first callback is empty, so only the second one interrupts the work.
        wxWorkCallFloatingView?.setClickListenerCallBack({ }, {
            InterruptedDo()
        })
        wxWorkCallFloatingMarkView?.setOnClickListener {
            InterruptedDo()
        }
    }

    private fun InterruptedDo() {
        Toast.makeText(this, "操作被打断了", Toast.LENGTH_SHORT).show()
        val intent = Intent()
        intent.action = AccessibilityHelperReceiver.ReceiveType.com_zy_iclues_stop.name
        sendBroadcast(intent)

        wxWorkCallFloatingView?.stopDo()
    }

    override fun onDestroy() {
        wxWorkCallFloatingView?.dismiss()
        wxWorkCallFloatingView = null
        // mServiceInstance is not reset here; only the companion stopSelf clears it.
        isStart = false
        super.onDestroy()
    }
}
