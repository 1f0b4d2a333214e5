package com.zy.callrecord.fragment.task

/**
 * Monitor of CluesNotCalledFragment.asyncCheckGetTips: one number is checked at a time.
 */
object TipsCheckLock
