/*
 * Edits a WorkTaskDB in a form. The title and content fields come from dataModel, and each picture
 * URL in pics gets an ImageView loaded by Glide. Saving requires a title, updates the given task
 * or fills a new one, and writes it with insertOrReplace before going back.
 */
package com.zy.callrecord.fragment.wechatutil

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.greenDao.greenModel.WorkTaskDB
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.image.GlideUtils
import com.zy.callrecord.utils.showToast

/**
 * One work task: its title, content and pictures (the pics text, URLs separated by commas). Saving stores it
 * in WORK_TASK_DB; with no task given ("新增") a new one of the user's is made.
 */
class WeChatMainFragment : BaseBackFragment() {

    /**
     * Set through setDataModel before the view is created. onViewCreated reads it once for the
     * title bar and the fields.
     */
    private var dataModel: WorkTaskDB? = null

    fun setDataModel(model: WorkTaskDB?) {
        dataModel = model
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wechat_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topBar = view.findViewById<QMUITopBarLayout>(R.id.top_bar)
        topBar.setTitle(if (dataModel == null) "新增线索" else "线索详情").textSize = 20f
        topBar.addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }

        val etTitle = view.findViewById<EditText>(R.id.et_title)
        val etContent = view.findViewById<EditText>(R.id.et_content)
        etTitle.setText(dataModel?.title)
        etContent.setText(dataModel?.content)
        // Blank entries are dropped and each URL is trimmed, so "a.jpg, ,b.jpg" shows two
        // pictures.
        dataModel?.pics?.split(",")?.filter { it.isNotBlank() }?.forEach {
            val imageView = ImageView(context)
            view.findViewById<LinearLayout>(R.id.ll_pics).addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            GlideUtils.loadImage(view.context, it.trim(), imageView)
        }

        view.findViewById<QMUIButton>(R.id.btn_save).setOnClickListener {
            val title = etTitle.text.toString().trim()
            // showToast's result is returned from the listener, so an empty title saves nothing.
            if (title.isEmpty()) return@setOnClickListener showToast("请输入标题")
            // A new task gets the user, the current time and operateType 0. An existing one keeps
            // those and its pics.
            val task = dataModel ?: WorkTaskDB().apply {
                userId = UserManager.userId
                date = System.currentTimeMillis()
                operateType = 0
            }
            task.title = title
            task.content = etContent.text.toString().trim()
            // insertOrReplace replaces a row with the same key or inserts a new one.
            App.mDaoSession.insertOrReplace(task)
            showToast("保存成功")
            _mActivity.onBackPressed()
        }
    }
}
