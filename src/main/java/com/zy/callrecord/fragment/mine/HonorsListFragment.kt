/*
 * Shows an honors ranking in a vertical RecyclerView under a top bar whose right button switches
 * queryType between 0 and 1. The switch button and pull-to-refresh both empty dataList and call
 * requestForList. The first requestForList call is also posted 300 ms after the view is created.
 * On success, requestForList posts queryType, turns each returned map into an HonorVo with a
 * 1-based rank and appends it to dataList. The adapter is built over that same list, so new rows
 * appear when the request's after-block notifies it.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.model.vo.HonorVo
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJsonPageList
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import kotlinx.android.synthetic.main.common_listview.*
import kotlin.math.roundToInt

class HonorsListFragment : BaseBackFragment() {

    private var page = 0
    private var queryType = 0
    /**
     * The adapter receives this exact list, so clearing or appending here changes what the
     * RecyclerView shows once it is notified.
     */
    private val dataList: MutableList<HonorVo> by lazy { mutableListOf<HonorVo>() }
    private val rows = 20
    /**
     * onSuccess compares the returned row count against this; 50 or more rows counts as a full
     * page.
     */
    private var myRows = 50 //每页记录数
    private var myPage = 0

    fun tran(currentType: String, num: String) {
        try {
            val numF = num.toFloatOrNull()?.roundToInt()
            if("time" == currentType && numF != null){
                numF/6000
            }else if("num" == currentType){
                numF.toString()
            }else{

            }
        }catch (e:Exception){

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_listview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("荣誉榜").apply {
            textSize = 20f

        }
        view.findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            _mActivity.onBackPressed()
        }

        view.findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("切换", 0).setOnClickListener {
            //切换查询类型
            if (queryType == 0) {
                queryType = 1
            } else if (queryType == 1) {
                queryType = 0
            }

            // Clearing first stops the new type's results from being appended after the old type's
            // rows, and the notify empties the screen while the request runs.
            dataList.clear()
            mAdapter.notifyDataSetChanged()
            requestForList()
        }

        //下啦刷新
        view.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.comon_refresh_layout).setOnRefreshListener {
            dataList.clear()
            mAdapter.notifyDataSetChanged()
            requestForList()
        }
        //上啦加载
        view.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.comon_refresh_layout).setOnLoadMoreListener {
            page += 1
        }

        // Must run before any request, because requestForList's callbacks use the lateinit
        // mAdapter, which would throw if still unassigned.
        viewListInit()

        // Handler() binds to the looper of the calling thread, here the main thread, so the
        // delayed first request runs on the UI thread, unless the screen was left meanwhile.
        Handler().postDelayed(object :Runnable{
            override fun run() {
                // Skips the first request if the fragment's view has been destroyed during the 300
                // ms delay.
                this@HonorsListFragment.view ?: return
                requestForList()
            }

        },300)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private lateinit var mAdapter: BaseQuickAdapter<HonorVo, BaseViewHolder>
    private fun viewListInit() {
        mAdapter =  object : BaseQuickAdapter<HonorVo, BaseViewHolder>(R.layout.fragment_mine_honorlist_item_list, dataList) {
            override fun convert(helper: BaseViewHolder?, item: HonorVo?) {
                // A null or blank name is shown as the placeholder text, and indexNum is rendered
                // as its string form.
                val name = if (item?.name.isNullOrBlank()) "神秘人" else item?.name
                        helper?.setText(R.id.tv_center_tip1, name)
                        ?.setText(R.id.tv_center_tip2, item?.deptName)
                                ?.setText(R.id.tv_right_tip1, item?.numName)
                                ?.setText(R.id.tv_right_tip2, item?.description)
                                ?.setText(R.id.tv_tip0, "${item?.indexNum}")
            }
        }
        mAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->

            when (view!!.id) {
                else -> {
                }
            }
        }
        comon_list_rcv_contacts.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        comon_list_rcv_contacts.adapter =  mAdapter
    }

    private fun requestForList() {
        var loading: QMUITipDialog? = null
        // The dialog is shown only while page is 0; otherwise loading stays null and the ?. call
        // in onAfter skips the dismiss.
        if (page == 0) {
            loading = showLoading()
        }
        val url= KYApi.getHonorsList
        val map = mapOf( "queryType" to queryType)
        KYNetwork.postJsonPageList(url, map, HashMap::class.java){
            // This block hides the dialog, redraws the list from dataList and stops both the
            // refresh and load-more indicators of the layout.
            onAfter {
                loading?.dismiss()
                mAdapter.notifyDataSetChanged()
                // The fragment's view may already be gone when this callback runs.
                view?.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.comon_refresh_layout)?.apply {
                    finishRefresh()
                    finishLoadMore() //加载更多时
                    finishLoadMoreWithNoMoreData() //加载更多时
                }
            }
            onSuccess { data, msg, _ ->


                data?.let {

                    // Every returned row advances the counter before conversion, so ranks follow
                    // the server's order: three rows get 1, 2 and 3.
                    var indexNum=0;
                    it.forEach {
                        indexNum ++
                        try{

                            val vo = HonorVo().apply {

                                // A missing or null value stays null, so the row shows the
                                // placeholder name or nothing rather than the text "null".
                                name=it["name"]?.toString()
                                deptName=it["deptName"]?.toString()
                                description=it["description"]?.toString()
                                numName=it["numName"]?.toString()
                                this.indexNum=indexNum
                            }
                            // If building a row throws, the exception is printed and that row is
                            // skipped, but its rank number is still consumed.
                            dataList.add(vo)
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                }


                // Null data counts as zero rows. For example, 50 rows move myPage from 0 to 1,
                // while 20 rows leave it unchanged.
                if ((data?.size ?: 0) >= myRows) {
                    myPage += 1
                }
            }
            // On failure the error is shown as a toast and dataList keeps whatever it held before
            // the request.
            onFail { error, _ ->
                showToast(error)
            }
        }

    }
}
