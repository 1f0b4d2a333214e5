/*
 * Lists called clues under date headers that expand into call rows. The list and the tab badge
 * both come from ZdyCluesDao queries keyed by UserManager.userId and curTagId.
 * toQueryFromNavitedDB refills the shared dataList and pushes a new badge to the parent fragment.
 * The adapter is built only in the lazy-init hook, so a refresh request that arrives earlier only
 * stores the tag. A header loads its rows from the database on its first expand, and tapping a row
 * opens RecordDetailFragment.
 */
package com.zy.callrecord.fragment.task

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.zy.callrecord.R
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.call.RecordDetailFragment
import com.zy.callrecord.greenDao.ZdyCluesDao
import com.zy.callrecord.intface.CluesCalledCallBack
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.clues.CluesCalledHeaderM
import com.zy.callrecord.model.clues.CluesCalledItemM
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils

import java.lang.ref.WeakReference
import java.util.Date

import me.yokeyword.fragmentation.SupportFragment

class CluesCalledFragment :SupportFragment(),NeedRefreshCallback,CluesCalledCallBack,CluesBaseFragmentMethod {

    val TAG="CluesCalledFragment"
    /**
     * Null until onLazyInitView; onNeedRefresh uses it to tell whether the list has been set up.
     */
    private var myadapter: BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>? = null
    /**
     * The adapter is built on this very list, which is cleared and refilled in place rather than
     * replaced.
     */
    private var dataList = mutableListOf<MultiItemEntity>()

    /**
     * Filters both DAO queries and is passed on unchanged, whether it is null or the initial empty
     * string.
     */
    var curTagId: String? = ""

    /**
     * Receives the badge text; when unset or cleared, the badge update is skipped.
     */
    var parentFragment: WeakReference<CluesRootFragment>? =null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       return inflater.inflate(R.layout.fragment_cules_call_common_layout,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before lazy init, so the first badge uses the initial curTagId.
        updateTabNum()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Queries before the adapter exists, so the null-safe setNewData and notify calls are
        // skipped, and the adapter starts from the already filled dataList.
        toQueryFromNavitedDB()
        myadapter = MenuAdapter(this,dataList)
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.rv_content)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = myadapter
    }

    override fun onNeedRefresh() {
        if(myadapter!=null){
            toQueryFromNavitedDB()
            myadapter?.notifyDataSetChanged()
        }
    }

    /**
     * The tag is stored first so that the refresh and badge queries use it.
     */
    override fun excuteCallBack(tagId: String?) {
        curTagId=tagId
        onNeedRefresh()
    }

    override fun updateTabNum() {
        // The count goes to tab index 1 with a plus sign, so 5 shows as +5.
        var sum  = ZdyCluesDao.getInstance().queryCluesCalledInTodayFromNativedDB(UserManager.userId,curTagId)
        parentFragment?.get()?.updateTab(1,"+$sum")
    }

    /**
     * 从本地查询数据
     */
    private fun toQueryFromNavitedDB() {
        val queryCluesCalledHeaderListFromLocalDB = ZdyCluesDao.getInstance().queryCluesCalledHeaderListFromLocalDB(UserManager.userId,curTagId)
        dataList.clear()
        dataList.addAll(queryCluesCalledHeaderListFromLocalDB)
        myadapter?.setNewData(dataList)
        myadapter?.notifyDataSetChanged()

        updateTabNum()
    }



    /**
     * addItemType maps the two row types to layouts. convert casts each item to the model for its
     * type, so headers must be CluesCalledHeaderM and rows must be CluesCalledItemM.
     */
    class MenuAdapter(cluesCalledFragment: CluesCalledFragment, data: List<MultiItemEntity>) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

        private var activity: Activity? = null
        private var cluesCalledFragment:CluesCalledFragment?=null
        companion object {
            val TYPE_ONE = 0
            var TYPE_TWO = 1
                private set
        }

        init {
            addItemType(TYPE_ONE, R.layout.item_cules_called_header)
            addItemType(TYPE_TWO, R.layout.item_cules_called_list)
            this.activity = activity
            this.cluesCalledFragment = cluesCalledFragment
        }

        override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
            when (helper.itemViewType) {
                TYPE_ONE -> {

                    val oneBean = item as CluesCalledHeaderM
                    helper.setText(R.id.tv_date, oneBean.zdyDate)
                    helper.setText(R.id.tv_sumnum,  "${oneBean.zdyNum.toLong()}条")

                    helper.itemView.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(p0: View?) {
                            // Read at click time, because expanding other headers shifts positions
                            // after binding.
                            val pos = helper.adapterPosition
                            if (oneBean.isExpanded) {
                                collapse(pos)
                                helper.setImageResource(R.id.iv_forward,R.drawable.icon_forward)
                            } else {
                                if(!oneBean.hasSubItem()){// 只有首次展开时加载子项
                                    // Rows are fetched once for this header's date and tag; later
                                    // expands reuse them.
                                    val queryCluesCalledItemListFromLocalDB = ZdyCluesDao.getInstance().queryCluesCalledItemListFromLocalDB(UserManager.userId,oneBean.zdyDate,oneBean.tagId)
                                    queryCluesCalledItemListFromLocalDB.forEach { oneBean?.addSubItem(it) }
                                    notifyDataSetChanged()
                                }
                                expand(pos)
                                helper.setImageResource(R.id.iv_forward,R.drawable.icon_down)
                            }
                        }
                    })
                }
                TYPE_TWO -> {
                    val m = item as CluesCalledItemM
                    // A blank customerName falls back to name, and a null area becomes 未知区域.
                    var name = m.customerName
                    if (name.isNullOrBlank()) {
                        name = m.name
                    }
                    val phone = m.phone
                    val checkTip = m.checkTip
                    val tagName = m.tagName
                    var area = m.area
                    if (area == null) {
                        area = "未知区域"
                    }

                    val format = DateStringUtils.MOTH_TO_MINUTES_FORMAT
                    val recordTime = DateStringUtils.dateTimeCoverToString(format, Date(m.date))

                    // With a real name, the fields sit in their usual slots. For a missing name or
                    // 陌生人, the phone moves to the name slot, the area to the phone slot and the
                    // tag to the address slot, leaving state and tag blank.
                    if (!name.isNullOrBlank() && name != "陌生人") {
                        helper.setText(R.id.tv_name, name)
                        helper.setText(R.id.tv_phone_state, checkTip)
                        helper.setText(R.id.tv_phone, phone)
                        helper.setText(R.id.tv_address, area)
                        helper.setText(R.id.tv_tag, tagName)
                    } else {
                        helper.setText(R.id.tv_name, phone)
                        helper.setText(R.id.tv_phone_state, "")
                        helper.setText(R.id.tv_phone, area)
                        helper.setText(R.id.tv_address, tagName)
                        helper.setText(R.id.tv_tag, "")
                    }


                    helper.setText(R.id.tv_reocrd_date, recordTime)

                    helper.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            val pos = helper.adapterPosition
                            // The detail page receives phone and name, not customerName.
                            val data = data[pos] as CluesCalledItemM
                            val recordDetailFragment= RecordDetailFragment()

                            val customerM=CustomerM()
                            customerM.phone=data.phone
                            customerM.name=data.name
                            recordDetailFragment.customerM = customerM
                            // The first fragment in the activity's manager must be a MainFragment,
                            // or the cast below throws ClassCastException.
                            recordDetailFragment.delegate=WeakReference(cluesCalledFragment!!)

                            (cluesCalledFragment!!.activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(recordDetailFragment)
                        }

                    })
                }

            }
        }
    }
}
