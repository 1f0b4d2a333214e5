/*
 * Shows a screen with two switch rows, one for the overlay permission and one for the
 * accessibility service, plus a button that opens WeCom once both are on. onCreate builds the
 * layout and calls init0, which creates the rows, wires the button and may send a user without the
 * work IP phone feature to an intro page. The switch listeners only open system settings pages.
 * onResume then sets each switch from the real permission state, so the button's check reads
 * system state rather than the user's taps.
 */
package com.zy.callrecord.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.zy.callrecord.R
import com.zy.callrecord.service.WxWorkCallFloatingService
import com.zy.callrecord.utils.AccessibilityUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.helper.PermissionHelper
import com.zy.callrecord.utils.showToast
import me.yokeyword.fragmentation.SupportActivity

/**
 * desc ：企业微信权限管理
 */
class WxWorkPermissionShowActivity : SupportActivity() {
    val TAG = "WxWorkPermissionShowActivity"

    /**
     * Set to this in onCreate and null before that; the listeners and toasts use it as their
     * Context.
     */
    var mainContext: Context? = null

    /**
     * WeCom's package name, used only to build the launch intent in the step button handler.
     */
    val weworkpackage = "com.tencent.wework"

    //悬浮窗权限
    lateinit var item1: QMUICommonListItemView

    //无障碍权限
    lateinit var item2: QMUICommonListItemView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainContext = this
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        setContentView(R.layout.activity_wxwork_permission_show)
        findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("易call企微助手").textSize = 20f
        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton()
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onBackPressed()
                }
            })
        init0()
    }

    private fun init0() {
        QMUIGroupListView.newSection(mainContext)
            .setTitle(title)
        initPermision()
        clickOpenInit()
        // Only a logged-in user with usingWorkIpPhone == 0 is redirected: the intro page opens in
        // BrowserActivity and this screen finishes. With no current user, the screen stays open.
        UserManager.shared.currentUserInfo?.let {
            if (it.usingWorkIpPhone == 0) {
                Toast.makeText(mainContext, "尚未开通企业微信公费电话", Toast.LENGTH_SHORT).show()
                val intent = Intent(mainContext, BrowserActivity::class.java)
                intent.data = Uri.parse("http://crm.m.callapp.example/static/pages/workIpPhoneIntroduce.html")
                startActivity(intent)
                finish()
            }
        }
    }

    private fun initPermision() {
        item1 = findViewById<QMUIGroupListView>(R.id.groupListView)!!.createItemView("悬浮窗权限")
        item1.run {
            this.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
            orientation = QMUICommonListItemView.VERTICAL
            this.detailText = "悬浮窗权限显示窗体最前"
            switch.setOnCheckedChangeListener { buttonView, isChecked ->

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Opens the overlay settings page when the permission is missing or the switch
                    // was turned off. Turning the switch on while the permission is already
                    // granted does nothing.
                    if (!Settings.canDrawOverlays(mainContext) || !isChecked) {
                        try {
                            val l_intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                            startActivity(l_intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogUtils.e("MainActivity", "设置跳转悬浮框报错" + e.toString())
                            // Fallback when the overlay settings intent cannot be started.
                            PermissionHelper.GoToSetting(this@WxWorkPermissionShowActivity)
                        }
                    }

                }
            }
        }


        item2 = findViewById<QMUIGroupListView>(R.id.groupListView)!!.createItemView("无障碍权限")
        item2.run {
            this.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
            orientation = QMUICommonListItemView.VERTICAL
            this.detailText = "开启易call无障碍服务:下载服务->易call->开启"
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                try {
                    // Same rule as the overlay row: the accessibility settings page opens unless
                    // the service is on and the switch is being turned on.
                    if (!AccessibilityUtils.isAccessibilitySettingsOn(mainContext) || !isChecked) {
                        val toAccessibilityService =
                            AccessibilityUtils.getAccessibilitySettingPageIntent(this@WxWorkPermissionShowActivity)
                        startActivity(toAccessibilityService)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        QMUIGroupListView.newSection(mainContext)
            .setTitle("手机系统")
            .addItemView(item1, null)
            .addItemView(item2, null).addTo(
                findViewById<QMUIGroupListView>(R.id.groupListView)
            )
    }

    //开启步骤按钮
    private fun clickOpenInit() {
        findViewById<QMUIButton>(R.id.step3_btn).setOnClickListener {
            try {
                // These switches reflect system state only after onResume has synced them. A
                // switch the user just tapped on without granting the permission is reset on the
                // next resume.
                if (!item1.switch.isChecked || !item2.switch.isChecked) {
                    mainContext?.showToast("请先开启所需权限")
                } else {
                    if (WxWorkCallFloatingService.mServiceInstance != null) {
                        // 服务已运行时显示拨号悬浮窗
                        WxWorkCallFloatingService.mServiceInstance!!.wxWorkCallFloatingView!!.show()
                    }
                    // getLaunchIntentForPackage returns null when WeCom is not installed or has no
                    // launcher entry. startActivity then throws, and the catch shows the
                    // not-installed toast.
                    val intent = mainContext?.packageManager?.getLaunchIntentForPackage(weworkpackage)
                    startActivity(intent)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(mainContext, "可能未安装企业微信", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * item1 and item2 are lateinit; onCreate creates them through init0 before the first onResume.
     * Setting isChecked here fires the listeners, so a switch that flips to false opens its
     * settings page again.
     */
    override fun onResume() {
        super.onResume()
        // Before API 23 the overlay permission is granted at install time, so the switch is simply
        // shown as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            item1.switch.isChecked = Settings.canDrawOverlays(this)
        else item1.switch.isChecked = true
        item2.switch.isChecked = AccessibilityUtils.isAccessibilitySettingsOn(mainContext)
    }
}
