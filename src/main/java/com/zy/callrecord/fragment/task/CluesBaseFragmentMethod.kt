/*
 * A single-method contract that lets other code ask for tab counts to be refreshed.
 */
package com.zy.callrecord.fragment.task

/**
 * The clues tab and its two lists: updateTabNum requeries a list and shows its count on the tab.
 */
interface CluesBaseFragmentMethod {
    fun updateTabNum()
}
