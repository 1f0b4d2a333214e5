/*
 * Screen that creates a customer or, when customerM is set beforehand, edits or deletes that
 * customer. onViewCreated picks the mode, fills the form and the tag radio list from the local
 * greenDAO tables, and starts a background contact-book lookup whose result lands in contact.
 * saveInfo posts name, phone and tag to requestUrl, copies the server's reply into the local
 * customer table, then inserts or renames the phone contact. deleteInfo posts the phone for
 * deletion and flags the local row as deleted. On success, both go back and call the weakly held
 * refresh callback.
 */
package com.zy.callrecord.fragment.customer

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import com.google.gson.Gson
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.TagDB
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.ContactM
import com.zy.callrecord.model.customer.CustomerM
import com.zy.callrecord.utils.CallPhoneUtils
import com.zy.callrecord.utils.ContactUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.fragment_create.view.*

import org.jetbrains.anko.doAsync

/**
 * 新增或编辑客户
 */

class CreateFragment : BaseBackFragment() {

    /**
     * Null until a caller sets it, which selects create mode; set before the view is created, it
     * selects edit mode. In create mode onViewCreated replaces it with a fresh CustomerM so the
     * tag listener has somewhere to store the chosen tagId.
     */
    var customerM: CustomerM? = null
    /**
     * Held weakly so this screen does not keep the caller alive; if the caller has been collected,
     * the refresh after save or delete is skipped.
     */
    var delegate: WeakReference<NeedRefreshCallback>? = null

    /**
     * Set in onViewCreated to the add or update endpoint; saveInfo posts to whatever it holds, so
     * it must be set before either save button is pressed.
     */
    var requestUrl = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create, container, false)
    }

    /**
     * Builds the form in one of two modes and wires the buttons. Create mode checks a typed phone
     * when the field loses focus; edit mode locks the phone field and adds a delete button to the
     * top bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (customerM == null) {
            requireView().top_bar.setTitle("新增客户")
                .setTextSize(20f)
            requestUrl = KYApi.addCustomer
            customerM = CustomerM()

            // The lookup runs when the phone field loses focus, not on every keystroke, so a
            // half-typed number is not checked.
            requireView().et_mobile.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        LogUtils.d("CreateFragment", "此处为失去焦点时的处理内容：${hasFocus}")
                        val mobile = requireView().et_mobile.text.toString().trim()
                        // Clearing the greenDAO session's cached entities makes the query below
                        // read current rows rather than entities cached earlier in this session.
                        App.mDaoSession.clear()

                        //1.查本地数据库
                        val customerDB = App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(
                            ServiceCustomerDBDao.Properties.Phone.eq(mobile),
                            ServiceCustomerDBDao.Properties.Deleted.eq(0) // 查询未删除的客户
                        ).where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId))
                            .list().firstOrNull()
                        LogUtils.d("CreateFragment", "查本地数据库：${Gson().toJson(customerDB)}")
                        // A non-deleted customer with this phone already exists for the current
                        // user, so the phone turns red, the stored name is filled in, and the
                        // contact's name is not shown.
                        if (customerDB != null) {
                            requireView().et_mobile.setTextColor(
                                ContextCompat.getColor(
                                    view.context, R.color.red
                                )
                            )
                            requireView().et_name.setText(customerDB.name)
                            showToast("该号码的客户已经存在")
                            // The contact kept must be this number's, not one found for a number
                            // typed before, as saveInfo updates it or adds one.
                            doAsync { contact = ContactUtils.getContactsByPhone(view.context, mobile) }

                        } else {
                            // No local match: the colour goes back to black in case an earlier
                            // number had turned it red.
                            requireView().et_mobile.setTextColor(
                                ContextCompat.getColor(
                                    view.context, R.color.black
                                )
                            )
                            //2.查手机通讯录
                            doAsync {
                                // Runs off the main thread; the name field is only touched inside
                                // runOnUiThread, and only when the contact book has an entry for
                                // the number.
                                contact = ContactUtils.getContactsByPhone(view.context, mobile)
                                if (this@CreateFragment.contact != null) {
                                    requireActivity().runOnUiThread {
                                        requireView().et_name.setText(
                                            SpannableStringBuilder(
                                                contact?.name
                                            )
                                        )
                                        showToast("获取到手机通讯录里名称")
                                    }
                                }
                            }
                        }

                    }
                }

        } else {
            requireView().top_bar.setTitle("编辑客户")
                .setTextSize(20f)
            requestUrl = KYApi.updateCustomer

            requireView().et_mobile.setText(SpannableStringBuilder(customerM?.phone))

            //客户姓名为空时置为空字符串
            if (customerM?.name.isNullOrBlank()) {
                customerM?.name = ""
            }
            requireView().et_name.setText(SpannableStringBuilder(customerM?.name))

            // The phone can't be changed in edit mode; saveInfo's local lookup and the delete
            // request both use the number in this field.
            requireView().et_mobile.isCursorVisible = false
            requireView().et_mobile.isFocusable = false
            requireView().et_mobile.isFocusableInTouchMode = false
            requireView().et_mobile.setTextColor(
                ContextCompat.getColor(
                    view.context, R.color.tab_unselect
                )
            )

            //查询一下通讯录(异步查询)
            doAsync {
                // Fills contact in the background so saveInfo can later compare its name with the
                // saved one; until this finishes, contact stays null.
                contact = customerM?.phone?.let { ContactUtils.getContactsByPhone(view.context, it) }
            }
            // The delete action exists only in edit mode, since a new customer has nothing to
            // delete yet.
            requireView().top_bar.addRightTextButton("删除", 0)
                .setOnClickListener(View.OnClickListener {
                    deleteInfo(this@CreateFragment)
                })
        }

        // Tags are read fresh for the current user and listed in ascending name order.
        App.mDaoSession.clear()
        tagList =
            App.mDaoSession.tagDBDao.queryBuilder().where(TagDBDao.Properties.UserId.eq(UserManager.userId))
                .orderAsc(TagDBDao.Properties.TagName).list()
        tagList?.forEach { tagDB ->
            val checkBox = RadioButton(view.context)
            // The local row id becomes the view id; the checked listener below finds the tag by
            // the button's text, not by this id.
            checkBox.id = tagDB.id.toInt()
            checkBox.setPadding(0, 20, 20, 20)
            checkBox.text = tagDB.tagName
            // Pre-checks the customer's current tag by comparing text forms, e.g. a tagId of 7
            // matches a customerM.tagId of "7".
            if (tagDB.tagId?.toString() == customerM?.tagId) {
                checkBox.isChecked = true
            }
            requireView().rg_tags.addView(
                checkBox,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Maps the checked button back to a tag by its label; if two tags share a name, the first
        // in ascending name order wins. The choice lives only in customerM until saveInfo sends
        // it.
        requireView().rg_tags.setOnCheckedChangeListener { group, checkedId ->
            val text = group.findViewById<RadioButton>(checkedId).text.toString()
            tagList?.firstOrNull { it.tagName == text }?.let {
                customerM?.tagId = it.tagId
            }
        }

        requireView().top_bar.addLeftBackImageButton().setOnClickListener(View.OnClickListener {
            _mActivity.onBackPressed()
        })

        // Save only.
        requireView().btn_save.setOnClickListener(View.OnClickListener {
            saveInfo(this@CreateFragment,false)
        })

        // Save, then dial the number once the server accepts it.
        requireView().btn_next.setOnClickListener(View.OnClickListener {
            saveInfo(this@CreateFragment,true)
        })

    }

    /**
     * Contact-book entry for the current phone, or null; written by the background lookups and
     * read by saveInfo to choose between inserting and renaming a contact.
     */
    var contact: ContactM? = null

    //标签集合
    var tagList: List<TagDB>? = null

    /**
     * Validates the form, posts it, and on success syncs the local table and the contact book.
     * With call set to true, the number is dialled after a successful save.
     */
    private fun saveInfo(supportFragment: Fragment,call: Boolean) {
        val mobile = requireView().et_mobile.text.toString().trim()
        val name = requireView().et_name.text.toString().trim()
        // No tag chosen sends an empty tagId.
        val tagId = customerM?.tagId ?: ""

        // A value of only spaces counts as empty because both fields were trimmed.
        if (mobile.isEmpty()) {
            showToast("请输入客户的手机号码")
            return
        }
        if (name.isEmpty()) {
            showToast("请输入客户的姓名")
            return
        }

        try {
            // The loading dialog is closed only in onAfter, which follows either outcome.
            val dialog = showLoading(this)
            KYNetwork.postJson<HashMap<*, *>>(
                requestUrl, mapOf(
                    Pair("name", name),
                    Pair("phone", mobile),
                    Pair("tagId", tagId)
                )
            ) {
                onComplete { it, _, code ->
                    when (code) {
                        // Codes 0 and 5001 both take the success path; onFail below also stays
                        // silent on 5001, so that code never shows an error toast.
                        0, 5001 -> {
                            LogUtils.d("CreateFragment", "保存提交客户信息成功：${Gson().toJson(it)}")

                            //本地数据操作
                            App.mDaoSession.clear()
                            // This query doesn't filter on Deleted, unlike the focus check, so a
                            // soft-deleted row for this phone is reused and set back to deleted =
                            // 0 instead of a second row being inserted.
                            val customerDB =
                                App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(
                                    ServiceCustomerDBDao.Properties.Phone.eq(mobile)
                                ).where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId))
                                    .list().firstOrNull()
                            val serviceCustomerDB: ServiceCustomerDB
                            if (customerDB != null) {
                                serviceCustomerDB = customerDB
                                // Values come from the server reply, not the form; Kotlin's
                                // toString on a null gives the text "null", so a missing key or a
                                // null reply is stored as that text.
                                serviceCustomerDB.name = it?.get("name").toString()
                                serviceCustomerDB.tagId = it?.get("tagId").toString()
                                // Here updateTime takes the reply's lastContactTime, while the
                                // insert branch takes it from the device clock.
                                serviceCustomerDB.updateTime = it?.get("lastContactTime").toString()
                                serviceCustomerDB.operateType = 1
                                serviceCustomerDB.deleted = 0
                                LogUtils.d(
                                    "CreateFragment",
                                    "更新客户信息：${Gson().toJson(serviceCustomerDB)}"
                                )
                                App.mDaoSession.serviceCustomerDBDao.update(serviceCustomerDB)
                            } else {
                                serviceCustomerDB = ServiceCustomerDB()
                                serviceCustomerDB.userId = UserManager.userId
                                serviceCustomerDB.phone = it?.get("phone").toString()
                                serviceCustomerDB.name = it?.get("name").toString()
                                serviceCustomerDB.tagId = it?.get("tagId").toString()
                                serviceCustomerDB.lastContactTime =
                                    it?.get("lastContactTime").toString()
                                serviceCustomerDB.updateTime = DateStringUtils.getSytemNowTime()
                                serviceCustomerDB.operateType = 1
                                serviceCustomerDB.deleted = 0
                                // customerId is set only on insert; an existing row keeps the id
                                // it already had.
                                serviceCustomerDB.customerId = it?.get("id").toString()
                                LogUtils.d(
                                    "CreateFragment",
                                    "插入客户信息：${Gson().toJson(serviceCustomerDB)}"
                                )
                                App.mDaoSession.serviceCustomerDBDao.insert(serviceCustomerDB)
                            }

                            LogUtils.d("CreateFragment", "写回手机通讯录：${contact}")
                            //写入手机通讯录
                            AndPermission.with(context)
                                .runtime()
                                .permission("android.permission.WRITE_CONTACTS")
                                .onGranted {
                                    // Runs only if WRITE_CONTACTS is granted; denial leaves the
                                    // contact book unchanged. With no entry found, a new contact
                                    // is made from the saved row; with an entry under a different
                                    // name, it is renamed to the server's name; with the same
                                    // name, nothing is written.
                                    if (null == contact) {
                                        contact = ContactM(
                                            serviceCustomerDB.phone, serviceCustomerDB.name
                                        )
                                        ContactUtils.insertContact(_mActivity, contact!!)
                                    } else if (contact?.name != serviceCustomerDB.name) { //本地与云端对不上
                                        contact!!.setName(serviceCustomerDB.name)
                                        ContactUtils.updateContact(_mActivity, contact!!)
                                    }
                                }
                                .onDenied {

                                }
                                .start()

                            // Dialling starts right after the local write and before the toast,
                            // using the trimmed number from the form.
                            if (call){
                                CallPhoneUtils().toCall(context, mobile, null)
                            }

                            // The block goes back and asks the caller to refresh its list.
                            showToast("操作成功") {
                                _mActivity.onBackPressed()
                                delegate?.get()?.onNeedRefresh()
                            }
                        }
                    }
                }
                //请求失败的操作
                onFail { error, code ->
                    if (code != 5001) {
                        // Other failure codes show the error text without navigating, so the form
                        // stays open for another try.
                        showToast(error) {}
                    }
                }

                //请求结束后的操作
                onAfter {
                    dialog.dismiss()
                }
            }

        } catch (e: Exception) {
            // An exception thrown while building or sending the request shows its message and
            // still leaves the screen with a refresh.
            showToast(e.message.toString()) {
                _mActivity.onBackPressed()
                delegate?.get()?.onNeedRefresh()
            }
        }
    }

    /**
     * Asks for confirmation, then posts the phone to the delete endpoint and soft-deletes the
     * local row; cancelling only closes the dialog.
     */
    private fun deleteInfo(supportFragment: Fragment) {
        QMUIDialog.MessageDialogBuilder(context).setTitle("操作提醒").setMessage("确认删除该客户？")
            .addAction("取消") { dialog, _ -> dialog.dismiss() }.addAction(
                "确定"
            ) { dialog, _ ->
                dialog.dismiss()

                val loading = showLoading(this@CreateFragment)
                val mobile = requireView().et_mobile.text.toString().trim()
                try {
                    KYNetwork.postJson<HashMap<*, *>>(
                        KYApi.deleteCustomer, mapOf(
                            Pair("phone", mobile)
                        )
                    ) {
                        onAfter {
                            loading.dismiss()
                        }
                        onSuccess { it, _, _ ->
                            LogUtils.d("CreateFragment", "删除提交客户信息成功：${Gson().toJson(it)}")

                            //本地数据删除
                            App.mDaoSession.clear()
                            // Matches rows whose Deleted is anything but 1, so a row already
                            // flagged as deleted is not touched again.
                            val customerDB =
                                App.mDaoSession.serviceCustomerDBDao.queryBuilder().where(
                                    ServiceCustomerDBDao.Properties.Phone.eq(mobile),
                                    ServiceCustomerDBDao.Properties.Deleted.notEq(1)// 查询未删除的客户
                                ).where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId))
                                    .list().firstOrNull()
                            if (customerDB != null) {
                                // The row is kept and flagged rather than removed, with a fresh
                                // updateTime; if no local row exists, only the server-side delete
                                // happens.
                                customerDB.operateType = 1
                                customerDB.deleted = 1
                                customerDB.updateTime = DateStringUtils.getSytemNowTime()
                                LogUtils.d(
                                    "CreateFragment",
                                    "删除更新客户信息：${Gson().toJson(customerDB)}"
                                )
                                App.mDaoSession.serviceCustomerDBDao.update(customerDB)
                            }

                            showToast("操作成功") {
                                _mActivity.onBackPressed()
                                delegate?.get()?.onNeedRefresh()
                            }
                        }
                        // A failed delete shows the error and keeps the screen open.
                        onFail { e, _ ->
                            showToast(e) {}
                        }
                    }
                } catch (e: Exception) {
                    showToast(e.message.toString()) {
                        _mActivity.onBackPressed()
                        delegate?.get()?.onNeedRefresh()
                    }
                }
            }.show()
    }

}
