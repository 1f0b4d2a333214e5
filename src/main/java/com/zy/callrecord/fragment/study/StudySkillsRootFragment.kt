/*
 * Shows an article screen built from a horizontal strip of article types, a featured panel and a
 * vertical article list, all fed by one paged network call. onLazyInitView builds both adapters,
 * hooks up the custom scroll view and calls reFreshInit, which resets paging and asks for page 0
 * with clearing. requestForList posts typeId, page, rows and takeType. Its success handler may
 * replace the type list, puts the first article of page 0 in the panel, appends the rest to
 * dataList, then advances myPage or sets it to -1 to stop paging. Reaching the bottom, pulling
 * down and tapping a type all re-enter that method and share myPage, takeType,
 * typeDataSelectedIndex and the loading flag.
 */
package com.zy.callrecord.fragment.study

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.R
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.vo.ArticleItemVo
import com.zy.callrecord.model.vo.ArticleTypeItemVo
import com.zy.callrecord.utils.GsonUtil
import com.zy.callrecord.utils.image.GlideUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson

class StudySkillsRootFragment: BaseBackFragment(),NeedRefreshCallback {
    override fun onNeedRefresh() {
    }

    val TAG:String = javaClass.name
    internal lateinit var mAdapter: BaseQuickAdapter<ArticleItemVo, BaseViewHolder>
    /**
     * Page index sent with each request; -1 means the last response was short or empty, so
     * requestForList returns at once until a refresh or a type tap resets it to 0.
     */
    internal var myPage = 0
    /**
     * Sent as 0 by reFreshInit's request and switched to 1 after any successful page-0 response,
     * so later pages and type taps send 1.
     */
    internal var takeType = 0
    /**
     * Position in typeDataList whose typeId is sent and whose row is drawn bold; reFreshInit
     * resets it to the first type.
     */
    private var typeDataSelectedIndex = 0
    internal lateinit var typeAdapter: BaseQuickAdapter<ArticleTypeItemVo, BaseViewHolder>
    internal val typeDataList: MutableList<ArticleTypeItemVo> by lazy { ArrayList<ArticleTypeItemVo>() }
    internal val dataList: MutableList<ArticleItemVo> by lazy { ArrayList<ArticleItemVo>() }
    /**
     * Holds at most the lead article of page 0, which the panel shows and opens on tap.
     */
    internal val centerDataList: MutableList<ArticleItemVo> by lazy { ArrayList<ArticleItemVo>() }

    /**
     * Page size sent to the server, and also the count a response must reach before myPage
     * advances.
     */
    internal var myRows = 20
    /** True while an article request is on its way; reaching the bottom then asks for nothing. */
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_study_skills, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // setTitle returns the title view, which is used here to enlarge its text.
        view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("技巧")!!.textSize = 20f
        typeViewListInit()
        viewListInit()
        reFreshInit()
        val listener = object : View.OnClickListener{
            override fun onClick(view: View) {
                // Before page 0 has delivered an article, the panel has nothing to open, so the
                // tap is ignored.
                if (centerDataList.isEmpty()) return
                val intent =  Intent(context, BrowserActivity::class.java);
                intent.data =  Uri.parse(centerDataList[0].contentUrl);
                activity?.startActivity(intent);
            }

        }
        view!!.findViewById<ImageView>(R.id.iv_panelimg).setOnClickListener(listener)
        view!!.findViewById<TextView>(R.id.tv_paneltitle).setOnClickListener(listener)
    }

    /**
     * 列表初始化
     */
    private fun viewListInit() {
        mAdapter = object : BaseQuickAdapter<ArticleItemVo, BaseViewHolder>(R.layout.fragment_study_skill_item_list, dataList) {
            override fun convert(helper: BaseViewHolder?, item: ArticleItemVo?) {
                // Holders are never reused, so each bind starts from the item layout's default
                // look.
                helper?.setIsRecyclable(false)
                var itemTitle = "---"
                // A null or blank title shows "---" instead of an empty row.
                if (item?.title.isNullOrBlank().not())
                    itemTitle = item?.title.toString()
                helper?.setText(R.id.tv_title, itemTitle)?.setText(R.id.tv_typeName, item?.typeName)

                helper?.addOnClickListener(R.id.ll_panel)
            }

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // Runs after the base bind has set the texts, and loads the head image of the same
                // dataList entry.
                GlideUtils.loadImage(context!!, dataList[position].headImgUrl, holder.getView<ImageView>(R.id.iv_headImg))
            }
        }
        mAdapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any?, BaseViewHolder>, view: View, i: Int) {
                // The child-click position indexes dataList directly, the list this adapter was
                // given.
                val vo = dataList[i]
                if (view.id == R.id.ll_panel) {
                    val intent =  Intent(context, BrowserActivity::class.java);
                    intent.data =  Uri.parse(vo.contentUrl);
                    activity?.startActivity(intent);
                }
            }

        }
        view!!.findViewById<RecyclerView>(R.id.list_item).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.list_item).adapter = mAdapter
        view!!.findViewById<RecyclerView>(R.id.list_item).setFocusable(false)
        val listener = object : ScrollView.ScrollViewListener {
            override fun pullDownRreshenNotify(type: Int) {
                // Pull-down starts over completely: first type, page 0, cleared list.
                reFreshInit()
            }

            override fun onScrollChanged(scrollView: ScrollView, x: Int, y: Int, oldx: Int, oldy: Int) {
                // Reaching the bottom appends the next page without clearing the list, once no
                // page is still on its way.
                if (scrollView.getIsScrolledToBottom() && !loading)
                    requestForList(false)
            }

        }
        // The listener is set on the scroll view that holds the panel and the list, so bottom
        // detection covers both.
        view!!.findViewById<ScrollView>(R.id.sv_panel).setScrollViewListener(listener)
    }

    /**
     * 类型列表初始化
     */
    private fun typeViewListInit() {
        typeAdapter = object : BaseQuickAdapter<ArticleTypeItemVo, BaseViewHolder>(R.layout.fragment_study_skill_item_type_list, typeDataList) {
            override fun convert(helper: BaseViewHolder?, item: ArticleTypeItemVo?) {
                helper?.setIsRecyclable(false)
                var itemTitle = "---"
                if (item?.typeName.isNullOrBlank().not())
                    itemTitle = item?.typeName.toString()
                helper?.setText(R.id.tv_typeName, itemTitle)
                helper?.addOnClickListener(R.id.ll_item)
            }

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                // Only the selected row is set to black bold; other rows keep the styling from the
                // item layout.
                if (position == typeDataSelectedIndex) {
                    /**
                     * 选中与未选中
                     */
                    holder.setTextColor(R.id.tv_typeName, Color.BLACK)
                    holder.getView<TextView>(R.id.tv_typeName).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                }
                // Type icons load as circles, unlike the square article images.
                GlideUtils.loadCircleImage(context!!, typeDataList[position].headImgUrl, holder.getView<ImageView>(R.id.iv_headImg))
            }
        }
        typeAdapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any?, BaseViewHolder>, view: View, i: Int) {
                val vo = typeDataList[i]
                if (view.id == R.id.ll_item) {
                    // Redraws the strip so the bold highlight moves, then reloads from page 0 and
                    // replaces the list; takeType keeps its current value.
                    typeDataSelectedIndex = i
                    typeAdapter.notifyDataSetChanged()
                    myPage = 0
                    requestForList(true)
                }
            }

        }
        view!!.findViewById<RecyclerView>(R.id.list_type_item).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view!!.findViewById<RecyclerView>(R.id.list_type_item).adapter = typeAdapter
        view!!.findViewById<RecyclerView>(R.id.list_type_item).setFocusable(false)
    }

    /**
     * 请求网络数据
     * @param toClearData 是否应该清空数据
     */
    private fun requestForList(toClearData: Boolean) {
        // A finished list (-1) makes bottom scrolls do nothing.
        if (myPage < 0)
            return
        var typeId ="";
        // On the first load typeDataList is still empty, so the index lookup throws and the
        // request goes out with an empty typeId and takeType 0.
        try {
            val vo = typeDataList[typeDataSelectedIndex]
            typeId = vo.typeId
        } catch (e: Exception) {
            takeType = 0; typeId = "";
        }

        var url = KYApi.articleList;
        val params= mapOf("typeId" to typeId,"page" to myPage, "rows" to myRows,"takeType" to takeType)
        // Cleared in onAfter; while set, the scroll listener skips further bottom requests.
        loading = true
        KYNetwork.postJson(url,params,HashMap::class.java){
            onAfter {
                loading = false
            }
            onSuccess { result, message, code ->
                result?.let {
                    if (myPage == 0) takeType=1
                    // Only refreshes and type taps clear; bottom scrolls pass false and append.
                    if (toClearData) dataList.clear()
                   // The response map is read for both a type list and an article list under these
                   // keys.
                   val typeList = it["typeList"] as MutableList<*>;
                    val articleList = it["dataList"] as MutableList<*>;


                    // Types are replaced only when the response brings a non-empty list; the
                    // selected index is not adjusted.
                    if (typeList.isNotEmpty()) {
                        val newTypes = GsonUtil.fromJson<List<ArticleTypeItemVo>>(GsonUtil.toJson(typeList, false),
                            object : TypeToken<List<ArticleTypeItemVo>>() {})
                        if (newTypes.isNotEmpty()) {
                            typeDataList.clear()
                            typeDataList.addAll(newTypes)
                            typeAdapter.notifyDataSetChanged()
                        }
                    }
                    if (articleList.isNotEmpty()) {
                        var newArticles = GsonUtil.fromJsonDefault<List<ArticleItemVo>>(GsonUtil.toJson(articleList, false),
                            object : TypeToken<List<ArticleItemVo>>() {})
                        // Page 0 splits off its first article for the panel, so 20 returned
                        // articles give 1 panel item and 19 list rows, and a single article leaves
                        // the list part empty.
                        if (myPage == 0) {
                            centerDataList.clear()
                            centerDataList.add(newArticles[0])
                            GlideUtils.loadImage(context!!, centerDataList[0]?.headImgUrl!!, view!!.findViewById<ImageView>(R.id.iv_panelimg))
                            view!!.findViewById<TextView>(R.id.tv_paneltitle).setText(centerDataList[0].title)
                            newArticles =    newArticles.subList(1, newArticles.size)
                        }
                        dataList.addAll(newArticles)
                        // The raw count, lead article included, decides paging: 20 of 20 rows
                        // moves to page 1, while 7 rows sets -1 and ends loading.
                        if (articleList.size >= myRows) {
                            myPage++
                        } else {
                            myPage = -1
                        }
                    }else {
                        myPage = -1
                    }

                    // Called on every success, so the list also redraws after a clear followed by
                    // an empty response.
                    mAdapter.notifyDataSetChanged()
                }
            }
            onFail { msg, errCode ->

            }
        }
    }

    /**
     * Used by first display and pull-down; it differs from a type tap by also resetting takeType
     * and the selection.
     */
    private fun reFreshInit() {
        takeType = 0
        myPage = 0
        typeDataSelectedIndex = 0
        requestForList(true)
    }

}
