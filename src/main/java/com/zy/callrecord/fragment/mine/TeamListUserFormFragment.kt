/*
 * A form screen for adding or editing one team member, chosen by whether colleagueModel has a
 * non-blank id. In add mode the status, role and department start from the first entry of each
 * list. In edit mode the name is pre-filled, the phone is shown read-only and a delete button
 * appears. onViewCreated builds one QMUI section with three picker rows through initData, and each
 * picker writes the chosen id back into colleagueModel. Save and delete post JSON through
 * KYNetwork, and on success leave the screen and call the delegate's onNeedRefresh, so the caller
 * must set the model, the lists and the delegate before the view is created.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import com.google.gson.Gson
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet.BottomListSheetBuilder
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.vo.UserColleagueVo.ColleagueModel
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import java.lang.ref.WeakReference

class TeamListUserFormFragment: BaseBackFragment() {
    private val TAG = "TeamListUserFormFragment"

    /**
     * Built in onViewCreated before any initData call and shared by all three picker rows. It
     * stays null until then, so rows added earlier would be dropped.
     */
    private var section: QMUIGroupListView.Section? = null
    private var title = "其他";
    /**
     * Held weakly: if the callback has been collected, a successful save or delete simply skips
     * the refresh.
     */
    var delegate: WeakReference<NeedRefreshCallback>? = null
    /**
     * Null or a blank id means add mode. The pickers and saveInfo read and write its status,
     * roleId and deptId.
     */
    var colleagueModel: ColleagueModel? = null
    /**
     * Each map is read with the keys "id" (the value stored on the model) and "name" (the label
     * shown).
     */
    var statusList: List<Map<String, *>>? = null
    var roleList: List<Map<String, *>>? = null
    var deptList: List<Map<String, *>>? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept over a recreation of the activity (e.g. on rotation), with the member and the
        // lists it was given: initData needs them.
        retainInstance = true
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_mine_teamlist_userform, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        section = QMUIGroupListView.newSection(context).setTitle(title)

        // A model without an id is treated as a new member, even if one was passed in.
        if (this.colleagueModel == null || this.colleagueModel?.id.isNullOrBlank()) {
            requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("添加成员").setTextSize(20f)
            this.colleagueModel = ColleagueModel().apply {
                // first() throws on an empty list, and a missing list or key turns into the string
                // "null" through Any?.toString().
                this.status = this@TeamListUserFormFragment.statusList?.first()?.get("id").toString()
                this.roleId = this@TeamListUserFormFragment.roleList?.first()?.get("id").toString()
                this.deptId = this@TeamListUserFormFragment.deptList?.first()?.get("id").toString()
            }
        } else {
            requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("编辑成员").setTextSize(20f)
            // A blank name, including whitespace only, is shown as an empty field.
            if (this.colleagueModel?.name.isNullOrBlank()) {
                this.colleagueModel?.name = ""
            }
            requireView().findViewById<EditText>(R.id.et_name).setText(SpannableStringBuilder(this.colleagueModel?.name))
            requireView().findViewById<EditText>(R.id.et_mobile).setText(SpannableStringBuilder(this.colleagueModel?.phone))
            // In edit mode the phone cannot be changed: the field takes no focus and is greyed
            // out.
            requireView().findViewById<EditText>(R.id.et_mobile).also {
                it.setCursorVisible(false)
                it.setFocusable(false)
                it.setFocusableInTouchMode(false)
                it.setTextColor(ContextCompat.getColor(view.context, R.color.tab_unselect))
            }
            // The delete button only exists in edit mode, since add mode has no id to remove.
            requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("删除", 0)?.setOnClickListener {
                deleteInfo(); // 删除成员信息
            }
        }

        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton()?.setOnClickListener {
            _mActivity.onBackPressed()
        }

        // 保存
        requireView().findViewById<QMUIButton>(R.id.btn_save).setOnClickListener {
            saveInfo(this, false)
        }

        // The call order fixes the row order in the section: status, then department, then role.
        initData(statusList, "状态", colleagueModel?.status, "status", "id", "name");
        if (deptList == null) throw NullPointerException()
        initData(deptList!!, "部门", colleagueModel?.deptId, "dept", "id", "name");
        if (roleList == null) throw NullPointerException()
        initData(roleList!!, "角色", colleagueModel?.roleId, "role", "id", "name");

        // Attached only after all three rows are in the section.
        section?.addTo(requireView().findViewById<QMUIGroupListView>(R.id.groupListView));
    }

    /**
     * Values are checked in the order phone, name, role, department, status. The first empty one
     * shows a toast and nothing is sent. The id is "" for a new member.
     */
    private fun saveInfo(fragment: Fragment, tf: Boolean) {
        var mobile = requireView().findViewById<EditText>(R.id.et_mobile).text.toString();
        var name = requireView().findViewById<EditText>(R.id.et_name).text.toString();
        mobile = mobile.trim();
        name = name.trim();
        val userId = colleagueModel?.id ?: ""
        val job = colleagueModel?.roleId ?: ""
        val deptId = colleagueModel?.deptId
        val status = colleagueModel?.status

        if (mobile.isEmpty()) {
            showToast("请输入的手机号码")
            return
        }
        if (name.isEmpty()) {
            showToast("请输入的姓名")
            return
        }
        if (job.isNullOrBlank()) {
            showToast("请选择角色")
            return
        }
        if (deptId.isNullOrBlank()) {
            showToast("请选择部门")
            return
        }
        if (status.isNullOrBlank()) {
            showToast("请选择状态")
            return
        }

        // An exception while starting the request shows its message, then still leaves the screen
        // and asks the caller to refresh.
        try {
              val loading = showLoading()

            KYNetwork.postJson(
                KYApi.saveUserColleague,
                mapOf(
                    "id" to userId,
                    "name" to name,
                    "phone" to mobile,
                    "roleId" to job,
                    "status" to status,
                    "deptId" to deptId
                ),
                HashMap::class.java
            ) {
                onAfter {
                    loading.dismiss()
                }
                // Toast first, then pop back, then notify the delegate so the list behind this
                // screen reloads.
                onSuccess { data, _, _ ->
                    LogUtils.d("CreateFragment", "保存信息成功：" + Gson().toJson(data))
                    Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show()
                    _mActivity.onBackPressed()
                    delegate?.get()?.onNeedRefresh()
                }
                onFail { msg, _ ->
                    showToast(msg) {}
                }
            }

        } catch (e: Exception) {
            showToast(e.message.toString()) {
                _mActivity.onBackPressed()
                delegate?.get()?.onNeedRefresh()
            }
        }
    }

    /**
     * Only the confirm action sends the removal, keyed by the model's id.
     */
    private fun deleteInfo() {
        QMUIDialog.MessageDialogBuilder(context)
            .setTitle("操作提醒")
            .setMessage("确认删除该成员？")
            .addAction("取消")
                { dialog, _ -> dialog.dismiss() }
            .addAction("确定")
                {dialog, _ ->
                dialog.dismiss()
                var button = requireView().findViewById<QMUIButton>(R.id.btn_save)
                // Save is disabled while the removal runs and re-enabled only in the failure
                // callback. On success the screen is left instead.
                button.setEnabled(false)
                val loading = showLoading()

                try {
                    KYNetwork.postJson(
                        KYApi.removeUserColleague,
                        mapOf(
                            "userId" to colleagueModel?.id
                        ),
                        HashMap::class.java
                    ) {
                        onAfter {
                            loading.dismiss()
                        }
                        onSuccess { data, _, _ ->
                            LogUtils.d("CreateFragment", "删除信息成功：" + Gson().toJson(data))
                            Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show()
                            _mActivity.onBackPressed()
                            delegate?.get()?.onNeedRefresh()
                        }
                        onFail { msg, _ ->
                            showToast(msg) { button.isEnabled = true }
                        }
                    }

                } catch (e: Exception) {
                    // Handled like saveInfo: the message is shown, then the screen closes and the
                    // delegate is notified.
                    showToast(e.message.toString()) {
                        _mActivity.onBackPressed()
                        delegate?.get()?.onNeedRefresh()
                    }
                }
            }.show()
    }

    /**
     * 根据参数进行数据填充
     */
    fun initData(dataList: List<Map<String, *>>?, title: String, initValue: String?, resultValueType: String, idValueTag: String, tagName: String) {
        // For a non-blank initValue, the first entry whose idValueTag value, as a string, equals
        // it supplies the label and the preselected index. For example,
        // [{id=1,name=A},{id=2,name=B}] with "2" gives "B" and index 1. With no match the label
        // stays "" and the index 0. A blank initValue takes the first entry's label.
        var selectVal = ""
        var selectIndex = 0
        if (!(initValue.isNullOrBlank())) {
            // Throws if dataList is null while initValue is set.
            for ((index, dataMap) in dataList?.withIndex()!!) {
                if (dataMap[idValueTag].toString() == initValue) {
                    selectVal = dataMap[tagName].toString()
                    selectIndex = index
                    break
                }
            }
        } else {
            selectVal = dataList?.get(0)?.get(tagName).toString()
            selectIndex = 0
        }

        val groupListView = requireView().findViewById<QMUIGroupListView>(R.id.groupListView) ?: throw NullPointerException()
        val itemWithDept = groupListView.createItemView(title).apply {
            accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            detailText = selectVal
        }
        // One sheet builder per row, kept across clicks, so its items must be added only once.
        var builder: BottomListSheetBuilder? = BottomListSheetBuilder(_mActivity, true)
        var addItemNum = 0

        val onClickListener = View.OnClickListener {
            if (it is QMUICommonListItemView) {
                val text = it.text// 可以通过调用getText()来判断当前点击的是哪一个
                // addItemNum is 0 only before the first fill, so items are added on the first
                // click alone. The size comparison then always holds, but it throws if dataList is
                // null.
                if (addItemNum == 0 && addItemNum <= dataList?.size ?: throw NullPointerException()) {
                    dataList?.forEach { dataItem: Map<String, *>? ->
                        builder?.addItem(dataItem?.get(tagName)?.toString());
                        addItemNum++
                    }
                    builder?.setCheckedIndex(selectIndex)
                    // The clicked position indexes back into dataList, so the sheet items must
                    // stay in list order.
                    builder?.setTitle("请选择")?.setOnSheetItemClickListener { dialog, _, position, _ ->
                        val selectResultLabel: String? = dataList?.get(position)?.get(tagName)?.toString();
                        val selectResultKey: String? = dataList?.get(position)?.get(idValueTag)?.toString();

                        // resultValueType chooses which model field gets the id. Any other value
                        // only updates the row label.
                        if (resultValueType == "status") {
                            colleagueModel?.status = selectResultKey
                        } else if (resultValueType == "role") {
                            colleagueModel?.roleId = selectResultKey
                        } else if (resultValueType == "dept") {
                            colleagueModel?.deptId = selectResultKey
                        }

                        itemWithDept.detailText = selectResultLabel
                        dialog.dismiss()
                    }
                }
                // Runs on every click, building a new sheet from the kept builder.
                builder?.build()?.show()
            }

        }

        // Appended to the shared section, whose on-screen order follows the order of the initData
        // calls.
        section?.addItemView(itemWithDept, onClickListener);
    }
}
