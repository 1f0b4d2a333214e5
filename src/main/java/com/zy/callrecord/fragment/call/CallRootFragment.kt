/*
 * A dial-pad screen: a three-column grid of keys builds a phone number in a shared buffer, and
 * each change reformats the top-bar title and re-queries the local call history by number prefix,
 * refilling the list below. Tapping a history row either dials it or opens a detail screen, and
 * the "+" key opens customer creation. Those screens get this fragment as a weak callback so they
 * can trigger onNeedRefresh, which also runs on every onStart to reload history and maybe show an
 * offer dialog. The history adapter is built in onViewCreated and must exist before onLazyInitView
 * attaches it to the list.
 */
package com.zy.callrecord.fragment.call

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.R
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.base.BaseMainFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.customer.CreateFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.greenDao.ZdyDao
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.CallStateEnum
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.model.vo.CustomerVo
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.showToast
import kotlinx.android.synthetic.main.fragment_call_root.*
import org.jetbrains.anko.textColor
import java.lang.ref.WeakReference
import java.util.Date

class CallRootFragment : BaseMainFragment(), NeedRefreshCallback {

    /**
     * Lateinit, assigned in onViewCreated; init0 and toQueryFromNavitedDB touch it, so neither may
     * run before the view is created.
     */
    private lateinit var mAdapter : BaseQuickAdapter<CustomerVo, BaseViewHolder>
    val TAG = "CallRootFragment"
    /**
     * Shown as the title while the buffer is empty, and also compared against the query string in
     * toQueryFromNavitedDB.
     */
    val panelTitle: String = "拨号盘"


    /**
     * Indexed by adapter position together with keysDesc, both in the key adapter and in the click
     * handler, so the two lists must keep the same length and order.
     */
    private var keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "+", "0", "←")
    private var keysDesc = listOf("", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "新增", "", "删除")
    /**
     * Holds only the raw typed digits; the grouping spaces exist only in the title copy built by
     * setTitle.
     */
    private var phone: StringBuffer = StringBuffer("")
    /**
     * The very list object handed to mAdapter; it is refilled in place with clear and addAll so
     * the adapter keeps seeing the same reference.
     */
    private val customerList: MutableList<CustomerVo> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = object : BaseQuickAdapter<CustomerVo, BaseViewHolder>(R.layout.item_call_root_record, customerList) {
            override fun convert(helper: BaseViewHolder?, item: CustomerVo?) {
                helper?.run {
                    val name = item?.name
                    val phone = item?.phone
                    val tip = item?.checkTip
                    val tagName = item?.tagName
                    // A null area falls back to the unknown-area label; the other fields may stay
                    // null and are passed to setText as is.
                    val area = item?.area ?: "未知区域"
                    var lastDate = "客户"
                    val date = Date()
                    date.time = item?.lastDate as Long
                    // A positive lastDate is shown in month-to-minute form; zero or a negative
                    // value leaves the label as "客户".
                    if ((item?.lastDate ?: 0L) > 0) {
                        lastDate = DateStringUtils.dateTimeCoverToString(DateStringUtils.MOTH_TO_MINUTES_FORMAT, date)
                    }
                    // Each of the four call states maps to its own icon; any other value, null
                    // included, uses the customer tab icon.
                    val callTypeRes = when {
                        item?.callType == CallStateEnum.InUnpick -> R.drawable.icon_call_inunpick

                        item?.callType == CallStateEnum.InPick -> R.drawable.icon_call_inpick
                        item?.callType == CallStateEnum.OutUnpick -> R.drawable.icon_call_outunpick
                        item?.callType == CallStateEnum.OutPick -> R.drawable.icon_call_outpick
                        else -> R.drawable.icon_tab_cus_on
                    }
                    helper.setImageResource(R.id.iv_type, callTypeRes)

                    // A real name shows name, tip, phone, area and tag in their own slots. A blank
                    // name or "陌生人" moves the phone into the name slot and shifts area and tag up
                    // one slot each.
                    if (!name.isNullOrBlank() && name != "陌生人") {
                        helper.setText(R.id.tv_name, name)
                        helper.setText(R.id.tv_phone_state, tip)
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
                    helper.setText(R.id.tv_call_root_reocrd_date, lastDate)
                    // Registering both halves as child views is what routes their taps to the
                    // setOnItemChildClickListener in init0.
                    helper.addOnClickListener(R.id.ll_call_root_record_left)
                    helper.addOnClickListener(R.id.ll_call_root_record_right)
                }
            }
        }


    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // Called before init0 so the bar shows panelTitle before any key is pressed.
        setTitle()
        init0()
    }

    private fun init0() {

        val callKeyAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_call_key, keys) {
            var num: Int = 0
            override fun convert(helper: BaseViewHolder?, item: String?) {
                helper?.run {
                    this.setText(R.id.tv_name, item)
                            .setText(R.id.tv_name_english, keysDesc[layoutPosition])
                            .setVisible(R.id.line_right, layoutPosition % 3 != 2)
                    num++
                }
            }
        }

        // With twelve keys, three spans give four rows.
        rcv_keys.layoutManager = StaggeredGridLayoutManager(3, RecyclerView.VERTICAL)
        rcv_keys.adapter = callKeyAdapter
        // "+" opens customer creation and "←" drops the last digit. Any other key appends its
        // label, then redraws the title and re-queries.
        callKeyAdapter.setOnItemClickListener { adapter, view, position ->
            if (keys[position] == "+") {
                addCustomer()
            } else if (keys[position] == "←") {
                deletePhone(false)
            } else {
                phone.append(keys[position])
                setTitle()
                toQueryFromNavitedDB()
            }
        }

        rcv_records.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcv_records.adapter = mAdapter

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when(view.id){
                R.id.ll_call_root_record_left->{
                    // A null phone is dialed as an empty string.
                    CallPhoneUtils().toCall(context,customerList[position]?.phone ?: "",null)
                }
                R.id.ll_call_root_record_right->{
                    val frag = RecordDetailFragment()
                    // The detail screen holds this fragment weakly so it can ask for a history
                    // reload through onNeedRefresh.
                    frag.delegate = WeakReference<NeedRefreshCallback>(this)
                    val customerVo = customerList[position]
                    // Only phone, name, tag and deleted flag are copied from the row into the
                    // model passed on.
                    val customerM = CustomerM()
                    customerM.phone      = customerVo.phone
                    customerM.name       = customerVo.name
                    customerM.tagId      = customerVo.tagId
                    customerM.tagName    = customerVo.tagName
                    customerM.deleted    = customerVo.deleted
                    frag.customerM = customerM
                    (parentFragment as MainFragment).start(frag)
                }
            }
        }

        iv_call.setOnClickListener {
            callPhone()
        }

    }

    override fun onNeedRefresh() {
        // Handler() binds to the calling thread's looper. Called from onStart, both steps run on
        // the main thread after 100 ms, unless the view is gone by then (e.g. the activity was
        // recreated).
        Handler().postDelayed(object : Runnable {
            override fun run() {
                view ?: return
                LogUtils.d(TAG, "onNeedRefresh 显示通话记录 100毫秒 toQueryFromNavitedDB")
                showPackage()
                toQueryFromNavitedDB()
            }
        }, 100)
    }

    override fun onStart() {
        LogUtils.d(TAG, "onStart")
        super.onStart()

        // Runs on every start, so coming back from a child screen reloads the history.
        onNeedRefresh()
    }

    fun callPhone() {
        if (phone.isEmpty()) {
            context?.run {
                showToast(this, "拨打号码不能为空")
            }
            return
        }

        // When the overlay check returns false, nothing is dialed and the typed number stays.
        if (!(MainActivity.mainContext as MainActivity).setCanDrawOverlays()) {
            return
        }

        val callPhoneUtils = CallPhoneUtils()
        callPhoneUtils.toCall(context, phone.toString(), null)
        // Clearing after the call also resets the title and reloads the full history.
        deletePhone(true)
    }

    private fun addCustomer() {
        val frag = CreateFragment()
        frag.delegate = WeakReference<NeedRefreshCallback>(this)
        (parentFragment as MainFragment).start(frag)

    }

    /**
     * true clears the whole buffer and false removes one trailing digit. An empty buffer returns
     * early, with no redraw and no query.
     */
    private fun deletePhone(tf: Boolean) {
        if (phone.isEmpty())
            return
        when {
            tf -> phone.setLength(0)
            else -> phone.delete(phone.length - 1, phone.length)
        }
        setTitle()
        toQueryFromNavitedDB()
    }


    private fun toQueryFromNavitedDB() {
        LogUtils.d(TAG, "toQueryFromNavitedDB 显示通话记录 $phone")
        var query: String? = phone.toString()

        // Prefix match on the typed digits; null loads the whole history
        if (panelTitle == query || "" == query) {
            query = null
        } else {
            // Typing 1, 3, 8 gives the pattern "138%", so every record whose number starts with
            // 138 matches.
            query += "%"
        }


        // The lookup runs on the calling thread. Only the adapter notification is posted to the UI
        // thread, after the list has been refilled.
        val data = ZdyDao.queryHistoryFromNativedDB(UserManager.userId, query)
        customerList.clear()
        customerList.addAll(data)
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun setTitle() {
        LogUtils.d(TAG, "setTitle phone $phone")
        var title: String?

        if (phone.isEmpty()) {
            title = panelTitle
            val titleView = top_bar.setTitle(title)
            titleView.setTextSize(20f)
            titleView.textColor = Color.WHITE
            // Drops the clear button when the buffer becomes empty.
            top_bar.removeAllRightViews()
        } else {
            title = phone.toString()
            // Split the digits into groups depending on the number prefix
            if ((title.length > 1 && title.substring(0, 2) == "01") || (title.length > 1 && title.substring(0, 2) == "02")) {
                title = when {
                    // "01012345678" becomes "010 1234 5678", and "0101" becomes "010 1".
                    title.length > 7 -> "${title.substring(0, 3)} ${title.substring(3, 7)} ${title.substring(7, title.length)}"
                    title.length > 3 -> "${title.substring(0, 3)} ${title.substring(3, title.length)}"
                    else -> title
                }
            } else if (title.substring(0, 1) == "0") {
                title = when {
                    // "075512345678" becomes "0755 1234 5678", and "0755123" becomes "0755 123".
                    title.length > 7 -> "${title.substring(0, 4)} ${title.substring(4, 8)} ${title.substring(8, title.length)}"
                    title.length > 4 -> "${title.substring(0, 4)} ${title.substring(4, title.length)}"
                    else -> title
                }
            } else if (title.substring(0, 1) == "1") {
                LogUtils.d(TAG, "setTitle oldPhone.length ${title.length}")
                title = when {
                    // "13812345678" becomes "138 1234 5678".
                    title.length > 7 -> "${title.substring(0, 3)} ${title.substring(3, 7)} ${title.substring(7, title.length)}"
                    title.length > 3 -> "${title.substring(0, 3)} ${title.substring(3, title.length)}"
                    else -> title
                }
            } else {
                title = when {
                    // "95588" becomes "9558 8"; four or fewer digits are shown unchanged.
                    title.length > 4 -> "${title.substring(0, 4)} ${title.substring(4, title.length)}"
                    else -> title
                }
            }




            val titleView = top_bar.setTitle(title)
            titleView.setTextSize(28f)
            // Counts the raw digits, not the spaced title, so exactly eleven digits turn the title
            // green.
            if (phone.length == 11) {
                titleView.textColor = Color.GREEN
            } else {
                titleView.textColor = Color.WHITE
            }

            // Added when the first digit is typed. Deleting back to one digit removes all right
            // views first, so the button is never added twice.
            if (phone.length == 1) {
                top_bar.removeAllRightViews()
                val clearTvMain = top_bar.addRightTextButton("清空", 0)
                clearTvMain.setOnClickListener {
                    deletePhone(true)
                }
            }

        }
    }

    private fun showPackage() {
        val adminA = FeaturePermissionHelper.hasAdminFeatures()
        // A null user info makes the comparison false, so no dialog appears.
        val isLock = "LOCK" == UserManager.shared.currentUserInfo?.entStatus

        var s = SPTool.get("call_record_package_is_show","")
        // The flag counts as unset while the stored value is blank, and the default is "".
        val packageIsShow = s.isBlank()

        // The dialog appears only when admin features, a "LOCK" enterprise status and an unset
        // flag all hold.
        if (adminA && isLock && packageIsShow) {
            QMUIDialog.MessageDialogBuilder(MainActivity.mainContext!!).setTitle("首次开通优惠")
                    .setMessage("恭喜您！获得最新的首次开通优惠套餐资格，请前去领取！")
                    .setCanceledOnTouchOutside(false)
                    .addAction("确定") { dialog, index ->
                        val frag = AccountFirstFragment()
                        (parentFragment as MainFragment).start(frag)
                        // Dismissed after the account screen has been started.
                        dialog.dismiss()
                    }.show()
        }

    }


}
