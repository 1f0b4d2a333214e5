/*
 * Shows the signed-in user's clue records that have not been called yet and dials them one by one.
 * updateTabNum reloads dataList from the local database, switches between the list and an
 * empty-state panel of import shortcuts, and reports the count to the parent tab. The adapter
 * built in onViewCreated renders each CluesCallM from that same list. toTryCall takes the head of
 * needCallDataList and checks, in order: both activity flags, whether the app is alive, the daily
 * call limits and, when switched on, a number status check. It then dials on a new thread and
 * removes the entry. The companion flags are shared by every instance and also read by the
 * call-limit check.
 */
package com.zy.callrecord.fragment.task

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.provider.CallLog
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import anet.channel.util.StringUtils

import com.alibaba.sdk.android.ams.common.util.StringUtil
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.dialog.CallNumWarningForbidDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.mine.CallNumTipsSettingFragment
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.greenDao.ZdyCluesDao
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.base.ServiceException
import com.zy.callrecord.model.base.ServiceResult
import com.zy.callrecord.model.clues.CluesCallM
import com.zy.callrecord.socket.SocketServer
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.date.DateUtils
import com.zy.callrecord.utils.helper.ServiceHelper

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_clues_empty_tips.*
import kotlinx.android.synthetic.main.fragment_cules_call_common_layout.*

import me.yokeyword.fragmentation.SupportFragment

class CluesNotCalledFragment : SupportFragment(), NeedRefreshCallback,
    CluesBaseFragmentMethod {
    companion object {
        /**
         * Shared across instances and set to !hidden in onHiddenChanged. toTryCall only proceeds
         * when both this flag and CluesRootFragment.isActivited are true.
         */
        var isActivited: Boolean = true
        /**
         * Chooses how today's outgoing count is found in checkCallNumWarningOrForbidTipsShow: 0
         * counts local call records, 1 asks SocketServer, and any other value uses 10000.
         */
        var autoCallType: Int = -1
    }

    private var rootView: View? = null
    private var thread: Thread? = null
    val TAG = this::class.java.name

    /**
     * The adapter is built over this exact list instance, so it is always cleared and refilled in
     * place rather than reassigned.
     */
    var dataList: MutableList<CluesCallM> = ArrayList()


    internal var myAdapter: BaseItemDraggableAdapter<CluesCallM, BaseViewHolder>? = null

    /**
     * Dial queue consumed from its head by toTryCall. A pass removes the head when it dials, skips
     * or hands off the entry, and leaves it in place when it stops early or an exception ends it.
     */
    val needCallDataList= arrayListOf<CluesCallM>()

    /**
     * Single worker thread; when a number is skipped, the next toTryCall pass is queued here
     * instead of being called recursively on the current stack.
     */
    var tryCallThread: ExecutorService =
        Executors.newSingleThreadExecutor()

    /**
     * Held weakly; if the parent is gone or never set, updateTabNum simply leaves the tab text
     * unchanged.
     */
    var parentFragment: WeakReference<CluesRootFragment>? = null

    /**需要刷新时重新查询数据并刷新列表*/
    override fun onNeedRefresh() {
        // myAdapter is null until onViewCreated, so refresh requests arriving before the view
        // exists are ignored.
        if (myAdapter != null) {
            updateTabNum()
            myAdapter?.notifyDataSetChanged()
        }
    }

    override fun updateTabNum() {
        // Reloads dataList first, so the size read next reflects the current database contents.
        toQueryFromNavitedDB()
        val size = dataList.size
        if (size == 0) {
            rv_content.visibility = View.GONE
            // The empty-state panel is inflated and wired only on the first empty result; later
            // empty results find a child present and just show it again.
            if (0 == empty_tips_view.childCount) {
                empty_tips_view.addView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.fragment_clues_empty_tips, null) as ConstraintLayout
                )
                // Each pair of views opens the same page: 1 and 2 open the Excel import page with
                // that index, 3 opens NumberMagicFragment, and 4 opens the import history (see
                // startExportFragment).
                ll_part11?.setOnClickListener { startExportFragment(1) }
                ll_part12?.setOnClickListener { startExportFragment(1) }

                ll_part21?.setOnClickListener { startExportFragment(2) }
                ll_part22?.setOnClickListener { startExportFragment(2) }

                ll_part31?.setOnClickListener { startExportFragment(3) }
                ll_part32?.setOnClickListener { startExportFragment(3) }
                // The part-4 views show this fixed dialog instead of opening a page. Since cancel
                // and outside touch are disabled, only its button closes it.
                val export = View.OnClickListener {
                    QMUIDialog.MessageDialogBuilder(context)
                        .setTitle("开通提醒")
                        .setMessage("Vip专属功能，请先开通企业版")
                        .setCanceledOnTouchOutside(false)
                        .setCancelable(false)
                        .addAction("确定",
                            QMUIDialogAction.ActionListener { dialog, _ -> dialog.dismiss() }
                        )
                        .create().show()
                }
                ll_part41.setOnClickListener(export)
                ll_part42.setOnClickListener(export)

                ll_part51?.setOnClickListener { startExportFragment(4) }
                ll_part52?.setOnClickListener { startExportFragment(4) }
            }
            empty_tips_view.visibility = View.VISIBLE
        } else {
            rv_content.visibility = View.VISIBLE
            empty_tips_view.visibility = View.GONE
        }
        // Tab 0 receives the row count as text, including "0" when the list is empty.
        parentFragment?.get()?.updateTab(0, size.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_cules_call_common_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before myAdapter exists, so its notify does nothing; the adapter created below
        // binds the list that this call has already filled.
        updateTabNum()//初始化时刷新一次
        myAdapter = object :
            BaseItemDraggableAdapter<CluesCallM, BaseViewHolder>(R.layout.item_cules_notcalled
                , dataList) {
            override fun convert(helper: BaseViewHolder?, item: CluesCallM?) {
                // Holders are not reused, so the primary color set for one item never carries over
                // to another item's row.
                helper?.setIsRecyclable(false)
                LogUtils.d(
                    this@CluesNotCalledFragment.TAG,
                    "onViewCreated myAdapter convert${Gson().toJson(item)}"
                )
                helper?.run {
                    // The display name falls back from cusomerName to name when the former is null
                    // or blank.
                    var user_name = item?.cusomerName
                    if (user_name.isNullOrBlank()) {
                        user_name = item?.name
                    }
                    var user_phone = item?.phone

                    // The first character acts as an avatar, e.g. "张三" gives "张"; with no usable
                    // name the fixed character "陌" is shown.
                    val first_name =
                        if (user_name.isNullOrBlank()) {
                            "陌"
                        } else user_name.substring(0, 1)

                    val call_state_tips = item?.checkTip
                    var tag = item?.tagName

                    var address = item?.area ?: "未知区域"

                    val dateString =
                        DateStringUtils.dateTimeCoverToString(
                            DateStringUtils.MOTH_TO_MINUTES_FORMAT,
                            DateStringUtils
                                .stringCovertToDateTime(item?.createTime)
                        )
                    setText(R.id.tv_firstName, first_name)

                    // The initial is colored primary when checkTime is set, or when checkTime is
                    // blank but checkTip has text; otherwise it keeps the layout's color.
                    if (item?.checkTime.isNullOrBlank()) {
                        if (!call_state_tips.isNullOrBlank()) {
                            setTextColor(
                                R.id.tv_firstName,
                                resources.getColor(R.color.colorPrimary)
                            )
                        }
                    } else {
                        setTextColor(
                            R.id.tv_firstName,
                            resources.getColor(R.color.colorPrimary)
                        )
                    }

                    // Without a real name (blank or "陌生人"), every field moves up one slot: the
                    // phone goes in the name slot, the area in the phone slot, the tag in the
                    // address slot, and the tag slot is cleared.
                    if (user_name.isNullOrBlank() || user_name == "陌生人") {
                        setText(com.zy.callrecord_release.R.id.tv_name, user_phone)
                        setText(R.id.tv_phone_state, call_state_tips)
                        setText(com.zy.callrecord_release.R.id.tv_phone, address)
                        setText(R.id.tv_address, tag)
                        setText(R.id.tv_tag, "")
                    } else {
                        setText(com.zy.callrecord_release.R.id.tv_name, user_name)
                        setText(R.id.tv_phone_state, call_state_tips)
                        setText(com.zy.callrecord_release.R.id.tv_phone, user_phone)
                        setText(R.id.tv_address, address)
                        setText(R.id.tv_tag, tag)
                    }
                    // Registers ll_list as a child click target, which is delivered to the
                    // ItemChildClickListener set below.
                    setText(R.id.tv_call_root_reocrd_date, dateString)
                        .addOnClickListener(R.id.ll_list)
                }
            }
        }
        // 拖动
        val callback = ItemDragAndSwipeCallback(myAdapter)
        // The callback wraps the adapter; attaching the helper to rv_content routes that list's
        // touch gestures to it.
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rv_content)

        myAdapter?.setOnItemChildClickListener(ItemChildClickListener(this@CluesNotCalledFragment))
        rv_content.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv_content.adapter = myAdapter
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.d(TAG, "onHiddenChanged…………$hidden")
        isActivited = !hidden
    }

    private fun toQueryFromNavitedDB() {
        // The query result replaces dataList's contents in place. The notify goes through
        // runOnUiThread, which runs at once on the UI thread and posts otherwise.
        val mutableList =
            ZdyCluesDao.getInstance().queryCluesCallFromNavtedDB(
                UserManager.userId,
                0
            )
        dataList.clear()
        dataList.addAll(mutableList)
        requireActivity().runOnUiThread {
            myAdapter?.notifyDataSetChanged()
        }
    }

    internal fun autoCalling(needCallData: CluesCallM?) {
        if (needCallData == null) {
            return
        }

       // Each call starts a new thread running AutoCallingRunnable with the clue's id and phone;
       // thread keeps only the most recent one.
       thread = Thread(
            AutoCallingRunnable(
                this@CluesNotCalledFragment,
                needCallData.id,
                needCallData.phone,
            )
        )
        thread?.start()
    }

    /**立即外呼当前的号码*/
    internal fun callNow(context: Context, phoneNumber: String) {
        LogUtils.d(TAG, "开始打电话")
        // Requests the CALL_PHONE runtime permission: on denial CallDeniedAction runs, and on
        // grant CallGrantedAction dials phoneNumber.
        AndPermission
            .with(context)
            .runtime()
            .permission(Manifest.permission.CALL_PHONE)
            //没有权限时
            .onDenied(CallDeniedAction(context))
            //获得到权限时
            .onGranted(CallGrantedAction(phoneNumber, context))
            .start()
    }

    private fun asyncCheckGetTips(phoneNumber: String): ServiceResult<Any?> {
        // Holding TipsCheckLock means only one status check waits on its latch at a time among
        // callers that share this lock.
        synchronized(TipsCheckLock) {
            val isok = CountDownLatch(1)
            var callResultService = ServiceResult<Any?>(0, "", "")
            // The callback only releases isok; the wait below ends when it fires or after five
            // seconds. On timeout the preset result is returned unchanged.
            RequestApiManager.shared
                .checkNumberStatus(
                    context,
                    phoneNumber
                ) { code, message, data ->
                    callResultService = ServiceResult(code, message, data)
                    isok.countDown()
                }
            // Blocks the calling thread for up to five seconds, so this runs on toTryCall's worker
            // thread and not on the UI thread.
            isok.await(5, TimeUnit.SECONDS)//最大超时五秒
            //同步检查更新界面
            if (callResultService.code == 44000) {
                // For codes 44000 and 44001, a tips runnable is posted to the UI thread and then
                // ServiceException is thrown. toTryCall's catch ends that pass without dialing and
                // without removing the entry from the queue.
                requireActivity().runOnUiThread(TipsRunnable44000(callResultService, this, phoneNumber))
                throw ServiceException(callResultService.code, callResultService.message)
            } else if (callResultService.code == 44001) {
                requireActivity().runOnUiThread(TipsRunnable44001(callResultService, this, phoneNumber))
                throw ServiceException(callResultService.code, callResultService.message)
            }
            // Every other code is returned; toTryCall then dials only if the message is blank.
            return callResultService
        }
    }

    internal fun toTryCall() {
        // Continues only when both fragments are active and isAppAlive reports 1; otherwise it
        // shows an interruption toast and stops.
        if (isActivited && CluesRootFragment.isActivited) {
            if (1 != ServiceHelper.isAppAlive(context, context?.packageName)) {
                requireActivity().runOnUiThread {
                    Toast.makeText(context, "已中断连拨操作", Toast.LENGTH_SHORT).show()
                }
                return
            }
        } else {
            requireActivity().runOnUiThread {
                Toast.makeText(context, "已中断连拨操作", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // A true result means a limit dialog or toast was shown, so the pass ends with the head
        // still queued.
        if (checkCallNumWarningOrForbidTipsShow()) return
        // An empty queue ends the dialing run.
        val needCallData = needCallDataList.firstOrNull() ?: return

        //检测开关关闭时直接拨打
        val isOpenCheckSwitch =
            (SPTool.get(
                "call_check_call_number_status_self",
                1
            ) as Int) == 1

        // The element was taken with firstOrNull, so this finds it at index 0;
        // needCallDataList[needCallIndex] below is that same head.
        val needCallIndex = needCallDataList.indexOf(needCallData)

        // The self-check switch defaults to 1. When it is off, the number is dialed at once and
        // removed from the queue, and from dataList on the UI thread because the adapter reads
        // that list.
        if (!isOpenCheckSwitch) {
            autoCalling(needCallDataList[needCallIndex])
            needCallDataList.remove(needCallData)
            requireActivity().runOnUiThread {
                dataList.remove(needCallData)
                myAdapter?.notifyDataSetChanged()
            }
            return
        }

        //三个月内已检测过的号码跳过
        if (isOpenCheckSwitch && !(StringUtil.isBlank(needCallData.checkTip) || StringUtil.isBlank(needCallData.checkTime))) {
            val currentThreeMonth = DateUtils.getDateAddMonths(
                Date(),
                -3
            )
            val currentTipDate = DateStringUtils.stringCoverToDate(needCallData.checkTime)
            if (currentTipDate.after(currentThreeMonth)) {
                needCallDataList.remove(needCallData)
                tryCallThread.execute { toTryCall() }
                return
            }
        }
        // The system switch defaults to 0, so by default the status check is skipped.
        val isOpenCheckSystemSwitch = 1 == (SPTool.get(
            "call_check_call_number_status",
            0
        ) as Int)
        val isOpenCheckSelfSwitch = 1 == (SPTool.get(
            "call_check_call_number_status_self",
            1
        ) as Int)

        // The status check runs only when the system switch (default 0) and the self switch
        // (default 1) are both 1. Otherwise callResultService stays default-constructed, and
        // dialing depends on that result's message being blank.
        val isOpenCheckSwitchBoth = isOpenCheckSystemSwitch && isOpenCheckSelfSwitch
        try {
            var callResultService: ServiceResult<Any?> = ServiceResult()
            if (isOpenCheckSwitch && isOpenCheckSwitchBoth) {
                callResultService = asyncCheckGetTips(needCallData.phone)
            }
            //返回的结果为空 直接外呼
            if (StringUtils.isBlank(callResultService.message)) {
                // A blank message means there is nothing to show: dial, drop from the queue, and
                // remove the row on the UI thread.
                autoCalling(needCallDataList[needCallIndex])
                needCallDataList.remove(needCallData)
                requireActivity().runOnUiThread {
                    dataList.remove(needCallData)
                    myAdapter?.notifyDataSetChanged()
                }
            } else {
                // A non-blank message is handed, with the clue and the result, to TryCallRunnable
                // on the UI thread; only the queue entry is removed, and the row stays in
                // dataList.
                requireActivity().runOnUiThread(
                    TryCallRunnable(
                        this@CluesNotCalledFragment,
                        needCallData,
                        callResultService,
                        needCallDataList[needCallIndex]
                    )
                )

                needCallDataList.remove(needCallData)
            }
        } catch (e: Exception) {
            // Any exception, including the ServiceException from the status check, just ends this
            // pass; no next pass is queued from here.
            LogUtils.d(TAG, "终止")
            e.printStackTrace()
        }
    }

    /**
     * Returns true to block dialing. Both limits come from SPTool, with defaults from
     * CallNumTipsSettingFragment.
     */
    private fun checkCallNumWarningOrForbidTipsShow(): Boolean {
        /**今日呼出量警告线*/
        val callNumWarning = SPTool.get(
            "call_call_num_warning_tips",
            CallNumTipsSettingFragment.defaultCallNumWarning
        ) as Int
        /**今日呼出量极限线*/
        val callNumForbid = SPTool.get(
            "call_call_num_forbid_tips",
            CallNumTipsSettingFragment.defaultCallNumForbid
        ) as Int
        /**今日呼出量*/
        val todayCallNum = if (autoCallType == 0) {//本地
            //查询今日凌晨以来的呼出记录数
            val queryTime = DateUtils.getDateWithOutTime(Date())
            // Counts outgoing call records whose date is after midnight today.
            val timeInMillis = queryTime.timeInMillis
            App.mDaoSession.callRecordDBDao.queryBuilder()
                .where(CallRecordDBDao.Properties.Date.gt(timeInMillis))
                .where(CallRecordDBDao.Properties.Type.eq(CallLog.Calls.OUTGOING_TYPE))
                .count()
        } else if (autoCallType == 1) {//组群
            // Group mode needs a SocketServer instance with at least one client; otherwise it
            // shows a toast and blocks. With clients present it uses apiGetMinCallNum, or 10000 if
            // that yields null.
            if (SocketServer.getInstance() == null) {
                requireActivity().runOnUiThread {
                    Toast.makeText(context, "请通过主控机组群进行外呼", Toast.LENGTH_SHORT).show()
                }
                return true
            } else if (SocketServer.getInstance().clientSocketList.isEmpty()) {
                requireActivity().runOnUiThread {
                    Toast.makeText(context, "未检测到有组群成员", Toast.LENGTH_SHORT).show()
                }
                return true
            } else SocketServer.getInstance()?.apiGetMinCallNum()?.toLong() ?: 10000L
        } else {
            10000L
        }
        // The warning only fires while hasWarningTipsed is false. For example, with a limit of 300
        // and 300 calls today, it shows and blocks this pass; once that flag is set, checking
        // moves on to the forbid limit.
        if (!CallNumWarningForbidDialog.hasWarningTipsed && callNumWarning <= todayCallNum) {
            requireActivity().runOnUiThread(WarningTipsRunnable(this@CluesNotCalledFragment, callNumWarning))
            return true
        }
        // Unlike the warning, the forbid limit blocks every pass while today's count is at or
        // above it.
        if (callNumForbid <= todayCallNum) {
            requireActivity().runOnUiThread {
                val message = "今日呼出量已超$callNumForbid" + "个达到禁止线,为避免封号,已禁止继续拨打"
                val dialog = CallNumWarningForbidDialog(context, 1)
                    .setContent(message)
                // The event runnable receives the dialog it belongs to.
                dialog.addEvent(null, ForbidDialogEventRunnable(dialog))

                dialog.show()
            }
            return true
        }
        return false
    }

    /** 打开导入页面 */
    @Suppress("SameParameterValue")
    private fun startExportFragment(filePathIndex: Int) {
        // Indexes 0 to 2 open the Excel import page with the index set before it starts; callers
        // in this class pass 1 or 2 here. Every page is started through the activity's first
        // fragment, cast to MainFragment.
        if (filePathIndex in 0..2) {
            EnalyseExcelFileFragment().apply {
                this@apply.filePathIndex = filePathIndex
            }.run {
                (this@CluesNotCalledFragment.activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(this)
            }
        } else if (filePathIndex == 3) {
            NumberMagicFragment().run {
                (this@CluesNotCalledFragment.activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(this)
            }
        } else if (filePathIndex == 4) {
            CluesImportHistoryFragment().run {
                (this@CluesNotCalledFragment.activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(this)
            }
        }
    }
}
