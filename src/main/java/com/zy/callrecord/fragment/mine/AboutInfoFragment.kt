package com.zy.callrecord.fragment.mine

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qmuiteam.qmui.util.QMUIPackageHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.R
import com.zy.callrecord.activity.BrowserActivity
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.showToast
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AboutInfoFragment : BaseBackFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine_about_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The top bar needs the inflated view, so this must run after onCreateView has returned
        // it.
        initTopBar()
        // 设置版本号
        var version = requireView().findViewById<TextView>(R.id.version)
        version.text = QMUIPackageHelper.getAppVersion(context)

        // The type check only acts on clicks from list item views; the row itself is not
        // inspected, so the URL is fixed.
        val listener = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                var intent = Intent(context, BrowserActivity::class.java)
                intent.data = Uri.parse("http://call.callcrm.example")
                startActivity(intent)
            }
        }
        // createItemView only builds the row; it does not appear until the section below is added
        // to the list.
        var itemHomepage = requireView().findViewById<QMUIGroupListView>(R.id.about_list)?.createItemView(
            resources.getString(R.string.about_item_homepage)
        )
        itemHomepage?.orientation = QMUICommonListItemView.HORIZONTAL
        itemHomepage?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON

        val listener2 = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                var intent = Intent(context, BrowserActivity::class.java)
                intent.data = Uri.parse("http://crm.callcrm.example")
                startActivity(intent)
            }
        }
        var itemEshop = requireView().findViewById<QMUIGroupListView>(R.id.about_list)?.createItemView(
            "管理后台"
        )
        itemEshop?.orientation = QMUICommonListItemView.HORIZONTAL
        itemEshop?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
        // Shows the target address as the row's detail text.
        itemEshop?.detailText = "http://crm.callcrm.example"

        val listener3 = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                // The `!!` throws if the fragment has no context when the row is clicked.
                RequestApiManager.shared.checkAppUpdateManual(context!!)
            }
        }
        var version_item = requireView().findViewById<QMUIGroupListView>(R.id.about_list)?.createItemView(
            resources.getString(R.string.about_item_checkversion)
        )
        version_item?.orientation = QMUICommonListItemView.HORIZONTAL
        version_item?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON

        // 拨打专属顾问电话，需先申请通话权限
        val listener4 = View.OnClickListener { v ->
            if (v is QMUICommonListItemView) {
                // The request runs when the row is clicked, so the permission prompt appears only
                // when the user asks to call.
                AndPermission.with(this@AboutInfoFragment).runtime().permission(Manifest.permission.CALL_PHONE)
                    .onDenied { _ ->
                       this.context?.let { showToast(it,"通话权限已被拒绝") }
                    }
                    .onGranted { _ ->
                        val intent = Intent(Intent.ACTION_CALL)
                        // The number is read at grant time; if there is no current user or no
                        // phone, Kotlin string concatenation produces "tel:null".
                        intent.data = Uri.parse("tel:" + UserManager.shared.currentUserInfo?.managePhone)
                        startActivity(intent)
                    }
                    .start()

            }
        }
        var itemProAdvisory = requireView().findViewById<QMUIGroupListView>(R.id.about_list)?.createItemView(
            "专属顾问"
        )
        itemProAdvisory?.orientation = QMUICommonListItemView.HORIZONTAL
        itemProAdvisory?.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
        // Reads the phone once when the screen is built, so it stays blank if the user info is
        // missing at that moment.
        itemProAdvisory?.detailText = UserManager.shared.currentUserInfo?.managePhone

        // Each row is paired with its own listener, and adding them in this order fixes the
        // on-screen order: homepage, admin backend, version check, advisor.
        QMUIGroupListView.newSection(context)
            .addItemView(itemHomepage, listener)
            .addItemView(itemEshop, listener2)
            .addItemView(version_item, listener3)
            .addItemView(itemProAdvisory,listener4)
            .addTo(requireView().findViewById(R.id.about_list))

        // 设置版权信息
        val year = SimpleDateFormat("yyyy", Locale.CHINA).format(Date())
        val copyright = requireView().findViewById<TextView>(R.id.copyright)
        val copyright_str = resources.getString(R.string.about_copyright)
        copyright.text = String.format(copyright_str, year)

        val applink1 = requireView().findViewById<TextView>(R.id.applink1)
        // Uses Anko's coroutine onClick, so the handler runs as a coroutine on the main thread.
        applink1.onClick {
            var intent = Intent(context, BrowserActivity::class.java)
            intent.data = Uri.parse("http://crm.m.callcrm.example/static/pages/useragreement.html")
            startActivity(intent)
        }
        val applink2 = requireView().findViewById<TextView>(R.id.applink2)
        applink2.onClick {
            var intent = Intent(context, BrowserActivity::class.java)
            intent.data = Uri.parse("http://crm.m.callcrm.example/static/pages/privacypolicy.html")
            startActivity(intent)
        }
    }

    // topbar初始化设置
    private fun initTopBar() {
        // The back button hands off to the activity's back handling instead of closing this
        // fragment directly.
        requireView().findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton()
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    _mActivity.onBackPressed()
                }
            })
        requireView().findViewById<QMUITopBarLayout>(R.id.topbar).setTitle(resources.getString(R.string.about_title))
    }

}
