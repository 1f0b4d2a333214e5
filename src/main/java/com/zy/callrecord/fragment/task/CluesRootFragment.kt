/*
 * Builds the clues screen: a top bar with an import menu, and two tabs that switch between a
 * not-called list and a called list held as child fragments. onLazyInitView sets up the bar,
 * creates or reuses the two children in mFragments, builds the tabs and then requests the task
 * list download. Selecting a tab shows that child and refreshes it. Reselecting a tab opens a
 * popup of actions for that list, and the confirmed actions go to ZdyCluesDao, whose callbacks
 * refresh the child. Slot 0 of mFragments holds the not-called list and slot 1 the called list,
 * and the popups cast these slots to their callback interfaces.
 */
package com.zy.callrecord.fragment.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.popup.QMUIListPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseMainFragment
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.greenDao.TagDBDao
import com.zy.callrecord.greenDao.ZdyCluesDao
import com.zy.callrecord.greenDao.greenModel.TagDB
import com.zy.callrecord.intface.CluesCalledCallBack
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.UserManager
import me.yokeyword.fragmentation.SupportFragment
import java.lang.ref.WeakReference
import java.util.Collections

class CluesRootFragment : BaseMainFragment(), NeedRefreshCallback, CluesBaseFragmentMethod {

    /**
     * Holds the runtime class name and is used only as the log tag.
     */
    val TAG = this.javaClass.toString()
    private var mTabSegment: QMUITabSegment? = null
    /**
     * Base tab labels. updateTab appends a count to them, and rightTabShow replaces slot 1 with a
     * tag name, so later counts appear under that name until the label is reset.
     */
    internal var tabTemplateStr = arrayOf("待拨打", "已拨打")
    /**
     * Slots stay null until initDefaultFragment fills them; initTabAndPager makes one tab per
     * slot.
     */
    internal val mFragments = arrayOfNulls<SupportFragment>(2)
    /**
     * Built once and reused. The two tab popups below are rebuilt on every reselect because their
     * items can change.
     */
    private var mListPopup: QMUIListPopup? = null
    internal var calledmListPopup: QMUIListPopup? = null
    internal var notCalledmListPopup: QMUIListPopup? = null

    companion object {
        /**
         * Shared by every instance through the companion. It starts true and follows the last
         * onHiddenChanged call.
         */
        var isActivited = true
    }


    /**
     * Forwards the count refresh to each child that exists, so a call made before the children are
     * set up does nothing. Each child must implement CluesBaseFragmentMethod, or the cast throws.
     */
    override fun updateTabNum() {
        if ((mFragments[0]) != null) {
            (mFragments[0] as CluesBaseFragmentMethod).updateTabNum()
        }
        if ((mFragments[1]) != null) {
            (mFragments[1] as CluesBaseFragmentMethod).updateTabNum()
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Recounts both tabs each time this fragment becomes visible, so changes made on other
        // screens show up.
        updateTabNum()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.d(TAG, "onHiddenChanged…………" + hidden)
        // hidden true gives false, and hidden false gives true.
        isActivited = !hidden
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The value from super is ignored; this fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_cules_root, container, false)

    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {

        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("线索").textSize = 20f
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setBackgroundDividerEnabled(false)

        // The number is the id given to the added button. Tapping it opens the import menu
        // anchored to the button.
        val addImportBtn = requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addRightTextButton("+ ", 20200609)
        addImportBtn.setOnClickListener { v -> initListPopupIfNeed(v) }
        addImportBtn.textSize = 24f

        // Must run before initTabAndPager, because selectTab(0) there calls
        // showHideFragment(mFragments[0]), which needs the children loaded.
        initDefaultFragment()
        initTabAndPager()
        RequestApiManager.shared.requestForDownloadTaskList()

    }


    fun initDefaultFragment() {

        // Finding the not-called fragment means the children were restored with this fragment, so
        // they are reused instead of loading a second set.
        val cluesNotCalledFragment = findChildFragment(CluesNotCalledFragment::class.java)
        if (cluesNotCalledFragment == null) {

            val newFragments = CluesNotCalledFragment()
            newFragments.parentFragment = WeakReference(this)

            val newFragment2 = CluesCalledFragment()
            newFragment2.parentFragment = WeakReference(this)

            mFragments[0] = newFragments
            mFragments[1] = newFragment2
            // Adds both children to fl_layout and shows the one at position 0, so the not-called
            // list is visible and the called list starts hidden.
            loadMultipleRootFragment(R.id.fl_layout, 0, mFragments[0], mFragments[1])
        } else {
            // child fragments already exist, reuse them
            mFragments[0] = cluesNotCalledFragment
            // Looked up by class among the restored children.
            mFragments[1] = findChildFragment(CluesCalledFragment::class.java)

        }
    }

    /**
     * Tabs come from mFragments.size, which is two, so tabTemplateStr needs at least two entries.
     * The same index is used for the tab, the label and the child.
     */
    private fun initTabAndPager() {
        mTabSegment = requireView().findViewById<QMUITabSegment>(R.id.tabSegment)
        val count = mFragments.size
        for (i in 0 until count) {
            // Loads a separate drawable for each state, even though both use the same triangle
            // icon.
            val unSelectDrawable = resources.getDrawable(R.drawable.icon_triangle)
            val selectedDrawable = resources.getDrawable(R.drawable.icon_triangle)
            val tab = QMUITabSegment.Tab(
                unSelectDrawable, selectedDrawable, tabTemplateStr[i], false
            )
            tab.textSize = 32
            tab.iconPosition = QMUITabSegment.ICON_POSITION_RIGHT
            tab.setTextColor(resources.getColor(R.color.white2), resources.getColor(R.color.white))
            mTabSegment?.addTab(tab)
        }
        // dp2px of 0 gives 0, so the space between items and the side padding are both zero.
        val space = QMUIDisplayHelper.dp2px(context, 0)
        mTabSegment?.setHasIndicator(true)
        mTabSegment?.setIndicatorWidthAdjustContent(false)
        mTabSegment?.setMode(QMUITabSegment.MODE_FIXED)
        mTabSegment?.setItemSpaceInScrollMode(space)
        mTabSegment?.setPadding(space, 0, space, 0)
        mTabSegment?.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // Shows the chosen child and hides the one shown before. The refresh that follows
                // reloads its data whenever the user switches tabs.
                showHideFragment(mFragments[index])
                val fragment = mFragments[index]
                if(fragment is NeedRefreshCallback){
                    fragment.onNeedRefresh()
                }

            }

            override fun onTabUnselected(index: Int) {}
            // A second tap on the current tab opens that tab's action popup, anchored to the tab's
            // view inside ll_tab_center. Index 0 opens the not-called actions and index 1 opens
            // the called actions.
            override fun onTabReselected(index: Int) {
                val tabLayout = requireView().findViewById<LinearLayout>(R.id.ll_tab_center)
                val item = tabLayout?.getChildAt(index)

                if (index == 0) {
                    leftTabShow(item as View)
                } else if (1 == index) {
                    rightTabShow(item as View)
                }
            }

            override fun onDoubleTap(index: Int) {}
        })
        mTabSegment?.notifyDataChanged()
        mTabSegment?.selectTab(0)
    }

    /**
     * Builds a fresh popup each time with four fixed actions on the not-called list. Every action
     * asks for confirmation first, and the DAO callback then refreshes mFragments[0].
     */
    private fun leftTabShow(v: View) {
        val items = arrayOf("清空号码", "清除重号", "清除非手机号", "另存号码")
        val data = ArrayList<String>()
        Collections.addAll(data, *items)
        val adapter = ArrayAdapter(
            activity, R.layout.item_mine_teamlist_textview_list_item, data
        )
        notCalledmListPopup = QMUIListPopup(this.context, QMUIPopup.DIRECTION_NONE, adapter)
        notCalledmListPopup?.setAnimStyle(1)
        notCalledmListPopup?.create(
            QMUIDisplayHelper.dp2px(context, 150),
            QMUIDisplayHelper.dp2px(context, 200),
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val userId = UserManager.userId
                if (position == 0) {
                    // Clears all pending numbers for the current user. The list reloads only in
                    // the DAO callback, not right after the call.
                    val mDialog = QMUIDialog.MessageDialogBuilder(this.context).setTitle("操作提醒")
                        .setMessage("确认清空待拨打列表吗？")
                        .addAction(
                        "取消"
                    ) { dialog, index -> dialog.dismiss() }.addAction(
                        "确定"
                    ){ dialog, index ->
                        ZdyCluesDao.getInstance().clearAllCluesCallNumber(UserManager.userId){
                            (mFragments[0] as NeedRefreshCallback).onNeedRefresh()
                         }
                         dialog.dismiss()
                    }
                    mDialog.show()

                } else if (position == 1) {

                    // Removes duplicate numbers from the pending list.
                    val mDialog = QMUIDialog.MessageDialogBuilder(this.context).setTitle("操作提醒")
                        .setMessage("确认清除重号吗？")
                        .addAction(
                            "取消"
                        ) { dialog, index -> dialog.dismiss() }.addAction(
                            "确定"
                        ) { dialog, index ->
                            ZdyCluesDao.getInstance().clearRepeatCluesNumber(UserManager.userId){
                                (mFragments[0] as NeedRefreshCallback).onNeedRefresh()
                            }
                            dialog.dismiss()
                        }
                    mDialog.show()

                } else if (position == 2) {

                    // Removes pending numbers that the DAO does not treat as mobile numbers.
                    val mDialog = QMUIDialog.MessageDialogBuilder(this.context).setTitle("操作提醒")
                        .setMessage("确认清除非手机号吗？")
                        .addAction(
                            "取消"
                        ) { dialog, index -> dialog.dismiss() }.addAction(
                            "确定"
                        ) { dialog, index ->
                            ZdyCluesDao.getInstance().clearNotMobileNumber(UserManager.userId){
                                (mFragments[0] as NeedRefreshCallback).onNeedRefresh()
                            }

                            dialog.dismiss()



                        }
                    mDialog.show()

                } else if (position == 3) {

                    // The checkbox starts checked. Its state is read only when the user confirms
                    // and is passed to saveAsAllCluesCallNumber, which also receives the refresh
                    // callback.
                    val builder = QMUIDialog.CheckBoxMessageDialogBuilder(this.context)
                    builder.setTitle("确认另存为历史记录(可以重新导入)")
                        .setMessage("同时并清空当前待拨打号码")
                        .setChecked(true)
                        .addAction(
                            "取消"
                        ) { dialog, index -> dialog.dismiss() }
                        .addAction(
                            "确定"
                        ) { dialog, index ->
                            val checked = builder.isChecked

                            ZdyCluesDao.getInstance().saveAsAllCluesCallNumber(UserManager.userId,checked){
                                (mFragments[0] as NeedRefreshCallback).onNeedRefresh()
                            }

                            dialog.dismiss()
                        }

                    builder.show()
                }
                // Closes the popup for any item; a dialog that was opened stays on screen by
                // itself.
                notCalledmListPopup?.dismiss()
            })
        notCalledmListPopup?.setAnimStyle(1)
        notCalledmListPopup?.setPreferredDirection(QMUIPopup.DIRECTION_BOTTOM)
        notCalledmListPopup?.show(v)
    }

    /**
     * Items are "all records" first, then one "标签-" entry per tag, then "clear records" last. For
     * example, with tags A and B the list has four items: position 0 is all, 1 and 2 are the tags,
     * and 3 is clear.
     */
    private fun rightTabShow(v: View) {

        val data = ArrayList<String>()
            data.add("全部记录")

        var tagList :MutableList<TagDB>? = null

             // Clearing the greenDAO session empties its identity cache, so the query below reads
             // tag rows from the database.
             App.mDaoSession
                .clear()

            // Gets only the current user's tags, sorted by name; this order matches the order of
            // the popup items.
            tagList = App.mDaoSession
                .tagDBDao
                .queryBuilder()
                .where(TagDBDao.Properties.UserId.eq(UserManager.userId))
                .orderAsc(TagDBDao.Properties.TagName)
                .list()


        tagList?.let{
            for(item in it){
                data.add("标签-" + item.tagName)
            }
        }

        data.add("清空记录")


        val adapter = ArrayAdapter(
            activity, R.layout.item_mine_teamlist_textview_list_item, data
        )
        calledmListPopup = QMUIListPopup(this.context, QMUIPopup.DIRECTION_NONE, adapter)
        calledmListPopup?.setAnimStyle(2)
        calledmListPopup?.create(
            QMUIDisplayHelper.dp2px(context, 150),
            QMUIDisplayHelper.dp2px(context, 400),
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val userId = UserManager.userId

                if (position == 0) {
                    // Passing an empty tag id shows every called record, and the label goes back
                    // to its base text.
                    tabTemplateStr[1]= "已拨打"
                    (mFragments[1] as CluesCalledCallBack).excuteCallBack( "" )
                } else if (position == data.size - 1) {

                    // Because this branch checks the last position, it must come before the tag
                    // branch; with no tags it is position 1.
                    val mDialog = QMUIDialog.MessageDialogBuilder(this.context).setTitle("操作提醒")
                        .setMessage("确认清空已拨打列表吗？")
                        .addAction(
                            "取消"
                        ) { dialog, index -> dialog.dismiss() }.addAction(
                            "确定"
                        ){ dialog, index ->
                            tabTemplateStr[1]= "已拨打"
                            // The label is reset before clearing, and the called list reloads with
                            // no tag filter once the DAO finishes.
                            ZdyCluesDao.getInstance().clearAllCluesCalledNumber(UserManager.userId){
                                (mFragments[1] as CluesCalledCallBack).excuteCallBack( "" )
                            }
                            dialog.dismiss()
                        }
                    mDialog.show()

                }else{
                    // Finds the tag by comparing the built label text with the tapped item. If
                    // several tags match, the last one wins; if none match, tagId stays empty and
                    // the list is not filtered.
                    var tagId = ""
                    tagList?.let{
                        for(item in it){
                            if("标签-" + item.tagName == data[position]){
                                tagId = item.tagId
                                tabTemplateStr[1]= item.tagName
                            }
                        }
                    }

                    (mFragments[1] as CluesCalledCallBack).excuteCallBack( tagId )

                }
                calledmListPopup?.dismiss()
            })
        calledmListPopup?.setAnimStyle(1)
        calledmListPopup?.setPreferredDirection(QMUIPopup.DIRECTION_BOTTOM)
        calledmListPopup?.show(v)
    }

    /**
     * Refresh requests to this parent do nothing; refreshing is done by the children.
     */
    override fun onNeedRefresh() {

    }

    private fun initListPopupIfNeed(view: View) {

        // The menu and its click handler are built only the first time. Later calls just show the
        // same popup again.
        if (mListPopup == null) {
            val items = arrayOf(
                "手机目录导入",
                "微信文件导入",
                "QQ文件导入",
                "省市地区导入",
                "天眼查导入",
                "历史导入记录"
            )
            val data = ArrayList<String>()
            Collections.addAll(data, *items)

            val adapter = ArrayAdapter(
                activity,
                R.layout.item_simple_list,
                data
            )
            mListPopup = QMUIListPopup(this.context, QMUIPopup.DIRECTION_NONE, adapter)
            mListPopup?.create(
                QMUIDisplayHelper.dp2px(context, 150),
                QMUIDisplayHelper.dp2px(context, 300),
                AdapterView.OnItemClickListener { parent, view, filePathIndex, id ->
                    // the first three entries import from a file source
                    if (filePathIndex in 0..2) {

                        (activity?.supportFragmentManager?.fragments?.get(0)
                                as MainFragment).start(EnalyseExcelFileFragment().apply { this.filePathIndex = filePathIndex })

                    }
                    else if(filePathIndex == 3){
                        (activity?.supportFragmentManager?.fragments?.get(0)
                                as MainFragment).start(NumberMagicFragment())
                    }else if(filePathIndex == 4){

                        // Position 4 only shows a notice that cannot be closed by tapping outside
                        // or pressing back. It has a single button that dismisses it.
                        QMUIDialog.MessageDialogBuilder(context)
                            .setTitle("开通提醒")
                            .setMessage("Vip专属功能，请先开通企业版")
                            .setCanceledOnTouchOutside(false)
                            .setCancelable(false)
                            .addAction("确定") { dialog, index -> dialog.dismiss() }
                            .create().show()


                    }else if(filePathIndex == 5){
                        (activity?.supportFragmentManager?.fragments?.get(0)
                                as MainFragment).start(CluesImportHistoryFragment())

                    }

                    mListPopup?.dismiss()
                })
        }
        // The style, direction and margin are set again before every show. They apply to both a
        // new popup and a reused one.
        mListPopup?.setAnimStyle(2)
        mListPopup?.setPreferredDirection(QMUIPopup.DIRECTION_TOP)
        mListPopup?.setPopupLeftRightMinMargin(-15)
        mListPopup?.show(view)
    }

    /**
     * Can be called from any thread, because the label change is posted to the UI thread. For
     * example, tabIndex 0 with "12" sets the label to "待拨打(12)".
     */
    fun updateTab(tabIndex: Int, apppendContent: String) {

        requireActivity().runOnUiThread {
            mTabSegment?.getTab(tabIndex)?.text = tabTemplateStr[tabIndex] + "(" + apppendContent + ")"
            mTabSegment?.notifyDataChanged()
        }
    }

}
