/*
 * Builds the settings screen as a grouped list of sections and keeps each choice in SPTool
 * preferences. onViewCreated fills the list section by section. initSim must run before
 * initUploadRecord, because it fills simTypeMap, which the upload-range picker reads. onStart asks
 * for storage permission and then shows the size of the recording folder on cleanSetting, the row
 * that initSoundRecord creates. Scanning a QR code ends in onActivityResult, which checks the
 * account and subnet, then opens a SocketClient on a background thread.
 */
package com.zy.callrecord.fragment.mine

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.alibaba.sdk.android.ams.common.util.StringUtil
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.R
import com.zy.callrecord.activity.CaptureActivity
import com.zy.callrecord.activity.CleanFileActivity
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.socket.SocketClient
import com.zy.callrecord.utils.GsonUtil
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ZdyUtil
import com.zy.callrecord.utils.file.FileSizeUtil
import com.zy.callrecord.utils.helper.PermissionHelper
import com.zy.callrecord.utils.showToast
import com.zy.callrecord.widgets.CleanFileShowTips

/**
 * 描述:    设置
 */

class SettingsFragment : BaseBackFragment()
{

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View
    {
        // Every section is added to the single groupListView inside this layout, so each init
        // method looks that view up again.
        return inflater.inflate(R.layout.common_fragment_grouplistview, container, false)
    }

    /**
     * Runs on every start, so the storage size shown on the clean-up row is worked out again each
     * time the screen comes back.
     */
    override fun onStart() {
        super.onStart()
        //申请存储卡的读写权限
        AndPermission.with(this).runtime().permission("android.permission.READ_EXTERNAL_STORAGE").onDenied {
            context?.let { ctx -> showToast(ctx, "存储卡权限被拒绝了") }
        }.onGranted {
            // The size is only worked out once read permission is granted; if it is denied, the
            // row keeps its default text.
            calateFile()
        }.start()
    }

    /**
     * Computes the total size of the configured recording folder and writes it into the clean-up
     * row's detail text.
     */
    private fun calateFile() {

        // Runs 500 ms later on a Handler tied to the current thread. If no recording path has been
        // saved, nothing happens and the row keeps showing its default text.
        Handler().postDelayed({
            val voicePath = SPTool.get("call_record_voice_path", "")
            if (voicePath.isNotBlank()) {
                val fileSizeInfo = CleanFileShowTips.getFilesInfo(voicePath)
                // getFilesInfo returns an array, and only element 1 is used here, as the size
                // value.
                val fileSize = fileSizeInfo[1]
                // Values over 1,000,000,000 pass 4 as the second argument and all others pass 3.
                // For example, 2,500,000,000 takes the 4 branch and 800,000,000 takes the 3
                // branch.
                val format = if (fileSize > 1000 * 1000 * 1000)
                    FileSizeUtil.getFormetFileSizeDescription(fileSize, 4)
                else
                    FileSizeUtil.getFormetFileSizeDescription(fileSize, 3)

                // The safe call is needed because cleanSetting is only set once initSoundRecord
                // has run.
                cleanSetting?.detailText = "占用$format"

            }
        }, 500)
    }


    /**
     * The call order sets the order of the sections on screen. initSim has to come before
     * initUploadRecord so that simTypeMap already holds the SIM entries when the range row is
     * built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar()
        initSim()
        initPermision()
        initCheckCallNumber()
        initPhoneRecord()
        initUploadRecord()
        initSoundRecord()
        initSimCall()
    }

    private fun initTopBar() {
        // Uses the !! operator, so it must only be called after the view exists, which
        // onViewCreated guarantees.
        val topBar = view!!.findViewById<QMUITopBarLayout>(R.id.topbar)
        topBar?.addLeftBackImageButton()?.setOnClickListener { _mActivity.onBackPressed() }
        topBar?.setTitle("设置")
    }

    /**
     * Adds one chevron row that opens the system permission settings through PermissionHelper.
     */
    private fun initPermision() {
        val item1 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)
            ?.createItemView("手机权限设置")
        item1?.orientation = QMUICommonListItemView.HORIZONTAL
        item1?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
        val listener = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                PermissionHelper.GoToSetting(_mActivity)
            }
        }
        // Each newSection(...).addTo call appends a new titled block to the same groupListView.
        val section = QMUIGroupListView.newSection(context)
            .setTitle("手机系统")
            .addItemView(item1, listener)
        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))
    }

    val TAG: String = "SettingsFragment"


    /**
     * Builds the number pre-check section: a switch kept under the key with the _self suffix, and
     * a picker for how results are reported.
     */
    private fun initCheckCallNumber() {

        // Switch
        val isCallTips = SPTool.get("call_check_call_number_status", 1)
        // The company-wide key only changes the section title. The switch below reads and writes
        // the separate _self key.
        val settingHead =
            if (isCallTips != 1) "号码预判（公司统一关闭）"
            else "号码预判"

        val section = QMUIGroupListView.newSection(context).setTitle(settingHead)
        //预判启动关闭按钮
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("启用号码预判")
            item0.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
            item0.orientation = QMUICommonListItemView.VERTICAL
            item0.detailText = "有效过滤空号、停机、投诉等，预防封号"

            val switch = item0.switch
            // Turning the switch on stores 1 at once. Turning it off stores nothing until the
            // dialog is confirmed, and Cancel toggles the switch back on.
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    SPTool.set("call_check_call_number_status_self", 1)
                } else {
                    // Toggling back on inside Cancel fires this listener again with isChecked
                    // true, which writes 1 again, so the stored value stays 1.
                    QMUIDialog.MessageDialogBuilder(context).setCancelable(false)
                        .setTitle("操作提醒")
                        .setMessage("停用拨号预判，将容易出现空号、停机或被投诉导致封号，是否继续？")
                        .addAction("取消") { dialog, _ ->
                            //保持原状态
                            item0.switch.toggle()
                            dialog.dismiss()
                        }
                        .addAction("确定") { dialog, _ ->
                            //修改为否
                            SPTool.set("call_check_call_number_status_self", 0)
                            dialog.dismiss()
                        }
                        .show()
                }
            }

            // The switch is toggled after its listener is attached, so when the stored value is 1
            // (the default), this toggle fires the listener and writes 1 back. When the value is
            // 0, the switch stays off and nothing is written.
            if (SPTool.get("call_check_call_number_status_self", 1) == 1) {
                item0.switch.toggle()
            }
            section.addItemView(item0, null)
        }


        //预判结果提醒
        run {
            val item1 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("预判结果提醒")
            item1.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            // Looks up the stored code, 0 by default, in checkCallTipTypeMap. A code missing from
            // the map leaves the detail text null.
            item1.detailText = checkCallTipTypeMap[SPTool.get("call_check_call_number_tip_away", 0)]

            val listener = View.OnClickListener { v ->
                if (v is QMUICommonListItemView) {
                    val builder = QMUIBottomSheet.BottomListSheetBuilder(_mActivity)
                    // Items are added in map iteration order. The click handler relies on that
                    // same order to turn a position back into a key.
                    checkCallTipTypeMap.entries.forEach { (k, v) ->
                        builder.addItem(v)
                    }
                    // The position maps to keys.toList()[position], so position 1 gives key 1.
                    // That key is stored and its label is shown.
                    builder
                        .setTitle("请选择")
                        .setOnSheetItemClickListener { dialog, itemView, position, _ ->
                            val code = checkCallTipTypeMap.keys.toList()[position]
                            val s = "${checkCallTipTypeMap[code]}"
                            item1.detailText = s
                            SPTool.set("call_check_call_number_tip_away", code)
                            dialog.dismiss()
                        }
                        .build()
                        .show()

                }
            }

            section.addItemView(item1, listener)
        }
        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))

    }


    /**
     * Builds two switches for call-time behaviour, using the same pattern as the pre-check switch:
     * on stores 1 at once, off asks first.
     */
    private fun initPhoneRecord() {
        // Switch
        val section = QMUIGroupListView.newSection(context).setTitle("通话过程")
        //来电弹窗提醒
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("启用来电提醒")
            item0.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
            item0.orientation = QMUICommonListItemView.VERTICAL
            item0.detailText = "能在来去电等待时，弹窗查看对方信息"

            val switch = item0.switch
            // Turning the switch off only stores 0 after the user confirms; Cancel toggles the
            // switch back on, which stores 1 again.
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    SPTool.set("call_calling_tip_status", 1)
                } else {
                    QMUIDialog.MessageDialogBuilder(context).setCancelable(false)
                        .setTitle("操作提醒")
                        .setMessage("停用来去电弹窗提醒，是否继续？")
                        .addAction("取消") { dialog, _ ->
                            //保持原状态
                            item0.switch.toggle()
                            dialog.dismiss()
                        }
                        .addAction("确定") { dialog, _ ->
                            //修改为否
                            SPTool.set("call_calling_tip_status", 0)
                            dialog.dismiss()
                        }
                        .show()
                }
            }

            // If the incoming-call popup key is missing, it defaults to 1, so the switch starts on
            // and this toggle writes 1.
            if (SPTool.get("call_calling_tip_status", 1) == 1) {
                item0.switch.toggle()
            }

            section.addItemView(item0, null)
        }
        //启用挂机备注
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("启用挂机备注")
            item0.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
            item0.orientation = QMUICommonListItemView.VERTICAL
            item0.detailText = "能在挂机后，弹窗备注或发短信"

            val switch = item0.switch
            // Works the same way for the after-call remark key: 0 is written only when the user
            // confirms.
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    SPTool.set("call_called_remark_status", 1)
                } else {
                    QMUIDialog.MessageDialogBuilder(context).setCancelable(false)
                        .setTitle("操作提醒")
                        .setMessage("停用挂机备注，是否继续？")
                        .addAction("取消") { dialog, _ ->
                            //保持原状态
                            item0.switch.toggle()
                            dialog.dismiss()
                        }
                        .addAction("确定") { dialog, _ ->
                            //修改为否
                            SPTool.set("call_called_remark_status", 0)
                            dialog.dismiss()
                        }
                        .show()
                }
            }

            // The toggle is done after the listener is attached, so starting in the on state also
            // saves the value.
            if (SPTool.get("call_called_remark_status", 1) == 1) {
                item0.switch.toggle()
            }

            section.addItemView(item0, null)
        }


        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))
    }


    /**
     * Builds the upload section: a switch that turns automatic upload of system call records on or
     * off, and a picker that limits the upload to one SIM.
     */
    private fun initUploadRecord() {
        // Switch
        val section = QMUIGroupListView.newSection(context).setTitle("记录上传")
        //上传通话记录
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("上传通话记录")
            item0.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH

            val switch = item0.switch
            // As with the other switches, turning it off asks for confirmation before storing 0.
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    SPTool.set("call_record_auto_get_system_call_records", 1)
                } else {
                    QMUIDialog.MessageDialogBuilder(context).setCancelable(false)
                        .setTitle("操作提醒")
                        .setMessage("停止自动上传通话记录，是否继续？")
                        .addAction("取消") { dialog, _ ->
                            //保持原状态
                            item0.switch.toggle()
                            dialog.dismiss()
                        }
                        .addAction("确定") { dialog, _ ->
                            //修改为否
                            SPTool.set("call_record_auto_get_system_call_records", 0)
                            dialog.dismiss()
                        }
                        .show()
                }
            }
            // Any stored value above 0 counts as on. Unlike the other switches, this one compares
            // with > 0 rather than == 1.
            if (SPTool.get("call_record_auto_get_system_call_records", 1) > 0)
                item0.switch.toggle()
            section.addItemView(item0, null)
        }
        //选择上传范围
        run {
            val item1 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("选择上传范围")
            item1.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            // The default key "" maps to the all-SIM entry. A stored key that initSim did not add
            // in this run gives a null detail text.
            item1.detailText = simTypeMap[SPTool.get(
                "call_sim_card_phone_account_id",
                ""
            )]

            // The picker opens only on API 23 and up. On older versions a toast is shown instead,
            // because initSim only reads SIM data on those versions.
            val listener = View.OnClickListener { v ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (v is QMUICommonListItemView) {
                        val builder = QMUIBottomSheet.BottomListSheetBuilder(_mActivity)
                        // Items keep insertion order, so position 0 is always the "" all-SIM
                        // entry, followed by the SIMs in slot order.
                        simTypeMap.forEach { (k, v) ->
                            builder.addItem(v)
                        }
                        // On a device with two SIMs of a listed brand, the keys are "", iccId1 and
                        // iccId2. Tapping position 2 stores iccId2 as the account id.
                        builder
                            .setTitle("请选择")
                            .setOnSheetItemClickListener { dialog, itemView, position, _ ->
                                val code = simTypeMap.keys.toList()[position]
                                val s = "${simTypeMap[code]}"
                                item1.detailText = s
                                SPTool.set(
                                    "call_sim_card_phone_account_id",
                                    code
                                )
                                dialog.dismiss()
                            }
                            .build()
                            .show()

                    }
                } else {
                    showToast(this@SettingsFragment, "仅支持Andorid手机6.0及以上版本")
                }
            }

            section.addItemView(item1, listener)

        }
        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))

    }

    /**
     * Holds the active subscriptions read by initSim. It stays null below API 23, or when no
     * subscription is returned.
     */
    var mSubInfoList: MutableList<SubscriptionInfo>? = null //可用 sim 卡数据
    /**
     * Lint is suppressed here, so a missing phone-state permission shows up as an exception, which
     * the catch below only logs.
     */
    @SuppressLint("MissingPermission")
    fun initSim() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSubInfoList =
                        SubscriptionManager.from(context).activeSubscriptionInfoList

                mSubInfoList?.let { subInfoList ->
                    if (subInfoList.size > 1)
                        // Sorting by slot index makes the label number, index + 1, follow the
                        // physical slot order.
                        subInfoList.sortBy { it.simSlotIndex } //按卡槽顺序排序

                    for ((index, info) in subInfoList.withIndex()) {
                        // 遍历可用 sim 卡信息
                        when (brand.toUpperCase()) {
                            "XIAOMI", "VIVO", "OPPO" -> {
                                // The keys this adds to simTypeMap depend on the brand. The first
                                // group of brands uses iccId, the second uses the slot index, and
                                // any other brand adds nothing, so only the all-SIM choice
                                // remains.
                                val number =
                                    if (info.number == null) "" else info.number
                                // A null phone number becomes an empty string, so the label ends
                                // straight after the carrier name.
                                simTypeMap[info.iccId.toString()] =
                                        "仅卡${index + 1}-${info.carrierName}$number"
                            }
                            "HONOR", "HUAWEI" -> {
                                // For this group the key is the slot index as a string, for
                                // example "0" or "1", and the label leaves out the number.
                                simTypeMap["${info.simSlotIndex}"] =
                                        "仅卡${index + 1}-${info.carrierName}"
                            }
                        }


                        LogUtils.d(
                            TAG,
                            "initSim ${info.iccId}==${info.subscriptionId}==${info.carrierName}==${info.simSlotIndex}==${info.mcc}==${info.number}"
                        )
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Builds the recording section: a row that opens the system's call-recording settings, a row
     * for the recording path, and the clean-up row that calateFile updates.
     */
    fun initSoundRecord() {
        //录音设置
        val section = QMUIGroupListView.newSection(context)
            .setTitle("录音设置")
        //系统录音设置
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)
                ?.createItemView("自动录音设置")
            item0?.orientation = QMUICommonListItemView.HORIZONTAL

            item0?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            item0?.detailText = ""

            // openSystemVoiceSetting catches its own exceptions. This outer try only logs whatever
            // escapes from its fallback path.
            val listener = View.OnClickListener { v ->
                if (v is QMUICommonListItemView) {
                    try {
                        openSystemVoiceSetting()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.e(TAG, e)
                    }
                }
            }
            section.addItemView(item0, listener)
        }
        //录音路径设置
        run {
            val item1 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("录音路径设置")
            item1.orientation = QMUICommonListItemView.HORIZONTAL

            item1.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON

            val listener = View.OnClickListener { v ->
                if (v is QMUICommonListItemView) {

                    // Needs the first fragment in the activity's fragment manager to be a
                    // MainFragment, because the cast throws otherwise. The new screen is pushed
                    // through that fragment's start().
                    val fragment = VoicePathSetFragment()
                    val fragments = activity?.supportFragmentManager?.fragments
                    val mainFragment = fragments?.get(0)
                    (mainFragment as MainFragment).start(fragment)
                }
            }
            section.addItemView(item1, listener)
        }

        //清理录音文件
        run {
            // The row is kept in the cleanSetting field so that calateFile can later write the
            // folder size into it.
            cleanSetting = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)
                ?.createItemView("清理录音文件")
            cleanSetting?.orientation = QMUICommonListItemView.HORIZONTAL

            cleanSetting?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            cleanSetting?.detailText = "去清理"

            // Opens the clean-up screen as a separate activity instead of pushing a fragment.
            val listener = View.OnClickListener { v ->
                if (v is QMUICommonListItemView) {
                    //清理录音文件
                    val intent = Intent(context, CleanFileActivity::class.java)
                    startActivity(intent)
                }
            }
            section.addItemView(cleanSetting, listener)
        }
        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))
    }

    /**
     * Null until initSoundRecord runs. calateFile only writes to it through a safe call.
     */
    var cleanSetting: QMUICommonListItemView? = null


    /**
     * Builds the anti-blocking section: a rotation-dial picker that either opens the SIM-group
     * screen or starts a QR scan, and a row that opens the alert settings.
     */
    fun initSimCall() {

        //防封号策略
        val section = QMUIGroupListView.newSection(context)
            .setTitle("防封号策略")
        //轮拨设置
        run {
            val item0 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)!!
                .createItemView("轮拨设置")
            item0.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            // Shows whatever label simCallTypeMap holds under key "0".
            item0.detailText = simCallTypeMap["0"]

            // The picker is only offered on API 23 and up. Older versions get the same toast as
            // the upload range.
            val listener = View.OnClickListener { v ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (v is QMUICommonListItemView) {
                        val builder = QMUIBottomSheet.BottomListSheetBuilder(_mActivity)
                        simCallTypeMap.forEach { (k, v) ->
                            builder.addItem(v)
                        }
                        builder
                            .setOnSheetItemClickListener { dialog, itemView, position, _ ->
                                val code = simCallTypeMap.keys.toList()[position]
                                val s = "${simCallTypeMap[code]}"
                                // The branch is chosen by position, not by key. Position 0 (the
                                // first entry) opens the SIM-group fragment, and position 1 starts
                                // the QR scan.
                                when (position + 1) {
                                    1 -> {//多卡轮拨

                                        // Uses the same first-fragment MainFragment cast as the
                                        // other navigation rows.
                                        val fragment = SimCardLisSocketFragment()
                                        val fragments =
                                            activity?.supportFragmentManager?.fragments
                                        val mainFragment = fragments?.get(0)
                                        (mainFragment as MainFragment).start(fragment)


                                    }
                                    2 -> {//扫码入群
                                        // Once the needed permissions are granted, the scan result
                                        // comes back through onActivityResult with request code
                                        // 11002.
                                        startQrCode()
                                    }
                                }

                                dialog.dismiss()
                            }
                            .build()
                            .show()
                    }
                } else {
                    showToast(this@SettingsFragment, "仅支持Andorid手机6.0及以上版本")
                }
            }

            section.addItemView(item0, listener)
        }
        //封号提醒
        run {
            val item1 = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)
                ?.createItemView("封号提醒")
            item1?.orientation = QMUICommonListItemView.HORIZONTAL

            item1?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            item1?.detailText = "去设置"

            val listener = View.OnClickListener { v ->
                if (v is QMUICommonListItemView) {

                    // Pushes the call alert settings screen through the first fragment, which must
                    // be a MainFragment.
                    val fragment = CallNumTipsSettingFragment()
                    val fragments = activity?.supportFragmentManager?.fragments
                    val mainFragment = fragments?.get(0)
                    (mainFragment as MainFragment).start(fragment)

                }
            }
            section.addItemView(item1, listener)
        }
        section.addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))

    }


    /**
     * 调出扫一扫
     */
    internal fun startQrCode() {
        // 申请权限

        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，申请权限。
            ActivityCompat.requestPermissions(_mActivity, arrayOf(Manifest.permission.CAMERA), 11003)
        } else if (ActivityCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Each call asks for at most one missing permission: camera first, then storage. After
            // granting one, the user has to pick the scan entry again before the scanner opens.
            ActivityCompat.requestPermissions(
                    _mActivity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    11004
            )
        } else {
            // Opens the scanner only when both permissions are granted. Its result arrives in
            // onActivityResult under code 11002.
            startActivityForResult(Intent(_mActivity, CaptureActivity::class.java), 11002)
        }

    }


    /**
     * Handles only a successful result for code 11002. Every other code, or a cancelled scan, is
     * just logged.
     */
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtils.d("MainActivity", "我要被回调了")
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            val rqCodeValue = bundle?.getString("qr_scan_result")
            LogUtils.d(TAG, rqCodeValue)
            // A missing or blank scan result ends the handling, and no toast is shown.
            if (StringUtil.isBlank(rqCodeValue)) {
                return
            }
            // The scanned text is parsed as JSON into a Map. The fields are read with toString, so
            // a missing key gives the string "null".
            val qrCodeMap = GsonUtil.fromJson(rqCodeValue, Map::class.java)
            val ip = qrCodeMap["ip"].toString()
            val port = qrCodeMap["port"].toString()
            val account = qrCodeMap["account"].toString()

            val accountLocal = UserManager.account
            // The QR code's account has to equal the logged-in account as a string, or the join is
            // refused.
            if (!accountLocal.toString().equals(account)) {
                Toast.makeText(context, "组群失败:非同一账号，此二维码不可用", Toast.LENGTH_SHORT).show()
                return
            }

            val localIp: String = ZdyUtil.getInstance().localIPAddress
            val index = localIp.lastIndexOf(".")
            val netSlice = localIp.substring(0, index)
            LogUtils.d(TAG, "localip:$netSlice")

            // Uses a substring match, so a QR ip that contains the prefix anywhere passes. The
            // check above it stops codes from other accounts earlier.
            if (!ip.contains(netSlice)) {
                Toast.makeText(context, "组群失败:可能不在同一个网段", Toast.LENGTH_SHORT).show()
                return
            }

            //连接之前断开所有之前的
            val SocketConnectThread = Thread {
                //线程中的操作，耗时的操作写到这里
                if (SocketClient.getInstance() != null) {
                    // Any existing client instance is closed before a new one is created, so only
                    // one connection is kept.
                    SocketClient.getInstance().toClose()
                }

                // Runs on the worker thread. Both toasts are sent to the UI thread with
                // runOnUiThread, because a Toast cannot be shown from this thread.
                var localSimCardInfo = ZdyUtil.getInstance().initLocalSimCardInfo()
                if (localSimCardInfo.isEmpty()) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(context, "组群失败:未检测到有手机卡", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The client is only built when at least one local SIM is found. The port text
                    // has to parse as an Int, or toInt throws on this thread.
                    SocketClient(ip, port.toInt())
                    requireActivity().runOnUiThread {
                        Toast.makeText(MainActivity.mainContext, "组群成功", Toast.LENGTH_SHORT).show()
                    }
                }

            }
            // The socket work is done off the main thread so that closing and connecting do not
            // block the UI.
            SocketConnectThread.start()

        } else {
            LogUtils.d(TAG, "$requestCode==$resultCode")
        }

    }

    /**
     * The map is shared by every instance. It lists the two report modes, codes 0 and 1, in the
     * order the bottom sheet shows them.
     */
    companion object
    {

        //预判结果提醒方式
        val checkCallTipTypeMap: Map<Int, String> = mutableMapOf(
            0 to "所有拨打都提醒",
            1 to "仅提醒异常号码"
        )

    }

    /**
     * Uppercased once when the fragment is built. openSystemVoiceSetting and initSim compare this
     * value against uppercase brand names. The default key "" in simTypeMap, declared below,
     * stands for all SIMs.
     */
    val brand = Build.BRAND.toUpperCase()
    val machineType = Build.MODEL

    //可选的上传 SIM 卡范围
    var simTypeMap: MutableMap<String, String> =
        mutableMapOf(
            "" to "所有SIM卡(双卡)"
        )

    //多卡轮拨模式
    var simCallTypeMap: MutableMap<String, String> =
        mutableMapOf(
            "1" to "多卡轮拨(作为主控机建群)",
            "2" to "扫码入临时群(作为被控机入群)"
        )


    /**
     * 系统录音设置
     */
    fun openSystemVoiceSetting() {
        // Each listed brand opens a specific system settings component by package and class name.
        // Only the first matching branch runs.
        try {
            // equals compares case-sensitively, which works because brand is already uppercase.
            if (brand.equals("XIAOMI")) {
                val intent = Intent()
                intent.setClassName("com.android.phone", "com.android.phone.settings.CallRecordSetting")
                startActivity(intent)
            } else if (brand.equals("HONOR") || brand.equals("HUAWEI")) {
                val intent = Intent()
                intent.setClassName("com.android.phone", "com.android.phone.MSimCallFeaturesSetting")
                startActivity(intent)
            } else if (brand.equals("VIVO")) {
                val intent = Intent()
                intent.setClassName("com.android.incallui", "com.android.incallui.record.CallRecordSetting")
                startActivity(intent)
            } else if (brand.equals("OPPO")) {
                val intent = Intent()
                intent.setClassName(
                    "com.android.phone",
                    "com.android.phone.oppo.settings.audiorecord.OppoAudioRecordSettingActivity"
                )
                startActivity(intent)
            } else if (brand.equals("360")) {
                val intent = Intent()
                intent.setClassName("com.android.phone", "com.yulong.settings.CallSettingsExt")
                startActivity(intent)
            } else if (brand.equals("MEIZU")) {
                val intent = Intent()
                intent.setClassName("com.meizu.callsetting", "com.meizu.callsetting.MzCallFeaturesSetting")
                startActivity(intent)
            } else if (brand.equals("ZTE")) {
                val intent = Intent()
                intent.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity")
                startActivity(intent)
            } else {
                // Brands with no branch of their own get the generic call-button screen and a "not
                // supported yet" toast.
                startActivity(Intent(Intent.ACTION_CALL_BUTTON))
                context?.let { showToast(it, "暂时未支持") }
            }
        } catch (e: Exception) {
            // A thrown exception ends up here, for example when the named component does not exist
            // on the device. The user gets a toast, and the code falls back to the call-button
            // screen.
            Toast.makeText(context, "暂时未支持", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            // This fallback is outside the try, so if it also fails, the exception goes up to the
            // click handler in initSoundRecord, which logs it.
            startActivity(Intent(Intent.ACTION_CALL_BUTTON))
        }
    }


}
