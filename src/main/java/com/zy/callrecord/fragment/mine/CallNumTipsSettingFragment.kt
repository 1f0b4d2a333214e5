/*
 * Lets the user view and edit two whole-number thresholds, a warning value and a forbid value,
 * kept in SPTool under fixed keys. On view creation both fields are filled from storage, falling
 * back to the companion defaults. The default link only refills the fields. Save checks that both
 * entries are present and parse as Int, writes both keys, shows a toast and goes back; any failed
 * check stops before anything is written.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.utils.SPTool

class CallNumTipsSettingFragment : BaseBackFragment() {
    private val TAG = CallNumTipsSettingFragment::class.java.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine_callnum_tips_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topbar = view.findViewById<QMUITopBarLayout>(com.zy.callrecord_release.R.id.top_bar)
        topbar.addLeftBackImageButton()
            .setOnClickListener {
                activity!!.onBackPressed()
            }
        topbar.setTitle("封号提醒预设置")

        // Runs after the inflated layout is attached, so the view!! lookups inside init find it
        // non-null.
        init(view)
    }

    private fun init(rootView: View) {
        // The companion default is passed as the fallback value, so a key never saved shows 30 or
        // 80.
        view!!.findViewById<EditText>(R.id.et_1).setText("${SPTool.get("call_call_num_warning_tips", defaultCallNumWarning)}")
        view!!.findViewById<EditText>(R.id.et_2).setText("${SPTool.get("call_call_num_forbid_tips", defaultCallNumForbid)}")

        // Nothing is stored here; the user still has to press save to keep the defaults.
        view!!.findViewById<TextView>(R.id.tv_default).setOnClickListener {
            view!!.findViewById<EditText>(R.id.et_1).setText("${defaultCallNumWarning}")
            view!!.findViewById<EditText>(R.id.et_2).setText("${defaultCallNumForbid}")
        }

        view!!.findViewById<QMUIButton>(R.id.btn_save).setOnClickListener {
            val s1 = view!!.findViewById<EditText>(R.id.et_1).text
            val s2 = view!!.findViewById<EditText>(R.id.et_2).text
            // Whitespace-only input also counts as blank, and each early return leaves stored
            // values untouched.
            if (s1.isNullOrBlank()) {
                Toast.makeText(context, "警告值不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (s2.isNullOrBlank()) {
                Toast.makeText(context, "禁止值不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Text that is not a number in Int range (e.g. too many digits) is rejected too,
            // before either key is written.
            val warning = s1.toString().toIntOrNull()
            val forbid = s2.toString().toIntOrNull()
            if (warning == null || forbid == null) {
                Toast.makeText(context, "请输入有效的数值", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Reached only when both values parsed; for example "45" and "abc" writes neither key.
            SPTool.set("call_call_num_warning_tips", warning)
            SPTool.set("call_call_num_forbid_tips", forbid)
            Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show()
            activity?.onBackPressed()
        }
    }

    /**
     * Shared by the initial fill and the reset link, so changing them affects both.
     */
    companion object {
        val defaultCallNumWarning = 30
        val defaultCallNumForbid = 80
    }
}
