/*
 * Lets the user choose the folder that call recordings are read from, shows up to five file names
 * found in it, and uploads the path and those names. When the view is created, a path stored under
 * "call_record_voice_path" is shown; if none is stored, the server is asked for one using the
 * device brand and model. A directory chosen in the picker and a path returned by the server both
 * go through setPathAndNames and are then stored. The upload button reads its values back from the
 * text fields, not from storage.
 */
package com.zy.callrecord.fragment.mine

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.model.mine.VoicePathM
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.showLoading
import com.zy.callrecord.utils.showToast
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.get

import cn.qqtheme.framework.picker.FilePicker
import cn.qqtheme.framework.util.StorageUtils

import java.io.File
import java.lang.ref.WeakReference

class VoicePathSetFragment() : BaseBackFragment(), NeedRefreshCallback {
    var delegate: WeakReference<NeedRefreshCallback>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine_voicepathset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topBar = requireView().findViewById<QMUITopBarLayout>(R.id.top_bar)
        topBar.setTitle("录音路径设置").apply {
            setTextSize(20.0F)
        }
        val btnBack = topBar.addLeftBackImageButton()
        btnBack.setOnClickListener { _mActivity.onBackPressed() }
        val btnPathSelector = requireView().findViewById<QMUIButton>(R.id.btn_path_selector)
        btnPathSelector.setOnClickListener {
            // Builds a runtime request for external-storage read permission. A denial only shows a
            // toast. A grant opens a directory picker that starts at the external storage root.
            // Nothing is asked until start() is called below.
            val willAction = AndPermission.with(this@VoicePathSetFragment).runtime()
                .permission("android.permission.READ_EXTERNAL_STORAGE").onDenied { _ ->
                    context?.showToast("未授权读外部存储的权限")
                }.onGranted { _ ->
                    val picker = FilePicker(_mActivity, FilePicker.DIRECTORY)
                    picker.setShowHomeDir(true)
                    picker.setRootPath(StorageUtils.getExternalRootPath())
                    picker.setShowHideDir(false)
                    picker.setShowUpDir(true)
                    picker.setOnFilePickListener(object : FilePicker.OnFilePickListener {
                        override fun onFilePicked(s: String?) {
                            // The fields are filled before the path is stored, so what is shown
                            // and what is kept agree.
                            setPathAndNames(s!!)
                            SPTool.set("call_record_voice_path", s)
                        }

                    })
                    picker.show()
                }
            willAction.start()
        }

        val btnUploadPath = requireView().findViewById<QMUIButton>(R.id.btn_upload_path)
        btnUploadPath.setOnClickListener {
            val etPath = requireView().findViewById<EditText>(R.id.et_path)
            // The path comes from the text field, so a hand-edited value is uploaded as typed. A
            // blank value is trimmed to empty and stops the upload.
            val path = etPath.text.toString().trim()
            val etNames = requireView().findViewById<TextView>(R.id.et_names)
            // The names may be empty, for example for a folder with no files; the upload still
            // goes ahead with them.
            val names = etNames.text.toString().trim()
            if (path.isEmpty()) {
                context?.showToast("请先选择录音路径")
                return@setOnClickListener
            }

            RequestApiManager.shared.postMachineConfig(
                path = path,
                filenames = names,
                success = {
                    context?.showToast("录音路径上传成功")
                }
            )
        }

        // These are prefilled with the same Build values that requestForPath sends as brand and
        // machineType.
        val etBrand = requireView().findViewById<EditText>(R.id.et_brand)
        etBrand.setText(Build.BRAND)
        val etModel = requireView().findViewById<EditText>(R.id.et_model)
        etModel.setText(Build.MODEL)

        // A missing key reads as the default "", so a null or empty result both lead to a server
        // request.
        val voicePath: String? = SPTool["call_record_voice_path", ""]
        if (voicePath.isNullOrEmpty()) {
            requestForPath()
        } else {
            setPathAndNames(voicePath)
        }
    }

    override fun onNeedRefresh() {
    }

    private fun requestForPath() {
        // With no context, no loading dialog is created, and the null is skipped when onAfter
        // dismisses it.
        val loading: QMUITipDialog? = context?.let { showLoading(it) }
        KYNetwork.get<VoicePathM>(
            url = KYApi.getPath,
            clazz = VoicePathM::class.java,
            params = mapOf(
                "brand" to Build.BRAND, "machineType" to Build.MODEL
            )
        ) {
            onAfter {
                loading?.dismiss()
            }
            onSuccess { t, _, _ ->
                view ?: return@onSuccess // the screen was left before the reply
                val path = t?.filePath
                // A reply without filePath leaves both the fields and the stored value unchanged.
                if (path != null) {
                    setPathAndNames(path)
                    SPTool.set( "call_record_voice_path", path)
                }
            }
            // Only a toast is shown here. The stored path stays empty, so the next time the view
            // is created the request is made again.
            onFail { msg, _ ->
                context?.showToast(msg)
            }
        }
    }

    // Shows the path and the names of up to five files in it; returns the names joined by newlines.
    private fun setPathAndNames(path: String): String {
        val file = File(path)
        val names = mutableListOf<String>()
        // A path that does not exist, or that names a file rather than a folder, still appears in
        // the path field, but the names list stays empty.
        if (file.exists() && file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (i in files.indices) {
                    // Only indices 0 to 4 are kept, so a folder of 12 files shows 5 names, in the
                    // order listFiles returns them.
                    if (i > 4) break
                    val f = files[i]
                    names.add(f.name)
                }
            }
        }
        val namesStr = names.joinToString(separator = "\n")
        requireView().findViewById<EditText>(R.id.et_path).setText(path)
        requireView().findViewById<TextView>(R.id.et_names).text = namesStr
        return namesStr
    }
}
