/*
 * Shows the signed-in user's tasks in a pull-to-refresh list, syncing them from a paged server
 * endpoint into the local greenDAO table and then reading them back from there. Lazy init sets up
 * the top bar, refresh listener and adapter, then starts a sync; both refresh paths first reset
 * the page to 0 and take a new sync stamp. getWorkTaskList fetches pages of myRows rows, upserts
 * each one keyed by online id and user id, and calls itself until a short page arrives. It then
 * hands the sync stamp to ZdyDao for deletion and calls getListFromDB to fill the shared dataList.
 * A failed request falls back to whatever the database already holds.
 */
package com.zy.callrecord.fragment.task

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseMainFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.greenDao.TaskDBDao
import com.zy.callrecord.greenDao.ZdyDao
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.getPageList
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast

import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.HashMap

import kotlin.math.roundToInt

class TaskRootFragment : BaseMainFragment(), NeedRefreshCallback {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_task_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Stays null until viewListInit runs, which is how onNeedRefresh tells whether lazy init has
     * happened yet.
     */
    private var mAdapter: BaseQuickAdapter<TaskDB, BaseViewHolder>? = null

    /**
     * Before lazy init the sync is skipped, because onLazyInitView will start one itself once the
     * adapter exists.
     */
    override fun onNeedRefresh() {
        mySyncTime = Date().time
        myPage = 0
        if (mAdapter != null) {
            getWorkTaskList()
        }
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        LogUtils.i(TAG, "我被懒加载了")
        view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).run {
            setTitle("线索").setTextSize(20f)
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).run {
            // A pull-to-refresh resets the page and stamp the same way onNeedRefresh does, so each
            // sync round starts again from page 0.
            setOnRefreshListener { refreshLayout ->
                mySyncTime = Date().time
                myPage = 0
                getWorkTaskList()
            }
        }
        // The adapter must exist before the first sync, because getListFromDB notifies it when the
        // data arrives.
        viewListInit()
        getWorkTaskList()
    }

    var myPage = 0
    val TAG = "TaskRootFragment"
    /**
     * Backs the adapter; getListFromDB replaces its contents in place so the adapter keeps the
     * same list reference.
     */
    private val dataList by lazy {
        mutableListOf<TaskDB>()
    }

    private fun viewListInit() {
        mAdapter =
            object : BaseQuickAdapter<TaskDB, BaseViewHolder>(R.layout.fragment_task_item_list,dataList) {


                override fun convert(helper: BaseViewHolder?, item: TaskDB?) {
                    helper?.setText(
                        R.id.tv_name,
                        if ((item?.title.isNullOrBlank())) "" else item?.title
                    )
                    // Takes characters 5 through 9 of each time, so each string needs at least 10
                    // characters; a null time prints as "null".
                    helper?.setText(
                        R.id.tv_date,
                        "${item?.startTime?.substring(5, 10)} 至 ${item?.endTime?.substring(5, 10)}"
                    )


                    // Stays "?%" when the total is null or not positive, or when the math throws;
                    // a null finishedNum becomes BigDecimal("null"), which throws and is caught.
                    var percent = "?%"
                    //进度
                    item?.detailSumNum?.let {
                        // The divide keeps the dividend's scale of 1 before setScale(2). For
                        // example, finished 1 of 3 gives 100.0 / 3.0 = 33.3, shown as "33.30%"; 3
                        // of 8 gives "37.50%".
                        if (it > 0) percent = try {
                            (BigDecimal(
                                "" + item?.finishedNum?.toDouble()
                            ).multiply(
                                BigDecimal(
                                    100
                                )
                            )).divide(BigDecimal("" + it.toDouble()), RoundingMode.HALF_EVEN)
                                .setScale(2, RoundingMode.HALF_EVEN)
                                .toString() + "%"
                        } catch (e: Exception) {
                            LogUtils.e("发生错误" + e.message)
                            "?%"
                        }
                    }
                    helper?.setText(
                        R.id.tv_percent,
                       percent
                    )

                    // Null counts are printed as the text "null".
                    helper?.setText(
                        R.id.tv_done,
                        "共" + (item?.detailSumNum).toString() + "个 已完成" + (item?.finishedNum.toString()) + "个"
                    )

                    // Registers the row content view so the child-click listener below receives
                    // its taps.
                    helper?.addOnClickListener(
                        R.id.ll_layout_content
                    )

                }
            }

        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            LogUtils.d(TAG,"viewListInit mAdapter.setOnItemChildClickListener $position $view.id")
            // The position indexes dataList directly because the adapter was built on that same
            // list.
            val task = dataList.get(position)
            //查看详情
            if (view.id == R.id.ll_layout_content) {
                // The task is handed over as dataModel, and the detail screen is pushed through
                // the parent, which must be a MainFragment.
                val taskDetailListFragment = TaskDetailListFragment()
                taskDetailListFragment.dataModel = task

                (parentFragment as MainFragment).start(
                    taskDetailListFragment
                )
            }

        }
        view!!.findViewById<RecyclerView>(R.id.comon_list_rcv_contacts).run {
            layoutManager = LinearLayoutManager(
                this@TaskRootFragment.context,
                LinearLayoutManager.VERTICAL,
                false
            )
        }
        view!!.findViewById<RecyclerView>(R.id.comon_list_rcv_contacts).run {
            adapter = mAdapter
        }
    }

    /**
     * Page size; a reply with fewer rows than this ends the sync round.
     */
    internal var myRows = 100
    /**
     * Written into each upserted row's lastLocalSyncTime, so rows touched in this round carry this
     * value.
     */
    internal var mySyncTime = Date().time
    internal fun getWorkTaskList() {
        // A page that answers after the screen has closed asks for no more.
        view ?: return
        // Each page request, including recursive ones, shows its own dialog and dismisses it in
        // onAfter.
        val loading = showLoading()
        KYNetwork.getPageList(
            url = KYApi.getTaskList,
            params = mapOf(
                "page" to myPage,
                "rows" to myRows
            ), clazz = HashMap::class.java,
            listener = {
                onAfter {
                    loading.dismiss()
                }
                onSuccess { result, msg, code ->

                    result?.apply {
                        LogUtils.d(TAG,
                            "getWorkTaskList result：$size"
                        )
                        LogUtils.d(
                            TAG,
                            "getWorkTaskList result：${Gson().toJson(this)}"
                        )
                        if (myPage == 0) {
                            // Clears the session's cached entities on the first page, so the
                            // lookups below read the database rather than stale objects.
                            App.mDaoSession.clear()
                        }

                        result.forEach {
                            try {
                                val taskDB = TaskDB().apply {
                                    title = it["title"]?.toString()
                                    // content, id and ruleId use toString without a null check, so
                                    // a missing key is stored as the text "null".
                                    content = it["content"].toString()
                                    onLineId = it["id"].toString()
                                    startTime = it["startTime"]?.toString()
                                    endTime = it["endTime"]?.toString()
                                    ruleId = it["ruleId"].toString()
                                    try {
                                        // Counts go through Float and are then rounded, so a value
                                        // like 12.0 becomes 12; text that is not a number gives
                                        // null.
                                        detailSumNum =
                                            it["detailSumNum"].toString().toFloatOrNull()
                                                ?.roundToInt()
                                        finishedNum = it["finishedNum"].toString().toFloatOrNull()
                                            ?.roundToInt()
                                        //完成数不超过总数
                                        if (finishedNum > detailSumNum) {
                                            // Clamps the finished count to the total, so 15
                                            // finished out of 12 is stored as 12. Any exception in
                                            // this block stores 0 for both counts.
                                            finishedNum = detailSumNum
                                        }
                                    } catch (e: Exception) {
                                        detailSumNum = 0
                                        finishedNum = 0
                                    }


                                   userId= UserManager.userId
                                    lastLocalSyncTime = mySyncTime
                                }
                                // Looks up an existing row with the same online id for this user
                                // and reuses its primary key, so insertOrReplace overwrites that
                                // row instead of adding a duplicate.
                                val queryDB = App.mDaoSession.taskDBDao
                                        .queryBuilder()
                                        .where(TaskDBDao.Properties.OnLineId.eq(taskDB.onLineId))
                                        .where(TaskDBDao.Properties.UserId.eq(UserManager.userId))
                                        .limit(1).list().firstOrNull()
                                queryDB?.apply {
                                    taskDB.id = this.id
                                }
                                App.mDaoSession.taskDBDao.insertOrReplace(taskDB)
                            } catch (e: Exception) {
                                // A row that fails is skipped, and the rest of the page continues.
                                e.printStackTrace()
                            }
                        }
                    }


                    //小于的话说明全部加载完事了，删除本地不要的数据
                    if ((result?.size?:0) < myRows) {
                        LogUtils.d(TAG,"getWorkTaskList 删除无效线索")
                        // Passes this round's stamp, which every row upserted in this round
                        // carries. A null result counts as size 0 and also ends the round here.
                        ZdyDao.deleteTaskAndTaskDetailFromNativedDB(UserManager.userId, mySyncTime)
                        getListFromDB()
                    } else {
                        // A full page asks for the next one. For example, 250 tasks at 100 rows
                        // fetch pages 0, 1 and 2, and the third page of 50 rows ends the round.
                        myPage++
                        getWorkTaskList()
                    }
                }
                onFail { msg, code ->
                    showToast("获取最新任务情况失败 $msg")
                    // On failure the list still shows the last synced copy from the database.
                    getListFromDB()
                }
            }

        )
    }


    internal fun getListFromDB() {
        // A reply that arrives after the screen has closed has no list to show.
        view ?: return
        DateStringUtils.dateTimeCoverToString(DateStringUtils.DATE_TIME_FORMAT,Date())
        // 获取本地数据库数据
        val dbData = App.mDaoSession.taskDBDao.queryBuilder()
            .where(TaskDBDao.Properties.UserId.eq(UserManager.userId))
            .orderDesc(TaskDBDao.Properties.EndTime)
            .limit(200).list()
        // The query above reads at most 200 of this user's rows, newest endTime first. Load-more
        // is closed as having no more data because the whole list comes from this one query.
        view!!.findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout)?.finishLoadMoreWithNoMoreData()
        // Replaces the contents rather than the list object, so the adapter's reference stays
        // valid.
        dataList.run {
            clear()
            addAll(dbData)
        }
        mAdapter?.notifyDataSetChanged()
        // Stops the refresh and load-more indicators, whether the round ended in success or
        // failure.
        view!!.findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).finishRefresh()
        view!!.findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).finishLoadMore()
    }
}
