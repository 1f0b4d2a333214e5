package com.zy.callrecord.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * The system's accessibility switch, which the WeCom auto-dial helper needs.
 */
object AccessibilityUtils {
    fun isAccessibilitySettingsOn(context: Context?): Boolean =
        context != null && Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1

    fun getAccessibilitySettingPageIntent(context: Context): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
}
