/*
 * Shows the clues (task details) of one task. The server sends them page by page, they are stored
 * in the local greenDAO database, and the list is read back from that store. requestForList
 * fetches pages of myRows rows. On page 0 it wipes the task's local rows. When a page comes back
 * short, or the request fails, it calls reFreshInit, which rewrites the summary tip and reloads
 * dataList from the local database using the chosen status filter. The top-bar filter dialog and
 * pull-to-refresh also go through reFreshInit. The call and ignore actions on a row first update
 * that row's local status, then refresh. dataModel must be set before the view is created, or no
 * server fetch happens.
 */
package com.zy.callrecord.fragment.task

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.call.RecordDetailFragment
import com.zy.callrecord.greenDao.ZdyDao
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.model.vo.TaskDetailVo
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.getPageList
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import kotlinx.android.synthetic.main.fragment_task_detaillist.*
import java.util.Date

class TaskDetailListFragment : BaseBackFragment() {

    val TAG = "TaskDetailListFragment"
    /**
     * Backing list shared by reference with mAdapter; refreshes clear and refill it in place, so
     * the adapter sees new rows once notified.
     */
    val dataList: MutableList<TaskDetailVo> by lazy { mutableListOf<TaskDetailVo>() }
    private lateinit var mAdapter: BaseQuickAdapter<TaskDetailVo, BaseViewHolder>
    /**
     * page and rows bound the local database query; with rows at 1000, a result of fewer rows
     * marks the list as having nothing more to load.
     */
    private var page = 0
    private var rows = 1000
    /**
     * myPage and myRows drive server paging: a reply of exactly myRows rows fetches the next page,
     * so 450 rows arrive as pages 0, 1 and 2 holding 200, 200 and 50.
     */
    var myPage = 0
    var myRows = 200
    /**
     * Status passed to the local query; null, paired with the default checked index 3, is what the
     * last dialog entry sets.
     */
    var jqStatusTypeValue: String? = null

    /**
     * Task whose clues are shown; its onLineId, startTime and detailSumNum feed the queries and
     * the summary tip.
     */
    var dataModel: TaskDB? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task_detaillist, container, false)
    }


    //列表查询状态
    var jqCheckedIndex = 3
    /**
     * Dialog labels; their order must match statusValues in the top-bar handler, since the picked
     * index is used in both arrays.
     */
    val jqStatusItems = arrayOf("未完成", "已完成", "忽略", "全部")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("线索详情").textSize = 20F
        view.findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
        view.findViewById<QMUITopBarLayout>(R.id.top_bar)
                .addRightImageButton(R.mipmap.icon_topbar_overflow, 0).setOnClickListener { _ ->
                    var statusValues = arrayOf("NORMAL", "FINISHED", "IGNORE", null)
                    QMUIDialog.CheckableDialogBuilder(activity)
                            .setCheckedIndex(jqCheckedIndex)
                            .addItems(jqStatusItems) { dialog, which ->
                                jqCheckedIndex = which
                                // The index maps straight into statusValues, so picking index 1
                                // sets FINISHED and index 3 sets null.
                                jqStatusTypeValue = statusValues[which]
                                dialog.dismiss()
                                // Changing the filter only rereads the local database; no server
                                // request is made.
                                reFreshInit()
                            }
                            .create().show()
                }

        //获取最新数据
        view.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout).setOnRefreshListener {
            // Pull-to-refresh also rereads only the local store, not the server.
            reFreshInit()
        }

        // The adapter must exist before requestForList, whose replies end in requestDBForList
        // calling mAdapter.notifyDataSetChanged.
        viewListInit()
        requestForList()
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onResume() {
        super.onResume()

    }

    private fun viewListInit() {

        mAdapter = object : BaseQuickAdapter<TaskDetailVo, BaseViewHolder>(R.layout.fragment_task_detail_item_list, dataList) {

            override fun convert(helper: BaseViewHolder?, item: TaskDetailVo?) {

                // Each holder is marked not recyclable, so rows are never rebound from recycled
                // views.
                helper?.setIsRecyclable(false)
                LogUtils.d(TAG, "viewListInit item ${Gson().toJson(item)}");
                // A blank or missing name shows a fixed placeholder label instead.
                val name = if (item?.name.isNullOrBlank()) "陌生人" else item?.name
                var dateStr = ""
                // If createTime fails to parse, the date column stays empty rather than failing
                // the whole row.
                try {
                    val mDateTime = DateStringUtils.stringCoverToDate(item?.createTime)
                    dateStr = DateStringUtils.dateTimeCoverToString(DateStringUtils.MOTH_TO_MINUTES_FORMAT, mDateTime)
                } catch (e: Exception) {

                }

                val status = item?.status
                // Any status other than FINISHED or IGNORE, including NORMAL or null, gets the
                // third icon.
                val statusIcon = when (status) {
                    "FINISHED" -> R.drawable.icon_call_outpick
                    "IGNORE" -> R.drawable.icon_ignore_off
                    else        ->  R.drawable.icon_call_outunpick
                }


                // Registering the three child views routes their taps to the
                // setOnItemChildClickListener handler below.
                helper?.setText(R.id.tv_name, name)
                        ?.setText(R.id.tv_phone, item?.phone)
                        ?.setText(R.id.tv_date, dateStr)
                        ?.setImageResource(R.id.iv_type, statusIcon)
                        ?.addOnClickListener(R.id.ll_call_root_record_left)
                        ?.addOnClickListener(R.id.image_item_1)
                        ?.addOnClickListener(R.id.image_item_2)
            }
        }

        mAdapter.setOnItemChildClickListener { adapter, view, i ->
            val item = dataList[i]
            when (view.id) {
                R.id.ll_call_root_record_left -> {
                    // Opens the record detail for the row's phone and name, pushed through the
                    // activity's first fragment, which must be a MainFragment.
                    var fragment = RecordDetailFragment()
                    val customer = CustomerM()
                    customer.phone = item.phone
                    customer.name = item.name
                    fragment.customerM = customer
                    (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(fragment)
                }
                R.id.image_item_1 -> {
                    // In the callback toCall runs, the row's local record, loaded by its local id,
                    // is marked FINISHED and the list rereads; the server is not told here.
                    CallPhoneUtils().toCall(context, item.phone) {

                        //拨号完成后
                        val load = App.mDaoSession.taskDetailDBDao.load(item.id)
                        load.status = "FINISHED"
                        App.mDaoSession.taskDetailDBDao.update(load)

                        reFreshInit()
                    }
                }
                R.id.image_item_2 -> {

                    QMUIDialog.MessageDialogBuilder(context)
                            .setTitle("操作提醒")
                            .setMessage("确认忽略该线索" + (item?.phone) + "？")
                            .addAction("取消", { dialog, index ->
                                dialog.dismiss()
                            })
                            .addAction("确定", { dialog, index ->

                                val load = App.mDaoSession.taskDetailDBDao.load(item.id)
                                // A row already stored as IGNORE only shows a notice and sends no
                                // request.
                                if (load.status.equals("IGNORE")) {
                                    dialog.dismiss()
                                    Toast.makeText(context, "该线索已忽略过了", Toast.LENGTH_SHORT).show()
                                } else {
                                    // The server is told first, by onLineId; only its callback
                                    // marks the local row IGNORE and refreshes, while the dialog
                                    // closes at once without waiting.
                                    RequestApiManager.shared.ignoreTaskDetail(context!!, item.onLineId, {
                                        val load = App.mDaoSession.taskDetailDBDao.load(item.id)
                                        load.status = "IGNORE"
                                        App.mDaoSession.taskDetailDBDao.update(load)

                                        reFreshInit()
                                    })
                                    dialog.dismiss()
                                }
                            }).show()
                }
            }
        }


        list_rcv_contacts.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        list_rcv_contacts.adapter = mAdapter

    }

    /**
     * Rebuilds dataList from the local store with clues created between dataModel.startTime and
     * now, filtered by jqStatusTypeValue, taking the first page of up to rows entries.
     */
    private fun requestDBForList() {

        // Both time bounds are passed as epoch milliseconds in string form.
        val dateToEnd = Date().time.toString()//endDateTimeString
        val dateToStart = DateStringUtils.stringCoverToDate(this.dataModel?.startTime).time.toString()

        val list = ZdyDao.queryTaskDetailListFromNativedDB(UserManager.userId, this.dataModel?.onLineId, dateToStart, dateToEnd, jqStatusTypeValue, page, rows)

        // Fewer results than rows means the whole set fit, so load-more is switched off; for
        // example, 300 results under a limit of 1000.
        if (list.size < rows) {
            val layout = view?.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout)
            layout?.finishLoadMoreWithNoMoreData()
        }
        LogUtils.d(TAG, "requestDBForList ${Gson().toJson(list)}");
        dataList.clear()
        dataList.addAll(list)

        mAdapter.notifyDataSetChanged()
        // Ends both the refresh and the load-more indicators, whichever one started this load.
        view!!.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout).finishRefresh()
        view!!.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout).finishLoadMore()
    }

    /**
     * Downloads one server page of the task's clues into the local store, then either requests the
     * next page or refreshes the list.
     */
    internal fun requestForList() {

        val model = this.dataModel

        // Once the screen has closed, a late page's reply asks for no more.
        if (model == null || view == null) return
        val dialogLoads = showLoading(this)

        KYNetwork
                .getPageList(KYApi.getTaskDetailList, mapOf("taskId" to model?.onLineId, "page" to myPage, "rows" to myRows), HashMap::class.java) {

                    onAfter {

                    }

                    onSuccess { list, msg, code ->

                        if (list != null) {
                            if (myPage == 0) {
                                // The first page replaces every stored clue of this user and task;
                                // clearing the session first drops cached entities, so later loads
                                // read the new rows.
                                App.mDaoSession.clear()
                                ZdyDao.deleteTaskDetailFromNativedDB(UserManager.userId, model?.onLineId)
                            }
                            for (row in list) {
                                // Rows arrive as maps because the page type is HashMap; a row that
                                // fails conversion or insert is skipped, and the rest are still
                                // stored.
                                val fields = row as Map<String, Object>
                                try {
                                    var detail = TaskDetailDB()

                                    detail?.phone = fields["phone"]?.toString()
                                    // A missing name or status is stored as an empty string, so
                                    // such a row counts as neither FINISHED nor IGNORE.
                                    detail?.name = fields["name"]?.toString() ?: ""
                                    detail?.onLineId = fields["id"]?.toString()
                                    detail?.userId = UserManager.userId
                                    detail?.taskId = fields["taskId"]?.toString()
                                    detail?.status = fields["status"]?.toString() ?: ""
                                    detail?.createTime = try {
                                        fields["createTime"].toString()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        ""
                                    }

                                    LogUtils.d(TAG, "requestForList data ${Gson().toJson(detail)}")
                                    App.mDaoSession.taskDetailDBDao.insert(detail)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Each page's loading dialog is dismissed here, before the next page, or
                        // in onFail. A null list counts as zero rows, so it also ends paging.
                        dialogLoads.dismiss()
                        // With myRows at 200, a reply of 200 rows recursively fetches page
                        // myPage+1 with a new loading dialog, while 199 or fewer ends the run.
                        if ((list?.size ?: 0) < myRows) {
                            reFreshInit()
                        } else {
                            myPage++
                            requestForList()
                        }

                    }

                    // A failed page keeps whatever earlier pages stored, and the list is still
                    // shown from the local database.
                    onFail { error, code ->
                        dialogLoads.dismiss()
                        showToast(this@TaskDetailListFragment, ("获取任务详情列表失败 " + error))
                        reFreshInit()
                    }
                }
    }

    internal fun reFreshInit() {
        // A reply or call that ends after the screen has closed has no list to refresh.
        view ?: return

        // Re-enables load-more, which requestDBForList may switch off again when its result is
        // short.
        this.view!!.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout).setNoMoreData(false)

        tipsShow()
        //查询本地下数据显示
        requestDBForList()
    }

    /**
     * Writes the summary tip by comparing the task's total with the count of NORMAL clues stored
     * locally.
     */
    @SuppressLint("SetTextI18n")
    private fun tipsShow() {

        //查询信息
        App.mDaoSession.clear()
        val mDateStart = DateStringUtils.stringCoverToDate(this.dataModel?.startTime)
        val dateToStart = mDateStart.time.toString()

        //查询本地按照这几个条件查询
        var newQueryStatus = "NORMAL" //未完成
        // Counts only NORMAL rows, whatever status filter the list is using.
        val listNum = ZdyDao.queryTaskDetailNumFromNativedDB(UserManager.userId, this.dataModel?.onLineId, newQueryStatus)

        val taskSumNum = this.dataModel?.detailSumNum ?: 0

        LogUtils.d(TAG, "tipsShow  " + taskSumNum + " " + listNum);

        var resultSumNum = "线索总共 ${taskSumNum} 条，"
        // Equality is checked first. With a total of 10, 10 pending gives the not-started text, 0
        // gives the all-done text, and 4 reports 4 unfinished. A total of 0 with 0 pending takes
        // the first branch.
        if (listNum == taskSumNum) {
            (this.view?.findViewById(R.id.tv_info_tips) as TextView)?.text = "${resultSumNum} 还没开始处理呢~"
        } else if (listNum == 0) {
            (this.view?.findViewById(R.id.tv_info_tips) as TextView)?.text = "${resultSumNum} 已全部完成啦~"
        } else {
            (this.view?.findViewById(R.id.tv_info_tips) as TextView)?.text = "${resultSumNum} 未完成 ${listNum} 条"
        }

    }

}
