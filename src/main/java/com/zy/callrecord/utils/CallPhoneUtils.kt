/*
 * Guards outgoing dialing with daily call-count limits, an optional remote number-status check and
 * the runtime CALL_PHONE permission, and starts floating services around a call. toCall first asks
 * checkCallNumWarningOrForbidTipsShow whether today's outgoing calls in the local database reach a
 * stored threshold; if that posts a dialog, dialing stops, and confirming the warning dialog
 * re-enters toCall. Otherwise stored preferences and the number's shape decide whether to query
 * the status API and possibly show a confirmation dialog, before callNow places the call and runs
 * the completion callback. calling starts the tips service during a call, and called removes its
 * view and starts the remark-panel service after hang-up.
 */
package com.zy.callrecord.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.os.Build
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.App
import com.zy.callrecord.dialog.CallNumWarningForbidDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.fragment.mine.CallNumTipsSettingFragment
import com.zy.callrecord.fragment.mine.SettingsFragment
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.service.FloatingCallMarkPanelService
import com.zy.callrecord.service.FloatingCallTipsService
import com.zy.callrecord.utils.date.DateUtils
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.helper.ServiceHelper
import java.util.Date
import org.jetbrains.anko.runOnUiThread

class CallPhoneUtils {

    val TAG = "CallPhoneUtils"

    /**
     * Codes "-1", "1", "3" and "99" map to an empty string, and any code not listed, such as "7",
     * keeps the default problem text.
     */
    fun getPhoneState(code: String): String {
        var result = "存在问题(空号、被投诉或无人接)"
        when (code) {
            "-1" -> result = ""
            "1" -> result = ""
            "3" -> result = ""
            "5" -> result = "可能被投诉"
            "4" -> result = "可能没人接"
            "0" -> result = "可能是空号"
            "2" -> result = "可能已停机"
            "99" -> result = ""
            "41" -> result = "接口其他错误(未检测)"
            "42" -> result = "网络其他错误(未检测)"
            "40" -> result = "网络连接错误(未检测)"
        }

        return result
    }

    fun toCall(context: Context?, phoneNumber: String, complete: (()-> Unit)? = null) {

        LogUtils.e(TAG, "toCallPhone 拨打电话 开始号码: $phoneNumber")
        // The retry lambda goes to the warning dialog; once hasWarningTipsed is set, the
        // re-entered call passes the warning branch but can still be stopped by the forbid branch.
        // context!! throws on null here, although later code treats context as nullable.
        if (checkCallNumWarningOrForbidTipsShow(context!!) { toCall(context, phoneNumber, complete) }) { return }

        // isSimple true means the status check is skipped. Traces: "13800000000" is 11 characters
        // starting with "1", so false and checked; "02012345678" gives true; "10086" (length 5)
        // gives true; a blank number gives false.
        var isSimple: Boolean

        if (phoneNumber.isBlank()) {
            isSimple = false
        } else {
            isSimple = if (phoneNumber.length==11) {
                phoneNumber.substring(0,1) != "1"
            } else {
                true
            }
        }

        val callCheckStatus = SPTool.get("call_check_call_number_status", 1)
        val callCheckStatusSelf = SPTool.get("call_check_call_number_status_self", 1)

        // checkTF is true, meaning skip the check, unless both switches equal 1, which is also
        // their default.
        val checkTF =
            when (callCheckStatus == 1 && callCheckStatusSelf == 1) {
                true -> false
                else -> true
            }

        // Value 1 means only abnormal numbers prompt; the dialog's checkbox writes this key back.
        val tipType = SPTool.get("call_check_call_number_tip_away", 0)
        val onlyAbnormalTips = tipType == 1

        LogUtils.e(TAG, "toCallPhone 拨打电话 ${isSimple}==${checkTF}==${onlyAbnormalTips}")

        // Only a non-simple number with both check switches on goes to the API; every other case
        // dials at once.
        if (!isSimple && !checkTF) {
            // 去检测
            RequestApiManager.shared.checkNumberStatus(context, phoneNumber) { code, tips, area ->
                LogUtils.e(TAG, "toCallPhone $onlyAbnormalTips $tips $area")
                when {
                    // Code 44000 shows the tips as a notice only and does not dial.
                    code == 44000 -> context?.runOnUiThread {
                        QMUIDialog.MessageDialogBuilder(context)
                            .setTitle("提醒")
                            .setMessage(tips)
                            .setCanceledOnTouchOutside(false)
                            .addAction("确定") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                    // Code 44001 is a top-up notice; confirming opens AccountFirstFragment only
                    // with admin features, and no call is placed either way.
                    code == 44001 -> context?.runOnUiThread {
                        QMUIDialog.MessageDialogBuilder(context)
                            .setTitle("充值提醒")
                            .setMessage(tips)
                            .setCanceledOnTouchOutside(false)
                            .addAction("确定") { dialog, _ ->
                                if (FeaturePermissionHelper.hasAdminFeatures()) {
                                    val accountFirstFragment = AccountFirstFragment()
                                    MainFragment.instance?.start(accountFirstFragment)
                                }
                                dialog.dismiss()
                            }
                            .show()
                    }
                    else -> {
                        // With "仅提醒异常号码" chosen, only a number with a tip prompts.
                        if (!onlyAbnormalTips || tips.isNotBlank()) {

                            val checkCallTipTypeMap =
                                SettingsFragment.checkCallTipTypeMap

                            // Both buttons save the checkbox state, so unticking it makes normal
                            // numbers prompt again on the next call.
                            val cbm = QMUIDialog.CheckBoxMessageDialogBuilder(context)

                            var title = "$area-${tips}，是否继续拨打?"
                            if (tips.isBlank()) {
                                title = "$area-正常号码，是否继续拨打?"
                            }

                            cbm.apply {
                                setTitle(title)
                                // The message is the map's entry under key 1.
                                setMessage(checkCallTipTypeMap[1])
                                isChecked = onlyAbnormalTips
                                // Cancel only saves the preference; complete is not invoked.
                                addAction("取消"){ dialog, _ ->
                                    LogUtils.e("toCallPhone", isChecked.toString())
                                    SPTool.set("call_check_call_number_tip_away", if (this.isChecked) 1 else 0)
                                    dialog.dismiss()
                                }

                                addAction("拨打"){ dialog, _ ->
                                    SPTool.set("call_check_call_number_tip_away", if (this.isChecked) 1 else 0)
                                    callNow(context, phoneNumber, complete)
                                    dialog.dismiss()
                                }

                            }.show()
                        } else {
                            callNow(context, phoneNumber, complete)
                        }
                    }
                }
            }

        } else {
            callNow(context, phoneNumber, complete)
        }

    }

    /**
     * Returns true as soon as a dialog has been posted, telling toCall to stop. The count covers
     * outgoing records whose Date is later than the day boundary returned by
     * DateUtils.getDateWithOutTime.
     */
    private fun checkCallNumWarningOrForbidTipsShow(context: Context, complete: (()-> Unit)? = null): Boolean {
        val warningCallNum = SPTool.get("call_call_num_warning_tips", CallNumTipsSettingFragment.defaultCallNumWarning)
        val forbidCallNum = SPTool.get("call_call_num_forbid_tips", CallNumTipsSettingFragment.defaultCallNumForbid)

        val date = DateUtils.getDateWithOutTime(Date())
        val outgoingCallsToday = App.mDaoSession.getCallRecordDBDao()
            .queryBuilder()
            .where(CallRecordDBDao.Properties.Date.gt(date.timeInMillis))
            .where(CallRecordDBDao.Properties.Type.eq(CallLog.Calls.OUTGOING_TYPE))
            .count()

        // The warning shows only until confirmed once, since the flag lives in the dialog class.
        // Example: warning 50, forbid 80, 60 calls today: the first attempt shows the warning;
        // after confirming, the retry passes the warning, 60 < 80, so it dials. From 80 calls on,
        // the forbid dialog shows on every attempt.
        if (!CallNumWarningForbidDialog.hasWarningTipsed && warningCallNum <= outgoingCallsToday) {

            context.runOnUiThread {
                val contenStr = "今日呼出量过多已超${warningCallNum}个,为避免封号,请勿继续拨打"
                val dialog = CallNumWarningForbidDialog(context, 0).setContent(contenStr)
                dialog.addEvent(
                    {
                        // The flag is set before complete runs so the re-entered toCall does not
                        // hit the warning again.
                        CallNumWarningForbidDialog.hasWarningTipsed = true
                        dialog.dismiss()
                        complete?.invoke()
                   },
                    { dialog.dismiss() }
                )
                dialog.show()
            }

            return true
        }

        if (forbidCallNum <= outgoingCallsToday) {

            context.runOnUiThread {
                val contenStr = "今日呼出量已超${forbidCallNum}个达到禁止线,为避免封号,已禁止继续拨打"
                val dialog = CallNumWarningForbidDialog(context, 1).setContent(contenStr)
                // A null first action gives the forbid dialog no way to continue dialing.
                dialog.addEvent(
                    null,
                    { dialog.dismiss() }
                )

                dialog.show()
            }

            return true
        }

        return false
    }

    /**
     * The permission is requested on each call. On denial only a toast appears and complete is not
     * run; on grant, ACTION_CALL dials directly and complete runs right after the activity is
     * started.
     */
    private fun callNow(context: Context?, phoneNumber: String, complete: (()-> Unit)? = null) {
        AndPermission.with(context)
            .runtime()
            .permission(Manifest.permission.CALL_PHONE)
            .onDenied(Action<List<String>> {
                if (context != null) {
                    context.showToast("拨打权限已被拒绝")
                }
            })
            .onGranted (Action<List<String>> {

                val intent = Intent(Intent.ACTION_CALL)
                val data = Uri.parse("tel:$phoneNumber")
                intent.data = data

                // Starting an activity from a non-activity context, such as an application
                // context, requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                context?.startActivity(intent)

                complete?.invoke()
            })
            .start()
    }


    // 调用设备拨打电话 来电响应、呼出电话等待时、接通电话中
    fun calling(context: Context?) {
        LogUtils.d(TAG, "calling 拨打电话 来电响应、呼出电话等待时、接通电话中 弹窗提示")
        // The switch defaults to 1, meaning on, and the service starts only if it is not already
        // running. From Android 8.0, startForegroundService requires the service to call
        // startForeground shortly after starting.
        if (SPTool.get("call_calling_tip_status",1) == 1) {
            if (!ServiceHelper.isServiceRunning(context, FloatingCallTipsService::class.java)) {
                LogUtils.d(TAG, "calling 启动一个FloatingCallTipsService（来去电弹窗提醒） SDK_INT：" + Build.VERSION.SDK_INT)
                val intent = Intent(App.context, FloatingCallTipsService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LogUtils.d(TAG, "calling 8.0及其以上启动前台服务")
                    App.context?.startForegroundService(intent)
                } else {
                    LogUtils.d(TAG, "calling 8.0以下启动后台服务")
                    App.context?.startService(intent)
                }
            }
        }

    }

    // 调用设备拨打电话 挂机后
    fun called(context: Context?) {
        LogUtils.e(TAG, "called 挂机后，先关闭提示弹窗，再打开备注弹窗")

        // The tips overlay is removed first, so it is gone before the remark panel opens.
        if (FloatingCallTipsService.instance != null) {
            LogUtils.e(TAG, "called 关闭提示弹窗")
            FloatingCallTipsService.instance?.removeView(context)
        }

        // The remark panel uses the same running check and version split as calling, under its own
        // switch that defaults to on.
        if (SPTool.get("call_called_remark_status",1) == 1) {
            // 打开一个悬浮窗
            if (!ServiceHelper.isServiceRunning(context, FloatingCallMarkPanelService::class.java)) {
                LogUtils.e(TAG, "called FloatingCallMarkPanelService（挂机备注）")
                val intent = Intent(App.context, FloatingCallMarkPanelService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    App.context?.startForegroundService(intent)
                } else {
                    App.context?.startService(intent)
                }
            }
        }

    }

}
