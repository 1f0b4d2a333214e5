/*
 * Shows the team as a list grouped by department. One JSON post fetches departments, roles,
 * colleagues and statuses; the reply is kept as raw lists, and refreshData turns them into section
 * header rows, each followed by that department's colleagues. The section adapter reads the role
 * cache to show role names and grays out members whose status is not "NORMAL". For admin users, a
 * top-bar menu and per-row edit icons open member or department form fragments, which get a weak
 * reference to this fragment as their delegate. Pull-to-refresh clears the list and requests
 * again, and both a successful and a failed reply end the refresh indicator.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.internal.LinkedTreeMap
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.popup.QMUIListPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.vo.UserColleagueResultVo
import com.zy.callrecord.model.vo.UserColleagueVo
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showToast

import java.lang.ref.WeakReference

class TeamListFragment : BaseBackFragment(), NeedRefreshCallback {

    private val TAG = "TeamListFragment"

    /**
     * The notify here only redraws the current rows, because the request is asynchronous; the new
     * rows arrive later through refreshData, which notifies again.
     */
    override fun onNeedRefresh() {
        requestForList()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Assigned only in viewListInit, so that method must have run before the refresh listener,
     * onNeedRefresh or refreshData touch the adapter.
     */
    private lateinit var mAdapter: BaseSectionQuickAdapter<UserColleagueVo, BaseViewHolder>
    private var page = 0
    /**
     * The adapter is given this same list instance, so its contents are always replaced in place
     * (clear, then addAll) and followed by a notify, never by reassigning the list.
     */
    private val recordList: MutableList<UserColleagueVo> by lazy { mutableListOf<UserColleagueVo>() }

    // 部门list（原始数据）
    var deptOriginalData: List<Map<String, Any?>>? = null

    // 职位list（原始数据）
    var roleOriginalData: List<Map<String, Any?>>? = null

    // 员工list（原始数据）
    var userColleagueOriginalData: List<UserColleagueVo.ColleagueModel>? = null

    // 员工状态list（原始数据）
    var statusOriginalData: List<Map<String, Any?>>? = null

    // map缓存，用于记录 部门id与部门数据
    private var deptMapCache: MutableMap<String, Any>? = null
    /**
     * Maps a role id string to its role map, for role-name lookup in convert. It is built only on
     * the first refreshData call and kept after that, so role lists from later replies are not
     * read.
     */
    private var roleMapCache: MutableMap<String, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine_teamlist, container, false)
    }

    /**
     * Without admin features, a toast is shown and the method returns before any view, adapter or
     * request is set up, so the screen stays empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!FeaturePermissionHelper.hasAdminFeatures()) {
            Toast.makeText(context, "无权限", Toast.LENGTH_SHORT).show()
            return
        }
        getView()!!.findViewById<QMUITopBarLayout>(R.id.mine_teamlist_top_bar).setTitle("我的团队").setTextSize(20f)
        getView()!!.findViewById<QMUITopBarLayout>(R.id.mine_teamlist_top_bar).addLeftBackImageButton()
                .setOnClickListener { _mActivity.onBackPressed() }

        if (FeaturePermissionHelper.hasAdminFeatures()) {
            // The popup is built on the first tap and reused on later taps, and it is anchored to
            // this button.
            val rightButton = getView()!!.findViewById<QMUITopBarLayout>(R.id.mine_teamlist_top_bar).addRightTextButton("…", 2333)
            rightButton.setOnClickListener {
                initListPopupIfNeed()
                // 在右上角按钮处弹出菜单
                mListPopup?.setAnimStyle(3)
                mListPopup?.setPreferredDirection(QMUIPopup.DIRECTION_TOP)
                mListPopup?.show(rightButton)
            }
        }


        // 下拉刷新
        getView()!!.findViewById<SmartRefreshLayout>(R.id.mine_teamlist_refresh_layout).setOnRefreshListener { refreshLayout ->
            page = 0
            // Clears any no-more-data state left on the layout before reloading from the start.
            getView()!!.findViewById<SmartRefreshLayout>(R.id.mine_teamlist_refresh_layout).setNoMoreData(false)
            // Old rows are removed and redrawn right away, so the list is empty while the request
            // is running; the new rows are filled in by refreshData.
            recordList.clear()
            mAdapter.notifyDataSetChanged()
            requestForList()
        }

        // 初始化
        viewListInit()
        // 请求数据
        requestForList()
    }


    private var mListPopup: QMUIListPopup? = null
    // region 弹框

    // 初始化弹框
    private fun initListPopupIfNeed() {
        // Built only once. The item order matters: the click handler treats position 0 as adding a
        // member and position 1 as adding a department.
        if (mListPopup == null) {
            val items = arrayListOf<String>("添加成员", "添加分组/部门")
            val adapter = ArrayAdapter(activity, R.layout.item_mine_teamlist_textview_list_item, items)
            mListPopup = QMUIListPopup(context, QMUIPopup.DIRECTION_NONE, adapter)
            // The popup size is 250 by 200 dp, converted to pixels for the current screen.
            mListPopup?.create(QMUIDisplayHelper.dp2px(context, 250),
                    QMUIDisplayHelper.dp2px(context, 200), AdapterView.OnItemClickListener { _, _, position, _ ->
                // The member form needs the lists of the team's reply: before one has come, the
                // tap opens nothing.
                if (position == 0 && deptOriginalData != null) {
                    // A fresh, empty ColleagueModel is passed for a new member, together with the
                    // raw role, department and status lists from the last reply.
                    val fargment = TeamListUserFormFragment()
                    fargment.delegate = WeakReference(this)
                    fargment.colleagueModel = UserColleagueVo.ColleagueModel()
                    fargment.roleList = roleOriginalData
                    fargment.deptList = deptOriginalData
                    fargment.statusList = statusOriginalData
                    (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(fargment)
                } else if (position == 1) {
                    val fargment = TeamListDeptFormFragment()
                    fargment.delegate = WeakReference(this@TeamListFragment)
                    // An empty map is passed, while the header edit icon passes the department's
                    // id and name.
                    fargment.modelData = mutableMapOf()
                    (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(fargment)
                }
                // Runs for every position, including a tap on the member item before any data has
                // arrived.
                mListPopup?.dismiss()
            })
        }
    }
    // endregion 弹框

    private fun viewListInit() {

        // Header rows are UserColleagueVo objects built with the header flag, deptId and deptName;
        // member rows wrap a ColleagueModel in t.
        mAdapter = object : BaseSectionQuickAdapter<UserColleagueVo, BaseViewHolder>(R.layout.item_mine_teamlist_item, R.layout.item_mine_teamlist_header, recordList) {
            override fun convertHead(helper: BaseViewHolder?, item: UserColleagueVo?) {

                // Holders are not recycled, so the edit icon shown only for admins, and the gray
                // background set only for non-normal members, cannot carry over to another row.
                helper?.setIsRecyclable(false)
                helper?.setText(R.id.tv_deptName, item?.header)

                // 管理员才能进入编辑部门
                if (FeaturePermissionHelper.hasAdminFeatures()) {
                    helper?.setVisible(R.id.image_item_teamlist_dept_edit, true)
                            ?.addOnClickListener(R.id.image_item_teamlist_dept_edit)
                }
            }

            override fun convert(helper: BaseViewHolder, item: UserColleagueVo) {
                helper.setIsRecyclable(false)
                // A null or blank name becomes "未知", and its first character feeds the index
                // letter: "" gives "未" and "Ann" gives "A". The name field itself still shows the
                // raw name.
                val name = item.t?.name.takeUnless { it.isNullOrBlank() } ?: "未知"
                val firstWord = name.substring(0, 1)
                // Looks up the role by roleId in the cache. A missing cache, a missing role or a
                // missing name all give an empty string.
                val roleName = (roleMapCache?.get(item.t?.roleId) as MutableMap<String, Any?>?)?.get("name")?.toString() ?: ""
                // Only the exact string "NORMAL" counts as normal; a null t or a null status is
                // grayed like any other status.
                val status = item.t?.status == "NORMAL"

                helper.setText(R.id.ll_firstName, firstWord)//  通讯录索引字母栏
                        ?.setText(R.id.tv_name, item.t?.name)//      通讯录用户名
                        ?.setText(R.id.tv_phone, item.t?.phone)//    通讯录电话号码
                        ?.setText(R.id.ll_roleName, roleName)//      通讯录-角色名

                // 管理员才能进入编辑用户
                if (FeaturePermissionHelper.hasAdminFeatures()) {
                    helper.setVisible(R.id.image_item_teamlist_edit, true)
                            ?.addOnClickListener(R.id.image_item_teamlist_edit)
                }

                // 非正常状态，置灰提示
                if (!status) {
                    LogUtils.d(javaClass.toString(), "非正常的item" + item.t!!.name)
                    helper.setBackgroundColor(R.id.rl_list, resources.getColor(R.color.white2))
                            ?.setImageDrawable(R.id.image_item_teamlist_edit, resources.getDrawable(R.drawable.ic_edit_off))
                }
            }
        }

        // 条目内编辑按钮点击
        mAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->

            when (view.id) {
                R.id.image_item_teamlist_dept_edit -> { // 部门编辑按钮

                    // Header rows carry deptId and deptName, which become the department form's id
                    // and name.
                    val item = recordList[position]!!
                    val fargment = TeamListDeptFormFragment()
                    fargment.delegate = WeakReference(this)
                    fargment.modelData = mutableMapOf("id" to item.deptId, "name" to item.deptName)
                    (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(fargment)
                }

                R.id.image_item_teamlist_edit -> { // 成员编辑按钮

                    // The colleague object itself is handed to the form, not a copy.
                    val item = recordList[position]
                    val fargment = TeamListUserFormFragment()
                    fargment.delegate = WeakReference(this)
                    fargment.colleagueModel = item.t
                    fargment.roleList = roleOriginalData
                    fargment.deptList = deptOriginalData
                    fargment.statusList = statusOriginalData
                    (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(fargment)
                }
            }
        }


        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.mine_teamlist_content).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(R.id.mine_teamlist_content).adapter = mAdapter

    }


    /**
     * Always posts the same fixed body and parses the reply as UserColleagueResultVo. No paging
     * parameter is sent.
     */
    private fun requestForList() {


        KYNetwork.postJson(KYApi.queryUserColleague,
                mapOf("noneParams" to 1),
                UserColleagueResultVo::class.java
        ) {

            onAfter {
            }

            // The raw lists are kept so the forms can get them later. A null reply sets all of
            // them to null, and refreshData then empties the list.
            onSuccess { t, call, response ->
                // 保存原始数据
                this@TeamListFragment.deptOriginalData = t?.deptList
                this@TeamListFragment.roleOriginalData = t?.roleList
                this@TeamListFragment.userColleagueOriginalData = t?.userColleagueList
                this@TeamListFragment.statusOriginalData = t?.statusList

                // 初始化数据
                refreshData(userColleagueOriginalData, deptOriginalData, roleOriginalData)

            }
            // On failure the existing rows are left in place; only the spinner is stopped.
            onFail { reason, exception ->
                context?.showToast(reason)
                view?.findViewById<SmartRefreshLayout>(R.id.mine_teamlist_refresh_layout)?.finishRefresh()
            }
        }
    }

    /**
     * 按部门重组数据：每个部门作为一个分组头，其后跟随该部门下的员工，然后刷新列表。
     * 角色缓存只在第一次建立。
     */
    fun refreshData(userColleagueList: List<UserColleagueVo.ColleagueModel>?, deptList: List<Map<String, Any?>>?, roleList: List<Map<String, Any?>>?) {

        // 全部重新请求，再重新赋值 ！！！！！！
        deptMapCache = deptMapCache
        // The department cache is rebuilt on every call, so departments missing from the new reply
        // disappear. If two entries share an id, the later entry replaces the earlier one.
        deptMapCache = mutableMapOf()
        deptList?.forEach {
            deptMapCache?.put(it["id"].toString(), it)
        }
        // 角色不需要清空
        if (roleMapCache == null) {
            roleMapCache = mutableMapOf()
            roleList?.forEach {
                roleMapCache?.put(it["id"].toString(), it)
            }
        }


        // 把部门与成员合并成一个分组列表
        val listData: MutableList<UserColleagueVo> = mutableListOf()
        // 重组数据
        deptMapCache?.values?.forEach {
            LogUtils.i(it)
            // The values must be Gson LinkedTreeMap instances, as parsed from the reply. Any other
            // Map type makes this cast throw.
            it as LinkedTreeMap<String, Any?>
            // 1. 先把部门放进去
            val deptId = it["id"].toString()
            listData.add(UserColleagueVo(true, deptId, it["name"].toString()))
            // 2. 再把每个部门的成员放进去
            if (null != userColleagueList) {
                // The whole colleague list is scanned once per department, so the work grows with
                // departments times colleagues.
                userColleagueList.forEach {
                    LogUtils.i(it)
                    if (it.deptId == deptId) {
                        listData.add(UserColleagueVo(it))
                    }
                }
            }
        }

        // 重新赋值  并  刷新
        recordList.clear()
        recordList.addAll(listData)
        mAdapter.notifyDataSetChanged()

        // 刷新结束 (the view is gone if the screen was left before the reply)
        view?.findViewById<SmartRefreshLayout>(R.id.mine_teamlist_refresh_layout)?.finishRefresh()
    }
}
