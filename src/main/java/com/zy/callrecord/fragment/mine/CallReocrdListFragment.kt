/*
 * Pages call records out of the local database into dataList and shows them through a
 * BaseQuickAdapter. Pull-to-refresh restarts at page 0, and load-more asks for the next page. The
 * shared state is page, dataList and the refresh layout's no-more-data flag: getRecordList appends
 * one page, and a short page ends load-more until the next refresh.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.call.RecordDetailFragment
import com.zy.callrecord.greenDao.ZdyDao
import com.zy.callrecord.model.CallStateEnum
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.model.vo.CallRecordVo
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.toDateAndTime
import com.zy.callrecord.utils.toTime
import kotlinx.android.synthetic.main.common_listview.view.*

/**
 * 通话记录: the user's calls from the local database, newest first, 20 a page, each with its customer's name,
 * kind, time and duration. A tap opens that number's customer detail.
 */
class CallReocrdListFragment : BaseBackFragment() {

    private val dataList: MutableList<CallRecordVo> by lazy { mutableListOf<CallRecordVo>() }
    private lateinit var mAdapter: BaseQuickAdapter<CallRecordVo, BaseViewHolder>
    // Zero-based page index, changed only by the refresh and load-more listeners.
    private var page = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_listview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.top_bar.setTitle("通话记录").textSize = 20f
        view.top_bar.addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
        view.comon_refresh_layout.setOnRefreshListener {
            // Refresh resets all three in this order before querying. setNoMoreData(false) reopens
            // load-more after an earlier short page.
            page = 0
            view.comon_refresh_layout.setNoMoreData(false)
            dataList.clear()
            getRecordList()
        }
        view.comon_refresh_layout.setOnLoadMoreListener {
            page += 1
            getRecordList()
        }

        mAdapter = object : BaseQuickAdapter<CallRecordVo, BaseViewHolder>(R.layout.item_mine_callrecordlist, dataList) {
            override fun convert(helper: BaseViewHolder?, item: CallRecordVo?) {
                // The kind comes from both type and duration. A result outside the four handled
                // kinds gets the customer icon.
                val callType = CallStateEnum.of(item?.type, item?.duration)
                val icon = when (callType) {
                    CallStateEnum.InUnpick -> R.drawable.icon_call_inunpick
                    CallStateEnum.InPick -> R.drawable.icon_call_inpick
                    CallStateEnum.OutUnpick -> R.drawable.icon_call_outunpick
                    CallStateEnum.OutPick -> R.drawable.icon_call_outpick
                    else -> R.drawable.icon_tab_cus_on
                }
                // A blank or missing name shows as 陌生人.
                helper?.setText(R.id.tv_name, if (item?.name.isNullOrBlank()) "陌生人" else item?.name)
                    ?.setText(R.id.tv_phone, item?.phone)
                    ?.setText(R.id.tv_type, callType?.value)
                    ?.setText(R.id.tv_time, item?.date?.toString().toDateAndTime())
                    ?.setText(R.id.tv_duration, "时长：${item?.duration?.toString().toTime()}")
                    ?.setImageResource(R.id.iv_type, icon)
            }
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            val frag = RecordDetailFragment()
            // Only name and phone are passed on, as a new CustomerM built from this call record.
            frag.customerM = CustomerM(name = dataList[position].name, phone = dataList[position].phone)
            (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(frag)
        }
        view.comon_list_rcv_contacts.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.comon_list_rcv_contacts.adapter = mAdapter

        // The first page loads as soon as the view is ready, without a refresh gesture.
        getRecordList()
    }

    private fun getRecordList() {
        val list = ZdyDao.queryHistoryFromNativedDB(UserManager.userId, page, 20)
        // A page under 20 rows marks the end. A page of 7 stops load-more, while a full page of 20
        // leaves it on even if the next page turns out empty.
        if (list.size < 20) {
            requireView().comon_refresh_layout.finishLoadMoreWithNoMoreData()
        }
        dataList.addAll(list)
        mAdapter.notifyDataSetChanged()
        // Both finish calls run after every load, so the spinner stops whichever gesture started
        // the load.
        requireView().comon_refresh_layout.finishRefresh()
        requireView().comon_refresh_layout.finishLoadMore()
    }
}
