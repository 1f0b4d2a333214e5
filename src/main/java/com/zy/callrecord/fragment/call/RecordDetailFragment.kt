/*
 * Shows one customer, picked by phone number, in a two-page pager: page 0 holds the stored profile
 * and page 1 their call records, newest first. customerM must be set with a non-blank phone before
 * the view is created, because every query keys on it and the current UserManager.userId.
 * getCustInfoFromLocal refreshes customerM and recordList from the local greenDAO session, and the
 * pages read them when they are built. The edit screen is handed this fragment as its delegate, so
 * onNeedRefresh can reload and rebuild both pages.
 */
package com.zy.callrecord.fragment.call

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundRelativeLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.customer.CreateFragment
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.greenDao.greenModel.CallRecordDB
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.CallStateEnum
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.getCallType
import com.zy.callrecord.utils.showToast
import com.zy.callrecord.utils.toDateAndTime
import com.zy.callrecord.utils.toTime
import com.zy.callrecord.widgets.RecordPlayer

import java.lang.ref.WeakReference

class RecordDetailFragment : BaseBackFragment(), NeedRefreshCallback {
    val TAG = "RecordDetailFragment"

    var customerM: CustomerM? = null

    /**
     * Called from the top bar's back button so the opening screen can refresh. It is held weakly,
     * so this screen does not keep the opener alive.
     */
    var delegate: WeakReference<NeedRefreshCallback>? = null

    /**
     * Read by getCustInfoFromLocal, the records page adapter and the item click handler, which
     * indexes it by adapter position. All three must agree on the same newest-first order.
     */
    private val recordList: MutableList<CallRecordDB> by lazy {
        mutableListOf<CallRecordDB>()
    }
    private lateinit var mAdapter: PagerAdapter

    /**
     * Created on first access, which needs an attached context. One player serves every row, so
     * isPlaying can refuse a second recording while one is playing.
     */
    private val mRecordPlayer:RecordPlayer by lazy { RecordPlayer(context!!) }

    /**
     * Runs after the edit screen saves. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged makes the pager destroy and re-create both pages from the reloaded
     * data.
     */
    override fun onNeedRefresh() {
        getCustInfoFromLocal()
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_detail, container, false)
    }

    /**
     * Leaving by the top bar's button or by the back key stops and releases the player. Touching
     * mRecordPlayer here creates it if it was never used.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRecordPlayer.stop()
        mRecordPlayer.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("客户信息").textSize = 20F
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setBackgroundDividerEnabled(false)
        // Without a phone number, none of the queries below can find the customer, so the screen
        // shows a toast and leaves.
        if (customerM == null || customerM?.phone.isNullOrBlank()) {
            LogUtils.e(TAG, "onViewCreated：参数异常")
            showToast(this,"参数异常"){_mActivity.onBackPressed()}
            return
        }

        // Loads before the adapter exists, so the first pages are built from stored data rather
        // than only from what the caller passed in.
        getCustInfoFromLocal()

        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("编辑", 0)
        // the edit button added above carries the id 0
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).findViewById<View>(0).setOnClickListener {
            // Hands the same customerM object to the editor and registers this fragment, so a save
            // comes back through onNeedRefresh.
            val f = CreateFragment()
            f.customerM = customerM
            f.delegate = WeakReference(this@RecordDetailFragment)

            (activity?.supportFragmentManager?.fragments?.get(0) as MainFragment).start(f)
        }
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().apply {
            // Leaving asks the opening screen to refresh; onDestroy stops and releases the player.
            setOnClickListener {
                _mActivity.onBackPressed()
                delegate?.get()?.onNeedRefresh()
            }
        }
        requireView().findViewById<QMUIRoundRelativeLayout>(R.id.rl_call).setOnClickListener {
            if (customerM?.phone.isNullOrEmpty()) {
                context?.let { showToast(it, "电话不能为空") }
                return@setOnClickListener
            }
            // The empty check just above makes both non-null assertions hold when this line runs.
            CallPhoneUtils().toCall(context, customerM!!.phone!!, null)
        }

        // There are two fixed pages. Position 0 inflates and fills the info layout, and any other
        // position fills the records layout.
        mAdapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) "基本资料" else "处理记录"
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val v = if (position == 0) this@RecordDetailFragment.layoutInflater.inflate(R.layout.page_customer_info, container, false)
                else this@RecordDetailFragment.layoutInflater.inflate(R.layout.page_customer_record, container, false)
                if (position == 0)
                    this@RecordDetailFragment.refreshInfo(v)
                else
                    this@RecordDetailFragment.refreshRecords(v)
                container.addView(v)

                return v
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun getCount() = 2

            // POSITION_NONE marks every page as stale, so a data change always rebuilds the pages
            // instead of keeping the old views.
            override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE
        }
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = mAdapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * Name, initial and phone are written to views found through requireView(), which lie outside
     * the page. Status, contact time and tag are written into the page view passed in.
     */
    private fun refreshInfo(view: View) {
        LogUtils.e(TAG, "refreshInfo：${Gson().toJson(customerM)}")
        // A blank name is replaced in customerM itself, so the editor opened later also receives
        // the placeholder.
        if (customerM?.name.isNullOrBlank()) {
            customerM?.name = "陌生人"
        }
        requireView().findViewById<TextView>(R.id.tv_name).text = customerM?.name
        // The name is non-blank at this point, so first() has a character to read; for example
        // "alice" shows "A".
        requireView().findViewById<QMUIRoundButton>(R.id.btn_name_first).text = customerM?.name?.first()?.toUpperCase()?.toString()
        requireView().findViewById<TextView>(R.id.tv_phone).text = customerM?.phone
        // A deleted flag of 1 picks the deleted label, and any operateType other than 1 appends
        // the pending-upload marker. For example, deleted=1 with operateType=2 gives both parts.
        var s = if (customerM?.deleted == 1) "状态：" + "已删除" else "状态：" + "正常"
        s = if (customerM?.operateType != 1) "$s 待上传" else s
        view.findViewById<TextView>(R.id.tv_status).text = s
        view.findViewById<TextView>(R.id.tv_lastContactTime).apply {
            // A blank value, the literal text "null" and this fixed timestamp all count as never
            // contacted.
            if (customerM?.lastContactTime.isNullOrBlank() || customerM?.lastContactTime == "null" || customerM?.lastContactTime == "1970-01-01 08:00:00") {
                text = "联系：最近未有效联系过"
            } else {
                text = "联系：" + customerM?.lastContactTime
            }
        }
        view.findViewById<TextView>(R.id.tv_tag).apply {
            val tagId = customerM?.tagId
            if (tagId.isNullOrBlank()) {
                text = "标签：暂无"
            } else {
                // The tag is scoped to the current user and takes the first match. A tag id that
                // matches nothing shows "?" instead of hiding the line.
                val tag =
                    App.mDaoSession.tagDBDao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId)).where(TagDBDao.Properties.TagId.eq(customerM?.tagId)).list().firstOrNull()
                if (tag != null) {
                    text = "标签：" + tag.tagName
                } else {
                    text = "标签：?"
                }
            }

        }
    }

    /**
     * Called each time the records page is instantiated, so each rebuild gets a fresh adapter over
     * recordList.
     */
    private fun refreshRecords(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(com.zy.callrecord_release.R.id.rcv_records)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val recordAdapter = object : BaseQuickAdapter<CallRecordDB, BaseViewHolder>(R.layout.item_record_detail, recordList) {
            override fun convert(helper: BaseViewHolder?, item: CallRecordDB?) {
                val callType = item?.getCallType()
                // Any call type outside the four known states falls back to a generic icon.
                val icon = when (callType) {
                    CallStateEnum.InUnpick -> R.drawable.icon_call_inunpick
                    CallStateEnum.InPick -> R.drawable.icon_call_inpick
                    CallStateEnum.OutUnpick -> R.drawable.icon_call_outunpick
                    CallStateEnum.OutPick -> R.drawable.icon_call_outpick
                    else -> R.drawable.icon_tab_cus_on
                }


                helper?.setText(R.id.tv_time, item?.getDate()?.toString().toDateAndTime())
                    ?.setText(R.id.tv_duration, "时长：${item?.getDuration()?.toString().toTime()}")
                    ?.setText(R.id.tv_type, callType?.value)
                    ?.setImageResource(R.id.iv_type, icon)
                // The voice button's visibility and click are set only for rows with a voice path.
                // It is shown only for answered calls, incoming or outgoing.
                if (!item?.getVoicePath().isNullOrBlank()) {
                    helper?.setVisible(R.id.iv_voice, callType ==
                            CallStateEnum.OutPick || callType == CallStateEnum.InPick)
                        ?.addOnClickListener(R.id.iv_voice)
                }
            }
        }
        recyclerView.adapter = recordAdapter
        // The position comes from the adapter and is used directly as an index into recordList.
        recordAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_voice -> {
                    val rc = recordList[position]
                    if (rc.getVoicePath().isNullOrEmpty()) {
                        context?.let { showToast(it, "未匹配到录音") }
                    } else {
                        try {
                            // A busy player refuses the request instead of switching recordings.
                            if (mRecordPlayer.isPlaying()) {
                                Toast.makeText(
                                    context,
                                    "正在播放其他录音中",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    "播放录音：" + rc.getVoicePath(),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The path must be set before start. The page's root view is
                                // passed to the player.
                                mRecordPlayer.path = rc.getVoicePath()
                                mRecordPlayer.start(rootView)
                            }
                        } catch (e: Exception) {
                            context?.let { showToast(it, "播放异常，请检查录音文件") }
                            e.printStackTrace()
                        }
                    }

                }
            }
        }
    }

    private fun getCustInfoFromLocal() {
        // Clearing the session drops greenDAO's cached entities, so the queries below return rows
        // as they are now stored, including edits just saved.
        App.mDaoSession.clear()
        val customerDB =
            App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(ServiceCustomerDBDao.Properties.Phone.eq(customerM?.phone))
                .where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId)).list().firstOrNull()
        // With no stored customer, customerM keeps whatever values the caller supplied.
        if (null != customerDB) {
            customerM?.name = customerDB.name
            customerM?.tagId = customerDB.tagId
            customerM?.lastContactTime = customerDB.lastContactTime
            customerM?.operateType = customerDB.operateType
            customerM?.deleted = customerDB.deleted

            LogUtils.d(TAG, "getCustInfoFromLocal 客户信息：" + Gson().toJson(customerDB))
        }
        // Records for this phone and user, ordered by Date descending.
        val records =
            App.mDaoSession.callRecordDBDao.queryBuilder().where(CallRecordDBDao.Properties.Phone.eq(customerM?.phone))
                .where(CallRecordDBDao.Properties.UserId.eq(UserManager.userId)).orderDesc(CallRecordDBDao.Properties.Date).list()
        // The list is a val that the records adapter was built from, so it is refilled in place
        // rather than replaced.
        recordList.clear()
        recordList.addAll(records)
    }
}
