/*
 * Rescales an application's and an activity's display metrics so the screen width always spans 375
 * density units, while keeping the system font scale. The first call saves the system density and
 * scaled density. It also registers a callback that refreshes the saved scaled density when the
 * font scale changes. Later calls reuse the saved values and only rewrite the metrics.
 */
package com.zy.callrecord.utils

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration

/**
 * screen density change util
 */

object AutoLayoutUtils{
    private var sNoncompatDensity=0f
    private var sNoncompatScaleDesity=0f
    //按设计稿宽度重新计算 density，并同步到 Application 与每个调用的 Activity
    fun setCustomDensity(activity: Activity, application: Application){
        val appDisplayMetrics=application.resources.displayMetrics
        // Zero means "not yet set up". Only the first call keeps the system values; every call
        // rescales the application's and its activity's metrics.
        if(sNoncompatDensity == 0f){
            sNoncompatDensity=appDisplayMetrics.density
            sNoncompatScaleDesity=appDisplayMetrics.scaledDensity
            application.registerComponentCallbacks(object:ComponentCallbacks{
                override fun onLowMemory(){

                }

                override fun onConfigurationChanged(newConfig:Configuration?){
                    if(null!=newConfig&&newConfig.fontScale>0){
                        sNoncompatScaleDesity=application.resources.displayMetrics.scaledDensity
                    }
                }
            })
        }
        // For a 1080-pixel-wide screen the density becomes 1080 / 375 = 2.88.
        val targetDesity:Float= appDisplayMetrics.widthPixels/ 375f//以设计稿宽为标准
        //此处直接改变后会有被其他设置所影响的可能性
        val targetScaleDesity=targetDesity*(sNoncompatScaleDesity/sNoncompatDensity)
        // 160 × 2.88 = 460.8, which is truncated to 460.
        val targetDensityDpi=(160*targetDesity).toInt()
        appDisplayMetrics.density=targetDesity
        appDisplayMetrics.scaledDensity=targetScaleDesity
        appDisplayMetrics.densityDpi=targetDensityDpi
        val activityDisplayMetric=activity.resources.displayMetrics
        activityDisplayMetric.density=targetDesity
        activityDisplayMetric.scaledDensity=targetScaleDesity
        activityDisplayMetric.densityDpi=targetDensityDpi
    }
}
