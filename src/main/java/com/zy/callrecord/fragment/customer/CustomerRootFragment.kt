/*
 * Loads the user's non-deleted customers and their tags from greenDAO into a list and shows each
 * row with name, phone, tag and last contact time. A row tap either dials the customer or opens
 * the customer's record detail. onNeedRefresh is the single reload path: it runs once the view
 * exists, and it is handed as a weak NeedRefreshCallback to the screens this one starts, so they
 * can ask for a reload.
 */
package com.zy.callrecord.fragment.customer

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.call.RecordDetailFragment
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.UserManager
import kotlinx.android.synthetic.main.fragment_customer_root.*
import java.lang.ref.WeakReference

/**
 * 客户: the current user's live customers from the local database, with their tag names. It is a
 * tab of MainFragment and is also pushed full screen from 我的, where parentFragment is null, so
 * screens are started through MainFragment.instance.
 */
class CustomerRootFragment : BaseBackFragment(), NeedRefreshCallback {

    /**
     * The adapter is built over this same list object, so the list is cleared and refilled in
     * place. It must be declared before mAdapter, whose initializer reads it.
     */
    private val customerList: MutableList<CustomerM> = ArrayList()

    private val mAdapter = object : BaseQuickAdapter<CustomerM, BaseViewHolder>(R.layout.item_call_root_record, customerList) {
        override fun convert(helper: BaseViewHolder?, item: CustomerM?) {
            val last = item?.lastContactTime
            // The date column stays empty when lastContactTime is the text "null" or the one fixed
            // timestamp tested here. Any other value is shown as it is.
            helper?.setImageResource(R.id.iv_type, R.drawable.icon_tab_cus_on)
                ?.setText(R.id.tv_name, item?.name)
                ?.setText(R.id.tv_phone, item?.phone)
                ?.setText(R.id.tv_tag, item?.tagName)
                ?.setText(R.id.tv_call_root_reocrd_date, if (last == "null" || last == "1970-01-01 08:00:00") "" else last)
                ?.addOnClickListener(R.id.ll_call_root_record_left, R.id.ll_call_root_record_right)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_customer_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        top_bar.setTitle("客户").textSize = 20f
        // Without a parent fragment this screen was pushed on its own and needs its own back
        // button.
        if (parentFragment == null) {
            top_bar.addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
        }
        top_bar.addRightTextButton("新增", 0).setOnClickListener {
            val frag = CreateFragment()
            frag.delegate = WeakReference<NeedRefreshCallback>(this)
            MainFragment.instance?.start(frag)
        }
        rcv_customers.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rcv_customers.adapter = mAdapter
        mAdapter.setOnItemChildClickListener { _, v, position ->
            val customerM = customerList[position]
            if (v.id == R.id.ll_call_root_record_left) {
                // The left half dials the customer and passes an empty number when phone is null.
                CallPhoneUtils().toCall(context, customerM.phone ?: "", null)
            } else {
                val frag = RecordDetailFragment()
                frag.delegate = WeakReference<NeedRefreshCallback>(this)
                // The detail screen gets a copy, so edits made there do not change this list's
                // CustomerM until a refresh reloads it.
                frag.customerM = customerM.copy()
                MainFragment.instance?.start(frag)
            }
        }
        onNeedRefresh()
    }

    override fun onNeedRefresh() {
        // Clearing the session's identity scope makes the queries below read fresh rows rather
        // than entities cached from an earlier load.
        App.mDaoSession.clear()
        val tagNames = App.mDaoSession.tagDBDao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId))
            .list().associate { it.tagId to it.tagName }
        val rows = App.mDaoSession.serviceCustomerDBDao.queryBuilder()
            .where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId), ServiceCustomerDBDao.Properties.Deleted.eq(0))
            .orderAsc(ServiceCustomerDBDao.Properties.Name).list()
        customerList.clear()
        rows.mapTo(customerList) {
            // A customer whose tagId matches no tag of this user gets a null tagName.
            CustomerM(it.customerId, it.lastContactTime, it.name, it.phone, it.userId, it.tagId, tagNames[it.tagId], it.operateType, it.deleted)
        }
        mAdapter.notifyDataSetChanged()
    }
}
