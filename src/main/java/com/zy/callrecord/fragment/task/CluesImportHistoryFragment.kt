/*
 * Shows the current user's task records from the local greenDAO store in a pull-to-refresh list,
 * newest sync first. getListFromDB queries the rows, refills the shared dataList in place and
 * notifies the adapter, which viewListInit builds once over that same list. Tapping a row opens
 * CheckNumberStatusFragment for the record's onLineId. Long-pressing a row offers a one-item menu
 * that passes the record to ZdyCluesDao.deleteTaskFromLocalDB and drops it from the list.
 * onNeedRefresh reloads only after viewListInit has created the adapter.
 */
package com.zy.callrecord.fragment.task

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.greenDao.TaskDBDao
import com.zy.callrecord.greenDao.ZdyCluesDao
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateUtils
import com.zy.callrecord.utils.toShortDateString

import java.util.Date

class CluesImportHistoryFragment : BaseBackFragment(), NeedRefreshCallback {
    private val TAG = "CluesImportHistoryFragment"
    internal var mAdapter: BaseQuickAdapter<TaskDB, BaseViewHolder>? = null
    /**
     * The adapter is given this list when it is built. Each reload clears and refills it in place,
     * so the adapter and the click handlers read the same rows by position.
     */
    val dataList: MutableList<TaskDB> by lazy { mutableListOf<TaskDB>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.common_listview,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("导入历史").textSize =
            20f
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton()
            .setOnClickListener { activity?.onBackPressed() }
        requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout)
            .setOnRefreshListener {
                getListFromDB()
            }
        viewListInit()
        getListFromDB()
    }

    /**
     * getListFromDB calls requireView, which throws when there is no view. The adapter check stops
     * a refresh request that arrives before onViewCreated.
     */
    override fun onNeedRefresh() {
        if (mAdapter != null) {
            getListFromDB()
        }
    }

    private fun viewListInit() {
        mAdapter = object :
            BaseQuickAdapter<TaskDB, BaseViewHolder>(R.layout.item_clues_import_history, dataList) {
            override fun convert(helper: BaseViewHolder?, item: TaskDB?) {
                // A null, empty or whitespace-only title shows as an empty string. For example, "
                // " becomes "", while "Batch A" is kept.
                val tvName = item?.title.run {
                    if (this?.isNotBlank() == true) {
                        item?.title
                    } else {
                        ""
                    }
                }
                helper?.setText(R.id.tv_name, tvName)
                // A null or zero count clears tv_num, which a recycled row may still show.
                if ((item?.detailSumNum ?: 0) > 0) {
                    helper?.setText(R.id.tv_num, "数量: ${item?.detailSumNum ?: 0}")
                } else {
                    helper?.setText(R.id.tv_num, "")
                }

                val timeStr = toShortDateString(
                    item?.lastLocalSyncTime
                )
                helper?.setText(R.id.tv_date, timeStr)
                // These registrations send taps and long presses on the content layout to the
                // child listeners set below.
                helper?.addOnClickListener(R.id.ll_layout_content)
                helper?.addOnLongClickListener(R.id.ll_layout_content)
            }
        }
        mAdapter?.onItemChildClickListener =
            BaseQuickAdapter.OnItemChildClickListener { adapter, view, i ->
                val db = dataList.get(i)
                when (view.id) {
                    R.id.ll_layout_content -> {
                        // The new fragment is started through the activity's first fragment, so
                        // that fragment must be a MainFragment or the cast throws.
                        val fragment = CheckNumberStatusFragment().apply {
                            taskId = db.onLineId
                        }
                        (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(
                            fragment
                        )
                    }
                }
            }
        mAdapter?.setOnItemChildLongClickListener(object :
            BaseQuickAdapter.OnItemChildLongClickListener {
            override fun onItemChildLongClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                view: View?,
                position: Int
            ): Boolean {
                val vo = dataList.get(position)
                // The menu holds a single entry, so only index 0 triggers a delete. Any other
                // choice just closes the dialog.
                val items = arrayOf("确认删除：${vo.title}")

                QMUIDialog.MenuDialogBuilder(activity)
                    .addItems(
                        items
                    ) { dialog, which ->
                        if (which == 0) {
                            ZdyCluesDao.getInstance().run {
                                deleteTaskFromLocalDB(vo)
                                // The record is removed from the list after the DAO call, and
                                // notifyDataSetChanged then redraws every row, not just the
                                // removed one.
                                dataList.remove(vo)
                                Toast.makeText(this@CluesImportHistoryFragment.context, "删除成功", Toast.LENGTH_LONG).show()

                                mAdapter?.notifyDataSetChanged()
                            }

                        }
                        dialog.dismiss()
                    }
                    .create().show()
                // Returning true marks the long press as handled.
                return true
            }
        })

        requireView().findViewById<RecyclerView>(R.id.comon_list_rcv_contacts).run {
            layoutManager = LinearLayoutManager(this@CluesImportHistoryFragment.context, RecyclerView.VERTICAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.comon_list_rcv_contacts).run {
            adapter = mAdapter
        }
    }

    private fun getListFromDB() {
        val lastUpdateTime = DateUtils.getDateAddMonths(Date(), -1).time
        LogUtils.d(TAG, "getListFromDB lastUpdateTime：$lastUpdateTime")
        // Only rows for UserManager.userId are loaded, sorted newest sync first. Rows whose
        // LastLocalSyncTime is negative are excluded, and so are NULL ones, because an SQL
        // comparison with NULL is never true.
        val list = App.mDaoSession.taskDBDao.queryBuilder()
            .where(TaskDBDao.Properties.UserId.eq(UserManager.userId))
            .where(TaskDBDao.Properties.LastLocalSyncTime.ge(0L)).orderDesc(
                TaskDBDao.Properties.LastLocalSyncTime
            ).list()
        LogUtils.d(TAG, "getListFromDB list:${list.size}")

        requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout)?.apply {
            // The whole result is loaded in one query with no paging, so load-more is marked as
            // finished right away.
            finishLoadMoreWithNoMoreData()
        }
        // The list is mutated in place rather than replaced, because the adapter holds a reference
        // to this list object.
        dataList.run {
            clear()
            addAll(list)
        }
        mAdapter?.run { notifyDataSetChanged() }
        // These calls end the refresh or load-more animation after the new rows are in place. When
        // called after the first load, they simply find nothing in progress.
        requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).finishRefresh()
        requireView().findViewById<SmartRefreshLayout>(R.id.comon_refresh_layout).finishLoadMore()

    }
}
