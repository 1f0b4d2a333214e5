/*
 * Hosts five root screens behind a bottom tab bar and switches between them as tabs are picked.
 * onViewCreated records this fragment in the companion `instance` and builds the five tabs.
 * onActivityCreated then fills `mFragments`, either by creating and loading the children or by
 * looking up the ones restored with saved state. The selection listener uses each tab position as
 * an index into `mFragments`, so the order tabs are added must match the array order. On each
 * switch the chosen child is shown, the previous one hidden, and the chosen one is told to refresh
 * if it implements NeedRefreshCallback.
 */
package com.zy.callrecord.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zy.callrecord.R
import com.zy.callrecord.fragment.call.CallRootFragment
import com.zy.callrecord.fragment.customer.CustomerRootFragment
import com.zy.callrecord.fragment.mine.MineRootFragment
import com.zy.callrecord.fragment.study.StudySkillsRootFragment
import com.zy.callrecord.fragment.task.CluesRootFragment
import com.zy.callrecord.intface.NeedRefreshCallback
import com.zy.callrecord.utils.bottomBar.BottomBar
import com.zy.callrecord.utils.bottomBar.BottomBarTab
import me.yokeyword.fragmentation.SupportFragment

class MainFragment : SupportFragment() {
    /**
     * Slot i holds the child for tab position i, so it has five slots for five tabs; it stays all
     * null until onActivityCreated fills it.
     */
    private val mFragments = arrayOfNulls<SupportFragment>(5)

    companion object {
        // Reassigned every time the view is created, so it points at the most recently created
        // MainFragment.
        var instance: MainFragment? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        instance = this
        initView()
    }

    private fun initView() {
        var bottomBar = requireView().findViewById<BottomBar>(R.id.bottomBar)
        // Position 0 matches the child that loadMultipleRootFragment shows first (index 0) in
        // onActivityCreated.
        bottomBar.setCurrentItemPosition(0)
        // Tabs are added in array order: first tab maps to mFragments[0] (CallRootFragment), third
        // tab "线索" maps to mFragments[2] (CluesRootFragment), and so on.
        requireView().findViewById<BottomBar>(R.id.bottomBar).addItem(
            BottomBarTab(
                _mActivity,
                R.drawable.icon_tab_call2_on, R.drawable.icon_tab_call2_off, "拨号"
            )
        )
        requireView().findViewById<BottomBar>(R.id.bottomBar).addItem(
            BottomBarTab(
                _mActivity,
                R.drawable.icon_tab_customer_on,
                R.drawable.icon_tab_customer_off,
                "客户"
            )
        )
        requireView().findViewById<BottomBar>(R.id.bottomBar).addItem(
            BottomBarTab(
                _mActivity,
                R.drawable.icon_tab_clues_on,
                R.drawable.icon_tab_clues_off,
                "线索"
            )
        )
        requireView().findViewById<BottomBar>(R.id.bottomBar).addItem(
            BottomBarTab(
                _mActivity,
                R.drawable.icon_tab_task_on,
                R.drawable.icon_tab_task_off,
                "技巧"
            )
        )
            .addItem(
                BottomBarTab(
                    _mActivity,
                    R.drawable.icon_tab_mine_on,
                    R.drawable.icon_tab_mine_off,
                    "我的"
                )
            )

        requireView().findViewById<BottomBar>(R.id.bottomBar)
            .setOnTabSelectedListener(object : BottomBar.OnTabSelectedListener {
                override fun onTabSelected(position: Int, prePosition: Int) {
                    // Shows the child at the new position and hides the one at the old position,
                    // e.g. moving from tab 0 to tab 3 shows StudySkillsRootFragment and hides
                    // CallRootFragment.
                    showHideFragment(mFragments[position], mFragments[prePosition])
                    // Runs only for children that implement NeedRefreshCallback, after they have
                    // been made visible.
                    if (mFragments[position] is NeedRefreshCallback) {
                        (mFragments[position] as NeedRefreshCallback).onNeedRefresh()
                    }
                }

                override fun onTabUnselected(position: Int) {

                }

                override fun onTabReselected(position: Int) {

                }
            })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing CallRootFragment means no children were restored, so all five are created; if
        // it is found, the children came back with saved state.
        if (findChildFragment(CallRootFragment::class.java) == null) {
            mFragments[0] = CallRootFragment()
            mFragments[1] = CustomerRootFragment()
            mFragments[2] = CluesRootFragment()
            mFragments[3] = StudySkillsRootFragment()
            mFragments[4] = MineRootFragment()

            // The 0 makes the child at index 0 the visible one, and the other four are loaded
            // hidden into fl_tab_container.
            loadMultipleRootFragment(
                R.id.fl_tab_container, 0,
                mFragments[0],
                mFragments[1],
                mFragments[2],
                mFragments[3],
                mFragments[4]
            )
        } else {
            // 这里我们需要拿到已恢复的子Fragment的引用
            mFragments[0] = findChildFragment(CallRootFragment::class.java)
            // Restored children are reused instead of being recreated, so each tab keeps the
            // instance that already holds its state.
            mFragments[1] = findChildFragment(CustomerRootFragment::class.java)
            mFragments[2] = findChildFragment(CluesRootFragment::class.java)
            mFragments[3] = findChildFragment(StudySkillsRootFragment::class.java)
            mFragments[4] = findChildFragment(MineRootFragment::class.java)
        }

    }

}
