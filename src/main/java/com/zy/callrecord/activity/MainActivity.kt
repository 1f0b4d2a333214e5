/*
 * Hosts the app's main screen and starts its background work. onCreate publishes this activity and
 * a main-thread Handler through the companion fields, loads MainFragment once, and starts a worker
 * thread that syncs user data and then runs its own Looper to send a repeating heartbeat.
 * onDestroy quits that Looper so the thread can end. Each onResume calls refresh, which is
 * throttled and chains record refresh, customer upload and customer download. setCanDrawOverlays
 * checks the overlay permission and, when it is missing, asks the user to grant it.
 */
package com.zy.callrecord.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.zy.callrecord.R
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.service.CallForeGroundService
import com.zy.callrecord.utils.AutoLayoutUtils
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.RequestApiManager
import com.zy.callrecord.utils.SPTool
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.helper.PermissionHelper
import com.zy.callrecord.widgets.CleanFileShowTips
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

class MainActivity : SupportActivity() {
    /**
     * Assigned on the worker thread right after Looper.prepare, so it is bound to that thread's
     * looper. It stays null until the thread reaches that point, which is why onDestroy checks it
     * before quitting.
     */
    var childrenHandler: Handler? = null


    companion object {
        const val TAG = "MainActivity"
        /**
         * Set in onCreate. refresh and setCanDrawOverlays dereference it with !!, so they must not
         * run before onCreate has.
         */
        var mainContext: Context? = null
        var OVERLAY_PERMISSION_REQ_CODE = 1234
        /**
         * Replaced in onCreate by a Handler created on the main thread, and that Handler is the
         * one CleanFileShowTips receives.
         */
        var mainUIHandler = Handler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainContext = this
        mainUIHandler = Handler()
        AutoLayoutUtils.setCustomDensity(this, application)
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
        setContentView(R.layout.activity_main)

        // After recreation the fragment manager restores MainFragment itself, so loading it only
        // when it is absent avoids stacking a second copy.
        if (findFragment(MainFragment::class.java) == null) {
            loadRootFragment(R.id.fl_container, MainFragment())
        }


        // Each network or init step has its own try, so one throwing call does not stop the later
        // steps or the heartbeat setup.
        Thread(Runnable {

            // The push binding and update check run from the callback passed to getUserInfo, so
            // they wait until it calls back.
            UserManager.shared.getUserInfo {

                try {
                    RequestApiManager.shared.bindPushDeviceId()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    RequestApiManager.shared.checkAppUpdateNow(this, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


            try {
                UserManager.shared.autoSetVoicePathInit()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                RequestApiManager.shared.requestForDownloadTagList()
            } catch (e: Exception) {
                e.printStackTrace()
            }


            // Background looper that sends a heartbeat every 5 minutes, starting after 3 seconds
            Looper.prepare()
            // Handler() with no arguments binds to the current thread's looper, which must exist.
            // That is why Looper.prepare runs first, or this would throw.
            childrenHandler = Handler()

            try {
                // The anonymous Runnable reposts itself as this. With a first delay of 3*1000 =
                // 3000 ms and a repeat of 5*60*1000 = 300000 ms, it keeps going until the looper
                // quits.
                childrenHandler?.postDelayed(object : Runnable {
                    override fun run() {
                        LogUtils.d(TAG, "\u5b9a\u65f6\u5fc3\u8df3\u5305\u53d1\u9001")

                        RequestApiManager.shared.postHeartbeet()
                        childrenHandler?.postDelayed(this, 5 * 60 * 1000)
                    }
                }, 3 * 1000)

            } catch (ex: Exception) {
                LogUtils.e(TAG, "\u5b9a\u65f6\u5fc3\u8df3\u5305\u53d1\u9001 \u51fa\u9519")
                ex.printStackTrace()
            }

            // Blocks this thread until onDestroy quits the looper. Nothing after this line runs
            // before then. An activity already destroyed may have missed childrenHandler, so then it does not loop.
            if (!isDestroyed) Looper.loop()

        }).start()


        // Starts CallForeGroundService on every onCreate. A failure to start is only printed.
        try {
            var intent = Intent(this, CallForeGroundService::class.java)
            startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            // Receives the companion fields that were assigned just above in this onCreate.
            var cleanFileShowTips = CleanFileShowTips(
                MainActivity.mainContext,
                MainActivity.mainUIHandler
            )
            cleanFileShowTips.checkShow()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }

    /**
     * Every resume goes through refresh, so its one-second throttle also covers quick pause and
     * resume cycles.
     */
    override fun onResume() {
        super.onResume()

        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (childrenHandler != null) {
            // Quitting drops the pending heartbeat and lets Looper.loop return, so the worker
            // thread can finish.
            childrenHandler?.looper?.quit()
        }
    }


    /**
     * Time of the last refresh that passed the throttle. Starting at 0 lets the first call
     * through.
     */
    var lastOnResumeTime = 0L

    // Throttled to at most once per second
    private fun refresh(){

        val currentTimeMillis = System.currentTimeMillis()
        // For example, a refresh at 10000 ms sets this to 10000. A call at 10500 ms gives 500,
        // below 1000, and returns. A call at 11200 ms gives 1200, so it runs and stores 11200.
        if (currentTimeMillis - lastOnResumeTime < 1000) {
            return@refresh
        } else {
            lastOnResumeTime = currentTimeMillis
        }

        LogUtils.d(MainActivity.TAG, "onResume")

        try {
            // The upload and download run only inside refreshRecord's callback, so they follow the
            // record refresh.
            RequestApiManager.shared.refreshRecord(MainActivity.mainContext!!) {
                LogUtils.d(TAG, "onResume \u540c\u6b65\u901a\u8bdd\u8bb0\u5f55 \u5df2\u5237\u65b0\u4e00\u6b21\u901a\u8bdd\u8bb0\u5f55")

                RequestApiManager.shared.requestForUploadCustoemrList()

                val mLatestLocalUpdateTime =
                    SPTool.get("call_record_last_update_customer_time", "") as String
                LogUtils.d(TAG, "onResume \u6700\u540e\u540c\u6b65\u670d\u52a1\u5668\u7684\u672c\u5730\u65f6\u95f4 $mLatestLocalUpdateTime")
                RequestApiManager.shared.requestForDownloadCustomerList(
                    retryTimes = 0,
                    localUpdateTime = mLatestLocalUpdateTime
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "onResume \u53d1\u751f\u5f02\u5e38")
            e.printStackTrace()
        }

    }

    /**
     * Returns true on versions before M or when the overlay permission is granted. Otherwise it
     * shows a non-cancelable dialog and returns false at once, without waiting for the user's
     * choice.
     */
    fun setCanDrawOverlays(): Boolean {
        LogUtils.d(TAG, "setCanDrawOverlays \u624b\u673a\u672c\u5730\u7248\u672c\u53f7 " + Build.VERSION.SDK_INT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mainContext!!)) {
                LogUtils.d(TAG, "setCanDrawOverlays \u6ca1\u6709\u60ac\u6d6e\u7a97\u6743\u9650")
                val dialog = QMUIDialog.MessageDialogBuilder(this)
                    .setTitle("\u6743\u9650\u63d0\u9192")
                    .setMessage("\u60ac\u6d6e\u6846\u6743\u9650\u5fc5\u987b\u6388\u4e88\uff0c\u5426\u5219\u5c06\u5f71\u54cd\u6765\u53bb\u7535\u63d0\u9192\u529f\u80fd\uff1f")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addAction("\u524d\u53bb\u8bbe\u7f6e", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog, index: Int) {
                            // The package URI points the overlay settings screen at this app's own
                            // entry.
                            val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + packageName)
                            )

                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity, "\u8bf7\u624b\u52a8\u5f00\u542f\u60ac\u6d6e\u6846\u6743\u9650", Toast.LENGTH_SHORT).show()
                                e.printStackTrace()
                                LogUtils.e(TAG, "\u8bbe\u7f6e\u8df3\u8f6c\u60ac\u6d6e\u6846\u62a5\u9519" + e)

                                // Fall back to the app's settings page
                                PermissionHelper.GoToSetting(this@MainActivity)
                            }

                            // Dismissed whether the settings screen opened or the fallback was
                            // used.
                            dialog.dismiss()
                        }
                    })

                dialog.show()

                return false
            }
        }
        return true
    }

}
