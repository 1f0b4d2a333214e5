/*
 * Builds the "mine" tab: it shows the logged-in user's details, routes each row tap to a sub-page
 * pushed by the parent MainFragment, and handles logout. Views are wired once in onLazyInitView
 * through viewInit. onNeedRefresh is the repeatable entry point. It re-applies admin feature
 * visibility, then after a short delay reloads the statistics figures from the server and the
 * unhandled call-record badge from the local greenDAO database. Every asynchronous path checks
 * that the fragment's view still exists before it touches widgets, because requireView throws once
 * the view is destroyed.
 */
package com.zy.callrecord.fragment.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.App
import com.zy.callrecord.LaunchActivity
import com.zy.callrecord.R
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.base.BaseMainFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.customer.CustomerRootFragment
import com.zy.callrecord.greenDao.CallRecordDBDao
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.helper.ServiceHelper
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showToast

/**
 * Hosted inside MainFragment. Most click handlers cast parentFragment to MainFragment to push a
 * new page, so this fragment must stay a child of MainFragment, or the cast throws
 * ClassCastException.
 */
class MineRootFragment : BaseMainFragment(), NeedRefreshCallback {

    val TAG = "MineRootFragment"
    /**
     * Sent as the rangeType field of the statistics request. It is initialised to the first code
     * in timeTypeArray, and nothing shown here reassigns it, so every request uses that code.
     */
    private var queryTimeType = "TD"

    val timeTypeArray:Array<String> = arrayOf("TD", "YD", "TW", "LW", "TM", "LM")

    override fun onCreateView(
        inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine_root, container, false)
    }

    /**
     * Runs once, when the tab is first shown. Listeners and user fields are set here rather than
     * in onViewCreated, so they are bound only if the tab is actually opened.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        LogUtils.i(TAG, "我也被惰性加载了")
        viewInit()
    }

    /**
     * Feature visibility is applied at once, but the network and database reads are deferred 500
     * ms, which lets this callback return before that work starts.
     */
    override fun onNeedRefresh() {
        //判断功能权限，并据此进行改变显示
        featurePermissionInit()
        Handler().postDelayed({
            // The delayed block may fire after the fragment's view is destroyed. Returning here
            // avoids requireView throwing IllegalStateException inside requestForMyWork and
            // init_callContact_tips.
            view ?: return@postDelayed // the view is gone
            requestForMyWork()
            init_callContact_tips()
        }, 500)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Passes the management row and the admin label to FeaturePermissionHelper.adminFeatures,
     * which decides their display from the user's feature permissions. Because it calls
     * requireView, it must run only while the view exists.
     */
    private fun featurePermissionInit() {
        //判断功能权限
        FeaturePermissionHelper.adminFeatures(requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_manage))
        FeaturePermissionHelper.adminFeatures(requireView().findViewById<TextView>(R.id.tv_admin))
    }

    /**
     * One-time binding of the top bar, user fields and click listeners. It reads
     * UserManager.userInfo at that moment, so later changes to the user info are not shown until
     * the view is recreated.
     */
    private fun viewInit() {

        val topBar = requireView().findViewById<QMUITopBarLayout>(R.id.top_bar);
        val topBarTitle = topBar.setTitle("我的");
        topBarTitle.textSize = 20.0f

        val userInfo = UserManager.userInfo
        LogUtils.d(TAG, "onViewCreated user:" + Gson().toJson(userInfo))
        requireView().findViewById<TextView>(R.id.tv_userName).setText(userInfo?.name)
        requireView().findViewById<TextView>(R.id.tv_userPhone).setText(userInfo?.phone)
        requireView().findViewById<TextView>(R.id.tv_entName).setText(userInfo?.entName)
        // The literal is on the left, so a null userInfo or entStatus simply skips the block. Both
        // lock widgets are only ever made visible here and never hidden again, so they keep
        // whatever visibility the layout gives them otherwise.
        if ("LOCK" == userInfo?.entStatus) {
            requireView().findViewById<TextView>(R.id.tv_entStatus).visibility =
                    View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_ent_lock_tip).visibility =
                    View.VISIBLE
        }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_info)
                .setOnClickListener {
                    val frag = UserInfoFragment()
                    // Unlike the other handlers, this one reaches MainFragment as the first
                    // fragment in the activity's fragment manager. If index 0 is not a
                    // MainFragment, the cast throws. If the list is empty, get(0) throws.
                    var pFrag: MainFragment =
                            activity?.supportFragmentManager?.fragments?.get(0) as MainFragment
                    pFrag.start(frag)
                }

        // The lock tip, btn_account and the account row all open a new AccountFirstFragment, so a
        // locked enterprise is routed to the same account page.
        requireView().findViewById<LinearLayout>(R.id.ll_ent_lock_tip)
                .setOnClickListener {
                    val frag = AccountFirstFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        requireView().findViewById<QMUIButton>(R.id.btn_account)
            .setOnClickListener {
                val frag = AccountFirstFragment()
                (parentFragment as MainFragment).start(frag)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_callContact)
            .setOnClickListener {
                val frag = CallReocrdListFragment()
                (parentFragment as MainFragment).start(frag)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_customer)
            .setOnClickListener {
                val frag = CustomerRootFragment()
                (parentFragment as MainFragment).start(frag)
            }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_honor)
                .setOnClickListener {
                    val frag = HonorsListFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_account)
                .setOnClickListener {
                    val frag = AccountFirstFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_team)
                .setOnClickListener {
                    val frag = TeamListFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_settings)
                .setOnClickListener {
                    val frag = SettingsFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_about_info)
                .setOnClickListener {
                    val frag = AboutInfoFragment()
                    (parentFragment as MainFragment).start(frag)
                }

        // Logout asks for confirmation first. Only the confirm action clears local account data
        // and stops the main service; cancel just closes the dialog.
        requireView().findViewById<QMUIButton>(R.id.tv_logout)
                .setOnClickListener {
                    val builder = QMUIDialog.MessageDialogBuilder(context)
                    builder.setTitle("操作提醒")
                            .setMessage("确认注销退出系统吗？")
                            .addAction("取消", { dialog, _ ->
                                dialog.dismiss()
                            })
                            .addAction("确定", { dialog, _ ->
                                UserManager.shared.clearLocalAccountInfo()
                                ServiceHelper.stopMainService(context)
                                dialog.dismiss()
                                val intent = Intent(context, LaunchActivity::class.java)
                                // CLEAR_TASK together with NEW_TASK starts LaunchActivity in a
                                // fresh task and removes every existing activity from the back
                                // stack, so Back cannot return to the logged-in screens. The
                                // explicit finish that follows closes the host activity as well.
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                _mActivity.finish()
                            })
                            .show()
                }

        requireView().findViewById<LinearLayout>(R.id.ll_fg_mine_statistics)
            .setOnClickListener {
                showStatisticsH5WebView()
            }
    }

    /**
     * Asks the server for the current and previous figures of one range type and writes each value
     * plus its difference into paired TextViews. onFail only logs the error and shows a toast, so
     * the last shown numbers stay on screen.
     */
    private fun requestForMyWork() {
        val map = mapOf<String, String?>("rangeType" to queryTimeType)
        KYNetwork.postJson(KYApi.queryMyStatistics, map, MutableMap::class.java) {
            onAfter {
            }
            // The callback can arrive after the view is destroyed. The early return on a null view
            // keeps the requireView calls below from throwing.
            onSuccess { data: MutableMap<*, *>?, msg: String, code: Int ->
                view ?: return@onSuccess // the view is gone

                LogUtils.d(TAG, "requestForMyWork result:" + Gson().toJson(data))

                val allCallCount = data?.get("allCallCount")
                val preAllCallCount = data?.get("preAllCallCount")
                val callOutCount = data?.get("callOutCount")
                val preCallOutCount = data?.get("preCallOutCount")
                val callOutTimeLength = data?.get("callOutTimeLength")
                val preCallOutTimeLength = data?.get("preCallOutTimeLength")

                val allClueCount = data?.get("allClueCount")
                val preAllClueCount = data?.get("preAllClueCount")
                val callClueCount = data?.get("callClueCount")
                val preCallClueCount = data?.get("preCallClueCount")

                // The response is an untyped map, and Gson parses JSON numbers in such a map as
                // Double. Each value is therefore turned into text, parsed as a double and rounded
                // to a Long. For example, 12.0 becomes 12 and 7.6 becomes 8.
                val callOutTimeLengthLong = Math.round(java.lang.String.valueOf(callOutTimeLength).toDouble())
                val preCallOutTimeLengthLong = Math.round(java.lang.String.valueOf(preCallOutTimeLength).toDouble())
                val allCallCountLong = Math.round(java.lang.String.valueOf(allCallCount).toDouble())
                val preAllCallCountLong = Math.round(java.lang.String.valueOf(preAllCallCount).toDouble())
                val callOutCountLong = Math.round(java.lang.String.valueOf(callOutCount).toDouble())
                val preCallOutCountLong = Math.round(java.lang.String.valueOf(preCallOutCount).toDouble())

                val allClueCountLong = Math.round(java.lang.String.valueOf(allClueCount).toDouble())
                val preAllClueCountLong = Math.round(java.lang.String.valueOf(preAllClueCount).toDouble())
                val callClueCountLong = Math.round(java.lang.String.valueOf(callClueCount).toDouble())
                val preCallClueCountLong = Math.round(java.lang.String.valueOf(preCallClueCount).toDouble())

                requireView().findViewById<TextView>(R.id.tv_call_out_time_length).text =
                        DateStringUtils.longTimeCoverToNickString(callOutTimeLengthLong)
                // For the duration, the sign is written explicitly from subTime, and the signed
                // difference is passed to longTimeCoverToNickString for formatting. For example,
                // 600 now against 900 before gives subTime -300, and the "-" branch is taken.
                val subTime = callOutTimeLengthLong - preCallOutTimeLengthLong
                val TimeDiffString = "昨日" + (if (subTime < 0) "-" else "+") +
                        DateStringUtils.longTimeCoverToNickString(subTime)
                requireView().findViewById<TextView>(R.id.tv_call_out_time_length_pre).text =
                        TimeDiffString

                requireView().findViewById<TextView>(R.id.tv_all_call_count).text =
                        allCallCountLong.toString()
                val allCallDiff = allCallCountLong - preAllCallCountLong
                // Long.toString already prints a leading minus for negative values, so only
                // non-negative differences get "+" added. For example, 12 against 15 gives "-3",
                // 15 against 12 gives "+3", and equal counts give "+0".
                val allCallDiffString = "昨日" + (if (allCallDiff < 0) "" else "+") +
                        allCallDiff.toString()
                requireView().findViewById<TextView>(R.id.tv_all_call_count_pre).text =
                        allCallDiffString


                requireView().findViewById<TextView>(R.id.tv_call_out_count).text =
                        callOutCountLong.toString()
                val callCountDiff = callOutCountLong - preCallOutCountLong
                val callCountDiffString = "昨日" + (if (callCountDiff < 0) "" else "+") +
                        callCountDiff.toString()
                requireView().findViewById<TextView>(R.id.tv_call_out_count_pre).text =
                        callCountDiffString


                requireView().findViewById<TextView>(R.id.tv_all_clue_count).text =
                        allClueCountLong.toString()
                val allClueDiff = allClueCountLong - preAllClueCountLong
                val allClueDiffString = "昨日" + (if (allClueDiff < 0) "" else "+") +
                        allClueDiff.toString()
                requireView().findViewById<TextView>(R.id.tv_all_clue_count_pre).text =
                        allClueDiffString


                requireView().findViewById<TextView>(R.id.tv_call_clue_count).text =
                        callClueCountLong.toString()
                val callClueDiff = callClueCountLong - preCallClueCountLong
                val callClueDiffString = "昨日" + (if (callClueDiff < 0) "" else "+") +
                        callClueDiff.toString()
                requireView().findViewById<TextView>(R.id.tv_call_clue_count_pre).text =
                        callClueDiffString
            }
            onFail { error: String, code: Int ->
                LogUtils.d(TAG, "requestForMyWork error:$error")
                context?.let { showToast(it, error) }
            }
        }
    }


    private fun showStatisticsH5WebView(){
        // The endpoint receives a single placeholder parameter. The "url" value of the reply is
        // opened in BrowserActivity through the intent's data URI. Failures are only logged and
        // shown as a toast, and nothing is opened.
        KYNetwork.postJson(KYApi.getStatisticsWebUrl, mapOf("nullParams" to ""), MutableMap::class.java) {
            onSuccess {  data: MutableMap<*, *>?, _, _ ->
                val urlStr = java.lang.String.valueOf(data?.get("url"))
                val intent = Intent(context, BrowserActivity::class.java)
                intent.data = Uri.parse(urlStr)
                startActivity(intent)
            }
            onFail { error, _ ->
                LogUtils.d(TAG, "getStatisticsWebUrl error:$error")
                context?.let { showToast(it, error) }
            }
        }
    }

    //更新通话记录相关红点
    private fun init_callContact_tips(){
        // Clearing the session's cached entities makes the query below read rows from the
        // database. Without it, records changed elsewhere could be served from the session's
        // cache.
        App.mDaoSession.clear()
        // Matches the current user's records whose OperateType is 0 or lower. limit(1) is enough
        // because only the existence of at least one such row decides whether the badge is shown.
        val redQuery = App.mDaoSession.callRecordDBDao.queryBuilder()
                .where(CallRecordDBDao.Properties.UserId.eq(UserManager.userId))
                .where(CallRecordDBDao.Properties.OperateType.le(0))
                .limit(1)

            //存在未操作的通话记录时显示提示
        if(redQuery.list().size > 0) {
            requireView().findViewById<TextView>(R.id.tv_record_tips).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tv_record_tips).visibility = View.GONE
        }
    }

}
