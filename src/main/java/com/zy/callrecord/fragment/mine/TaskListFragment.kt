/*
 * Shows the current user's work tasks from the local greenDAO store as a paged, pull-to-refresh
 * list, and opens WeChatMainFragment to add a new task or edit a tapped one. onViewCreated sets up
 * the top bar and refresh layout, builds the adapter over the shared dataList, then loads the
 * first page. Refresh resets page to 0 and clears the list before loading; load-more increments
 * page and appends. getWorkTaskList2 fetches a page from the server, merges each item into the
 * local store by its online id and refills the list. viewListInit must run before any load,
 * because both loaders call the lateinit mAdapter.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elvishew.xlog.XLog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.wechatutil.WeChatMainFragment
import com.zy.callrecord.greenDao.WorkTaskDBDao
import com.zy.callrecord.greenDao.greenModel.WorkTaskDB
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.getBizTypeByString
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.getPageList
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import kotlinx.android.synthetic.main.common_listview.view.*

import java.util.HashMap

class TaskListFragment : BaseBackFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_listview, container, false)
    }


    /**
     * The adapter is built over this same list instance, so the loaders mutate it in place and
     * then notify the adapter.
     */
    private val dataList: MutableList<WorkTaskDB> by lazy { mutableListOf<WorkTaskDB>() }
    private lateinit var mAdapter: BaseQuickAdapter<WorkTaskDB, BaseViewHolder>

    /**
     * Zero-based page index shared by both loaders and both refresh listeners; with 20 rows per
     * page, page 2 covers rows 40 to 59.
     */
    private var page: Int = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.top_bar.run {
            setTitle("线索中心").setTextSize(20f)
            addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
            addRightTextButton("新增", 20190627).setOnClickListener {
                // A null data model opens the editor with no task, which is the add case; the tap
                // handler below passes the tapped task instead.
                var skipTo = WeChatMainFragment()
                skipTo.setDataModel(null)
                (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(skipTo)
            }

        }
        view.comon_refresh_layout.run {
            setOnRefreshListener {
                // Resetting the no-more-data flag and clearing the list keeps a refresh from
                // appending onto the old rows or staying stuck at the end.
                page = 0
                view.comon_refresh_layout.setNoMoreData(false)
                dataList.clear()
                getWorkTaskList()
            }
            setOnLoadMoreListener {
                page += 1
                getWorkTaskList()
            }
        }
        viewListInit()

        getWorkTaskList()
    }

    private fun viewListInit() {

        // convert binds one WorkTaskDB row; ll_layout_content is registered as a child click
        // target so the item-child listener below receives taps on it.
        mAdapter = object : BaseQuickAdapter<WorkTaskDB, BaseViewHolder>(R.layout.item_mine_tasklistviewl, dataList) {
            override fun convert(helper: BaseViewHolder?, item: WorkTaskDB?) {
                // A null or blank title falls back to the fixed label, so every row shows a name.
                val cname = if (item?.title.isNullOrBlank()) "线索" else item?.title
                val date = java.util.Date()
                // The stored date is epoch milliseconds, and the cast needs it non-null.
                date.time = item?.date as Long
                helper?.setText(R.id.tv_name, cname)?.setText(R.id.tv_reocrd_date, DateStringUtils.dateTimeCoverToString(DateStringUtils.MOTH_TO_MINUTES_FORMAT, date))?.setText(R.id.tv_content, item?.content)?.addOnClickListener(R.id.ll_layout_content)

                when (item?.operateType) {
                    1 -> {
                    }
                    2 -> {
                    }
                    3 -> {
                    }
                }

            }
        }

        mAdapter.run {
            setOnItemChildClickListener { adapter, view, i ->
                val item = dataList[i]
                when (view.id) {
                    R.id.image_item_callrecordlist_voiceresult -> {
                    }
                    R.id.ll_layout_content -> {
                        var skipTo = WeChatMainFragment()
                        skipTo.setDataModel(item)
                        (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(skipTo)
                    }
                }
            }
        }
        requireView().comon_list_rcv_contacts.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().comon_list_rcv_contacts.adapter = mAdapter

    }


    private fun getWorkTaskList() {
        // Clearing the session's cached entities makes the query return rows as stored now, not
        // instances cached from an earlier load.
        App.mDaoSession.clear()
        val query = App.mDaoSession.workTaskDBDao.queryBuilder()
        query.where(WorkTaskDBDao.Properties.UserId.eq(UserManager.userId))
        query.orderDesc(WorkTaskDBDao.Properties.Date)
        val cnt = 20
        // offset is page times 20; for page 2 that skips 40 rows and reads at most 20, newest
        // first.
        val list: MutableList<WorkTaskDB> = query.offset(page * cnt).limit(cnt).list()
        //判断是否还有更多数据，如果没有调用finishLoadMoreWithNoMoreData()
        if (list.size < cnt) {
            XLog.e("=========")
            requireView()?.comon_refresh_layout?.finishLoadMoreWithNoMoreData()
        }
        dataList.addAll(list)
        mAdapter.notifyDataSetChanged()
        // Both indicators are stopped because this method serves both the refresh and the
        // load-more listener.
        requireView().comon_refresh_layout.finishRefresh()
        requireView().comon_refresh_layout.finishLoadMore()

    }

    private fun getWorkTaskList2() {

        var dialog: QMUITipDialog? = null
        // Only the first page shows a blocking dialog; the dialog stays null otherwise, so the
        // dismiss call in onAfter does nothing.
        if (page == 0) {
            dialog = showLoading()
        }

        KYNetwork.getPageList(
            KYApi.getWorkTaskList
            , mapOf(
                "page" to page,
                "rows" to 20
            ), HashMap::class.java
        ) {

            // Dismisses the dialog and stops both indicators, whichever listener started the load.
            onAfter {
                dialog?.dismiss()
                requireView().comon_refresh_layout.finishRefresh()
                requireView().comon_refresh_layout.finishLoadMore()
            }

            onSuccess { data, msg, count ->
                if (page == 0)
                    dataList.clear()
                if (data != null) {
                    dataList.clear()
                    data.forEach {
                        try {
                            val taskDB = WorkTaskDB()
                            taskDB.title = it["title"]?.toString()
                            taskDB.content = it["content"].toString()
                            taskDB.onLineId = it["id"].toString()
                            // The date is the sync time, so rows synced in this pass sort by when
                            // they were stored, not by any server time.
                            taskDB.date = System.currentTimeMillis()
                            taskDB.userId = UserManager.userId
                            taskDB.bizType = taskDB.getBizTypeByString(it["taskType"].toString())
                            taskDB.pics = it["pics"].toString()
                            taskDB.operateType = 1

                            // Clears cached entities so the lookup by online id and user reads the
                            // stored row.
                            App.mDaoSession.clear()
                            val findTask = App.mDaoSession.workTaskDBDao.queryBuilder()
                                .where(WorkTaskDBDao.Properties.OnLineId.eq(taskDB.onLineId))
                                .where(WorkTaskDBDao.Properties.UserId.eq(UserManager.userId))
                                .limit(1).list().firstOrNull()

                            // Reusing the stored id makes insertOrReplace update that row instead
                            // of adding a duplicate, and copying operateType keeps the local value
                            // rather than the default 1.
                            if (findTask != null) {
                                taskDB.id = findTask.id
                                taskDB.operateType = findTask.operateType
                            }
                            App.mDaoSession.insertOrReplace(taskDB)
                            dataList.add(taskDB)


                        } catch (e: Exception) {
                            // A failure while mapping one item only skips that item; the rest of
                            // the page is still stored and shown.
                            e.printStackTrace()
                        }
                    }
                }
                mAdapter.notifyDataSetChanged()

                // A null data list counts as 0 rows, so it also ends paging.
                if ((data?.size
                        ?: 0) < 20)  //判断是否还有更多数据，如果没有调用finishLoadMoreWithNoMoreData()
                {
                    XLog.e("=========")
                    requireView()?.comon_refresh_layout?.finishLoadMoreWithNoMoreData()
                }

            }
            onFail { msg, code ->
                showToast(msg)

            }
        }
    }


}
