/*
 * Shows a form for adding or editing a department, then saves or deletes it through KYNetwork. The
 * caller sets modelData and delegate before the view is created. onViewCreated picks add or edit
 * mode by whether modelData holds a non-blank "id". Saving posts the id and the trimmed name,
 * while deleting is offered only in edit mode and needs confirmation first. When either request
 * succeeds, the screen goes back and the delegate, if it is still alive, is asked to refresh.
 */
package com.zy.callrecord.fragment.mine

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.Gson
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import java.lang.ref.WeakReference
import java.util.HashMap

class TeamListDeptFormFragment: BaseBackFragment() {
    private final val TAG = TeamListDeptFormFragment::class.java.simpleName
    /**
     * Department row passed in by the caller, read through the "id" and "name" keys; null means a
     * new department.
     */
    var modelData: MutableMap<String,Any?>? = null
    /**
     * Held weakly, so the caller is not kept alive; if it has been collected, the refresh call is
     * skipped.
     */
    var delegate: WeakReference<NeedRefreshCallback>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine_teamlist_deptform, container, false);
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A department with an id is edited, otherwise a new one is added
        val modelId = modelData?.get("id")?.toString()
        // A map whose id is null, empty or blank also counts as add mode; in that case modelData
        // is replaced by an empty map.
        if (modelData == null || modelId.isNullOrBlank()) {
            val title = requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("添加部门")
            title.setTextSize(20f)
            modelData = mutableMapOf<String,Any?>()
        } else {
            val title = requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("编辑部门")
            title.setTextSize(20f)
            var name = modelData?.get("name")?.toString()
            if (name.isNullOrBlank()) {
                modelData?.put("name","")
            }
            val et = requireView().findViewById<EditText>(R.id.et_name)
            et.setText(SpannableStringBuilder(name ?: ""))
            // The delete button is added only here, so deleteInfo always runs with a non-blank id.
            requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("删除",0).setOnClickListener {
                deleteInfo()
            }
        }

        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            this@TeamListDeptFormFragment._mActivity.onBackPressed()
        }

        requireView().findViewById<QMUIButton>(R.id.btn_save).setOnClickListener {
            saveInfo()
        }

    }

    private fun saveInfo() {
        val name = requireView().findViewById<EditText>(R.id.et_name).text.toString().trim()
        // A new department sends "" as its id, so the same endpoint serves both add and edit.
        val id = modelData?.get("id") ?: ""

        // showToast returns Unit, so this shows the warning and leaves without any request.
        if (name.isEmpty()) return showToast("请输入部门")

        try {
            val dialog = showLoading()
            KYNetwork.postJson(KYApi.saveUserDepartment, mapOf("id" to id, "name" to name),HashMap::class.java) {
                onAfter { dialog.dismiss() }
                onSuccess { data: HashMap<*, *>?, _, _ ->
                    LogUtils.d("CreateFragment", "保存信息成功：${Gson().toJson(data)}")
                    showToast(message = "操作成功") {
                        this@TeamListDeptFormFragment._mActivity.onBackPressed()
                        delegate?.get()?.onNeedRefresh()
                    }
                }
                // On failure the form stays open, so the user can correct it and retry.
                onFail { message, _ ->
                    showToast(message) {

                    }
                }
            }

        } catch (e: Exception) {
            // This only covers exceptions thrown while the request is being set up. It still goes
            // back and refreshes the caller, as on success.
            showToast( e.message.toString()) {
                this@TeamListDeptFormFragment._mActivity.onBackPressed()
                delegate?.get()?.onNeedRefresh()
            }
        }
    }

    private fun deleteInfo() {
        QMUIDialog.MessageDialogBuilder(requireContext())
            .setTitle("操作提醒")
            .setMessage("数据将不可恢复，确认删除该部门？")
            .addAction("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .addAction("确定") { dialog, _ ->
                dialog.dismiss()

                // Save is disabled during the delete and enabled again only on failure; on success
                // the screen closes anyway.
                val button = requireView().findViewById<QMUIButton>(R.id.btn_save)
                button.isEnabled = false

                val dialog = showLoading()

                try {
                    KYNetwork.postJson(KYApi.removeUserDepartment, mapOf("id" to modelData?.get("id").toString()),HashMap::class.java){
                        onAfter { dialog.dismiss() }
                        onSuccess { data: HashMap<*, *>?, _, _ ->
                            LogUtils.d(TAG, "删除信息成功：${Gson().toJson(data)}")
                            showToast(message = "操作成功") {
                                this@TeamListDeptFormFragment._mActivity.onBackPressed()
                                delegate?.get()?.onNeedRefresh()
                            }
                        }
                        onFail { message, _ ->
                            showToast(message) { button.isEnabled = true }
                        }
                    }

                }catch (e: Exception){
                    showToast(e.message.toString()) {
                        this@TeamListDeptFormFragment._mActivity.onBackPressed()
                        delegate?.get()?.onNeedRefresh()
                    }
                }
            }
            .show()

    }
}
