/*
 * Shows the account screen, which is either an enterprise resource summary or a picker of
 * purchasable packages paid through WeChat Pay. Each resume calls myEntResources, and its status
 * reply picks the view: LOCK and NORMAL switch panels, STOP only retitles. The package view
 * registers six fixed cards, builds the detail list adapter, then fetches packages. Once they
 * arrive, the list is padded to six and the first card is selected. Selecting a card refills the
 * shared details list and rebinds the adapter, and the buy button places an order whose signed
 * reply becomes a WeChat PayReq.
 */
package com.zy.callrecord.fragment.mine

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.model.vo.AccountPackageDetailVo
import com.zy.callrecord.model.vo.AccountPackageVo
import com.zy.callrecord.model.vo.EnterpriseResorcesVo
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.network.postJsonList
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast

import org.jetbrains.anko.textColor

class AccountFirstFragment : BaseBackFragment() {

    val TAG = "AccountFirstFragment"

    /**
     * Created in viewListInit; selectPackages calls notifyDataSetChanged on it, so viewListInit
     * must run before any package is selected, which viewInit_Package guarantees by calling it
     * before requestForPackages.
     */
    private lateinit var mAdapter : BaseQuickAdapter<AccountPackageDetailVo,BaseViewHolder>

    /**
     * Parallel lists for the six package cards: entry i in each belongs to the same card, in the
     * order viewInit_Package adds them, and viewPackagesInit and selectPackages index them 0..5
     * directly.
     */
    private val llPackages = mutableListOf<LinearLayout>()
    private val tvTitles = mutableListOf<TextView>()
    private val tvNowPrices = mutableListOf<TextView>()
    private val tvOldPrices = mutableListOf<TextView>()

    /**
     * Server packages, padded by viewPackagesInit to at least six so every card has one.
     */
    val packages by lazy { mutableListOf<AccountPackageVo>() }
    /**
     * The adapter holds this same list instance, so it is only changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old rows.
     */
    private var details = mutableListOf<AccountPackageDetailVo>()
    /**
     * Carries the num of the "account_num" detail row into the later "record_days" row during
     * binding, so it depends on the account row being bound first.
     */
    private var packageAccountNum = 0

    /**
     * Index of the selected card; toBuyPackage orders packages[packageIndex].
     */
    private var packageIndex = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine_account_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without admin features only a toast is shown and the top bar is left without title or
        // back button.
        if (!FeaturePermissionHelper.hasAdminFeatures()) {
            Toast.makeText(context, "无权限", Toast.LENGTH_SHORT).show()
            return
        }

        this.view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的账户").setTextSize(20F)
        this.view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-queried on every resume so the panel shown follows the current account status.
        myEntResources()
    }

    /**
     * Runs after requestForPackages has replaced packages; an empty reply hides the package area
     * but keeps its space (INVISIBLE, not GONE).
     */
    fun viewPackagesInit() {
        if(packages.size != 0) {
            view!!.findViewById<LinearLayout>(R.id.ll_mine_account_first).visibility = View.VISIBLE

            // pad the list to six entries by repeating the last package
            for (i in packages.size..5) {
                packages.add(packages[i-1])
            }
            for (i in 0..5) {
                tvTitles[i].text = packages[i].title
                tvNowPrices[i].text = packages[i].getNowPriceStr()
                tvOldPrices[i].text = packages[i].getOldPriceStr()
            }
            // Selecting card 0 also fills the detail list and the buy button text.
            selectPackages(0)

            // Stores "1" under this key in SPTool once packages have been shown.
            SPTool.set("call_record_package_is_show", "1")
        }
        else {
            view!!.findViewById<LinearLayout>(R.id.ll_mine_account_first).visibility = View.INVISIBLE
        }
    }

    private fun selectPackages(index: Int) {

        LogUtils.d(TAG, "selectPackages index：" + index)

        // An index past the list does nothing, keeping the previous selection and details.
        if(index >= packages.size) {
            return
        }
        packageIndex = index

        // Every card is restyled on each call: the chosen one gets the selected background and
        // white text, the rest the plain background and dark gray text.
        for (i in 0..5) {
            if(i == index) {
                llPackages[i].setBackgroundResource(R.drawable.bg_account_package_sel)
                tvTitles[i].textColor = Color.WHITE
                tvNowPrices[i].textColor = Color.WHITE
                tvOldPrices[i].textColor = Color.WHITE

                val buyBtn = view!!.findViewById<QMUIButton>(R.id.btn_ok)
                // The buy button shows the chosen package's current price.
                buyBtn.text = "立即微信支付(" + packages[i].getNowPriceStr() + ")"
            }
            else  {
                llPackages[i].setBackgroundResource(R.drawable.bg_account_package)
                tvTitles[i].textColor = Color.DKGRAY
                tvNowPrices[i].textColor = Color.DKGRAY
                tvOldPrices[i].textColor = Color.DKGRAY
            }
        }

        details.clear()
        details.addAll(packages[index].packageDetails)

        LogUtils.d(TAG, "selectPackages details：" + details)
        LogUtils.d(TAG, "selectPackages details：" + Gson().toJson(details))
        // Rebinding every row runs convert again, which also recomputes packageAccountNum from the
        // new package's rows.
        mAdapter.notifyDataSetChanged()
    }

    private fun viewListInit() {
        LogUtils.d(TAG, "viewListInit")
        // The adapter reads the details list directly; rows are bound through convert below.
        mAdapter = object : BaseQuickAdapter<AccountPackageDetailVo, BaseViewHolder>(R.layout.item_mine_account_first, details){

            override fun convert(helper: BaseViewHolder?, item: AccountPackageDetailVo?) {
                LogUtils.d(this@AccountFirstFragment.TAG, "viewListInit convert name：" + item?.proName)

                if(item?.proCode == "account_num") {
                    // A missing num counts as 0.
                    packageAccountNum = item?.num ?: 0
                }

                var tvPrice = item?.getOldPriceStr()
                var iconResId = R.drawable.icon_give

                // Any code containing "account_", including "account_num", gets the success icon
                // and a blank price instead of the old price.
                if(item?.proCode?.contains("account_") == true) {
                    iconResId = R.drawable.icon_success
                    tvPrice = ""
                }

                // The record_days price uses the account count from the last account_num row
                // bound; if no such row was bound yet it uses whatever value remained, initially
                // 0.
                if (item?.proCode == "record_days") {
                    tvPrice = item?.getOldPriceWithAccountStr(packageAccountNum)
                }

                helper?.setText(com.zy.callrecord_release.R.id.tv_name, item?.proName)
                    ?.setText(R.id.tv_num, (item?.num ?: 0).toString())
                    ?.setText(R.id.tv_unit, item?.proUnit)
                    ?.setText(R.id.tv_price, tvPrice)
                    ?.setImageResource(R.id.iv_type, iconResId)
            }
        }

        // The detail list is laid out vertically, one row per AccountPackageDetailVo.
        view!!.findViewById<RecyclerView>(R.id.mine_account_first_package_detail).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.mine_account_first_package_detail).adapter = mAdapter
    }

    private fun requestForPackages() {
        // The loading dialog is only shown when the fragment is attached to a context; otherwise
        // loadingDialog is null and the dismiss is skipped.
        val loadingDialog = context?.let { showLoading(it) }
        KYNetwork.postJsonList<AccountPackageVo>(
            KYApi.getAccountPackages,
            null
        ) {
            this.onAfter {
                loadingDialog?.dismiss()
            }

            this.onSuccess { result, _, _ ->
                view ?: return@onSuccess // the screen was left before the reply
                LogUtils.d(TAG, "requestForPackages result：" + Gson().toJson(result))
                // A null result leaves the current packages and views untouched.
                result?.let {
                    packages.clear()
                    packages.addAll(it)
                    viewPackagesInit()
                }
            }

            // Request errors appear only as a toast with the server's message; the package area
            // keeps its state.
            this.onFail { error: String, code: Int ->
                context?.let {
                    showToast(it, error)
                }
            }
        }
    }

    /**
     * Places an order for the selected package and hands the signed reply to WeChat; the guard
     * skips the call when packages is empty or packageIndex is out of range.
     */
    private fun toBuyPackage(wxapi: IWXAPI) {

        if(packageIndex >= packages.size) {
            return
        }

        // The order is typed PACKAGE and names the selected package by id.
        var params = mapOf("orderType" to "PACKAGE", "packageId" to packages[packageIndex].id)

        val loadingDialog = context?.let { showLoading(it) }
        KYNetwork.postJson<Map<String, Any?>>(
            KYApi.placeOrder,
            params
        ) {
            this.onAfter {
                loadingDialog?.dismiss()
            }

            this.onSuccess { result, _, _ ->
                LogUtils.d(TAG, "toBuyPackage result：" + result)

                // Each field is read with toString on a nullable value, so a missing key or null
                // result yields the text "null" rather than an exception.
                val appId = result?.get("appid").toString()
                val partnerId = result?.get("partnerid").toString()
                val prepayId = result?.get("prepayid").toString()
                val packageValue = result?.get("package").toString()
                val nonceStr = result?.get("noncestr").toString()
                val timeStamp = result?.get("timestamp").toString()
                val extData = result?.get("extdata").toString()
                val sign = result?.get("sign").toString()

                // The selected package's price text becomes the request's extData.
                val extData2 = packages[packageIndex].getNowPriceStr()

                val request = PayReq()
                request.appId = appId
                request.partnerId = partnerId
                request.prepayId= prepayId
                request.packageValue = packageValue
                request.nonceStr = nonceStr
                request.timeStamp = timeStamp
                request.extData = extData2
                request.sign = sign

                // sendReq returning true only means the request was handed to WeChat; the toasts
                // report that hand-off, not whether payment succeeded.
                val wxapiResult = wxapi.sendReq(request)
                LogUtils.d(TAG, "toBuyPackage wxapiResult：" + wxapiResult)
                if(wxapiResult) {
                    context?.let {
                        showToast(it, "提交微信支付中...")
                    }
                }
                else {
                    context?.let {
                        showToast(it, "提交微信支付失败,请重试")
                    }
                }
            }

            // Order failures show a dialog with the code and message joined by a colon, e.g.
            // "500:..." for code 500.
            this.onFail { error: String, code: Int ->
                QMUIDialog.MessageDialogBuilder(context)
                    .setTitle("操作出错")
                    .setMessage(code.toString() + ":" + error)
                    .addAction("确定", QMUIDialogAction.ActionListener { dialog, index -> dialog.dismiss() }

                    )
                    .show()
            }
        }
    }

    /**
     * Fetches the enterprise's resource status; failures and onAfter do nothing, so the screen
     * stays as it was.
     */
    fun myEntResources() {
        KYNetwork.postJson<EnterpriseResorcesVo>(
            KYApi.myEntResources,
            mapOf()
        ) {
            this.onAfter {
            }

            this.onSuccess { result, msg, code ->
                view ?: return@onSuccess // the screen was left before the reply
                LogUtils.d(TAG, "myEntResources code：" + code)
                LogUtils.d(TAG, "myEntResources msg：" + msg)
                LogUtils.d(TAG, "myEntResources result：" + result)

                // Trial (LOCK) accounts go straight to the package picker.
                if (result?.status == "LOCK") {
                    view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的账户(试用)").setTextSize(20F)
                    view!!.findViewById<NestedScrollView>(R.id.account_first).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.account_resources).visibility = View.GONE
                    viewInit_Package(view!!)
                }
                else if (result?.status == "NORMAL") {
                    view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的账户").setTextSize(20F)
                    view!!.findViewById<NestedScrollView>(R.id.account_first).visibility = View.GONE
                    view!!.findViewById<LinearLayout>(R.id.account_resources).visibility = View.VISIBLE
                    viewInit_EntResources(result!!)
                }
                else if (result?.status == "STOP") {
                    view!!.findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("我的账户(停用)").setTextSize(20F)
                }
            }

            this.onFail { error: String, code: Int ->
            }
        }
    }

    /**
     * Copies six resource fields into their text views and wires the buy and call-manager buttons
     * of the summary panel.
     */
    fun viewInit_EntResources(entResoutces: EnterpriseResorcesVo) {
        (view!!.findViewById<TextView>(R.id.accountEndTime)).text = entResoutces.accountEndTime
        (view!!.findViewById<TextView>(R.id.accountNum)).text = entResoutces.accountNum
        (view!!.findViewById<TextView>(R.id.numCheck)).text = entResoutces.numCheck
        (view!!.findViewById<TextView>(R.id.leaderMessage)).text = entResoutces.leaderMessage
        (view!!.findViewById<TextView>(R.id.strenthCheck)).text = entResoutces.strenthCheck
        (view!!.findViewById<TextView>(R.id.recordDays)).text = entResoutces.recordDays

        // Buying from the summary swaps to the package panel and builds it the same way the LOCK
        // path does.
        view!!.findViewById<QMUIButton>(R.id.btn_buy).setOnClickListener {
            view!!.findViewById<NestedScrollView>(R.id.account_first).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.account_resources).visibility = View.GONE
            viewInit_Package(view!!)
        }

        view!!.findViewById<TextView>(R.id.tv_managePhone2).setOnClickListener {
            toCallManager()
        }
    }

    /**
     * Registers the six cards, wires their clicks and the pay and call buttons, then builds the
     * adapter before requesting packages, since the reply ends in selectPackages, which needs
     * mAdapter.
     */
    fun viewInit_Package(view: View){
        // The third argument is checkSignature, passed as false.
        val wxapi = WXAPIFactory.createWXAPI(view.context, "YOUR_WECHAT_APP_ID", false)

        // The add order here defines each card's index in the four parallel lists:
        // tv_mine_account_1 is index 0, through tv_mine_account_6 as index 5.
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_1))
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_2))
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_3))
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_4))
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_5))
        llPackages.add(this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_6))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_1_title))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_2_title))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_3_title))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_4_title))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_5_title))
        tvTitles.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_6_title))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_1_now_price))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_2_now_price))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_3_now_price))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_4_now_price))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_5_now_price))
        tvNowPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_6_now_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_1_old_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_2_old_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_3_old_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_4_old_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_5_old_price))
        tvOldPrices.add(this.view!!.findViewById<TextView>(R.id.tv_mine_account_6_old_price))

        // Each card click selects the matching index, which selectPackages ignores if no package
        // fills it.
        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_1).setOnClickListener {
            selectPackages(0)
        }

        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_2).setOnClickListener {
            selectPackages(1)
        }

        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_3).setOnClickListener {
            selectPackages(2)
        }

        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_4).setOnClickListener {
            selectPackages(3)
        }

        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_5).setOnClickListener {
            selectPackages(4)
        }

        this.view!!.findViewById<LinearLayout>(R.id.tv_mine_account_6).setOnClickListener {
            selectPackages(5)
        }

        // The pay button uses the WeChat API object created at the start of this method.
        this.view!!.findViewById<QMUIButton>(R.id.btn_ok).setOnClickListener {
            toBuyPackage(wxapi)
        }

        this.view!!.findViewById<TextView>(R.id.tv_managePhone).setOnClickListener {
            toCallManager()
        }

        // viewListInit must come first so mAdapter exists when the packages reply calls
        // selectPackages.
        viewListInit()
        requestForPackages()
    }

    /**
     * Asks for the CALL_PHONE runtime permission; on denial it only shows a toast, on grant it
     * dials the manager directly.
     */
    fun toCallManager() {
        AndPermission.with(this)
            .runtime()
            .permission(*arrayOf(
                Manifest.permission.CALL_PHONE))
            .onDenied { permissions ->
                context?.let {
                    showToast(it, "通话权限已被拒绝")
                }
            }
            .onGranted { permissions ->
                val intent = Intent(Intent.ACTION_CALL)
                // If there is no current user info or managePhone is null, the string
                // concatenation yields "tel:null".
                intent.data = Uri.parse("tel:" + UserManager.shared.currentUserInfo?.managePhone)
                startActivity(intent)
            }
            .start()
    }
}
