/*
 * Shows the user's profile as a grouped list with name, phone, account and a change-password row,
 * and fills it in two stages: cached local data first, then server data. onViewCreated fixes the
 * order: the top bar, then init0 to build the rows, then requestInfo. The request's callback
 * writes into the row fields, so it must run after init0 has created them. The password row is
 * recognised in the shared click listener by a fixed view id.
 */
package com.zy.callrecord.fragment.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.zy.callrecord.R
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.activity.ModifyPasswordActivity
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.get
import com.zy.callrecord.utils.showToast

class UserInfoFragment : BaseBackFragment() {
    /**
     * The rows are kept as nullable fields so the network callback can update them later. They
     * stay null until init0 runs.
     */
    var nameDetail: QMUICommonListItemView? = null
    var phoneDetail: QMUICommonListItemView? = null
    var account: QMUICommonListItemView? = null
    var passwordlink: QMUICommonListItemView? = null




    /**
     * Only inflates the shared layout. Rows and the top bar are added in onViewCreated, once view
     * is non-null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root =inflater.inflate(R.layout.common_fragment_grouplistview, container, false)
        return root
    }



    private fun initTopBar() {
        // view!! throws if this runs before a view exists, so it is only called from
        // onViewCreated.
        val topbar = view!!.findViewById<QMUITopBarLayout>(R.id.topbar)
        topbar?.apply {
            val button= topbar.addLeftBackImageButton()
            button?.apply {
                setOnClickListener { _mActivity.onBackPressed() }
            }
        }
        val topbar2 = view!!.findViewById<QMUITopBarLayout>(R.id.topbar)
        topbar2?.apply {
            topbar2.setTitle("我的信息")
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar()
        init0()
        requestInfo()
    }


    private fun init0() {
        nameDetail = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)?.createItemView("姓名")
        nameDetail?.orientation = QMUICommonListItemView.HORIZONTAL
        nameDetail?.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_NONE)
        nameDetail?.detailText = ""


        phoneDetail = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)?.createItemView("手机号")
        phoneDetail?.orientation = QMUICommonListItemView.HORIZONTAL
        phoneDetail?.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_NONE)

        account = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)?.createItemView("账号")
        account?.orientation = QMUICommonListItemView.HORIZONTAL
        account?.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_NONE)
        // Shows the stored account at once, or an empty string if none is saved. The server
        // response overwrites it later.
        account?.detailText = SPTool.get("call_record_account", "")

        passwordlink = view!!.findViewById<QMUIGroupListView>(R.id.groupListView)?.createItemView("修改密码")
        passwordlink?.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON)
        // 修改密码条目的 id，点击时据此识别
        passwordlink?.id = 1909031117


        // One listener is shared by all four rows. Only the password row's id is matched, so taps
        // on the other rows do nothing.
        val listener = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                val id = v.id
                when (id) {

                    1909031117 -> {
                        val intent = Intent(MainActivity.mainContext, ModifyPasswordActivity::class.java)
                        startActivity(intent)
                    }

                }
            }
        }

        // The section shows rows in the order they are added here and attaches them to the same
        // groupListView.
        QMUIGroupListView.newSection(context)
                .setTitle("详情")
                .addItemView(nameDetail,listener)
                .addItemView(phoneDetail,listener)
                .addItemView(account,listener)
                .addItemView(passwordlink,listener)

                .addTo(view!!.findViewById<QMUIGroupListView>(R.id.groupListView))



    }


    private fun requestInfo() {
        KYNetwork.get<Map<*, *>>(KYApi.getUserinfo, null, Map::class.java) { callback ->
            callback.onAfter {

            }
            callback.onSuccess { data, msg, code ->

                nameDetail?.detailText = data?.get("name").toString()
                phoneDetail?.detailText = data?.get("phone").toString()
                account?.detailText = data?.get("account").toString()
            }
            // The toast is shown only while the fragment still has a context. On failure the rows
            // keep their earlier text.
            callback.onFail { msg, code ->
                context?.let { showToast(it,msg)}

            }
        }
    }




}
