/*
 * Stores the detail rows of one downloaded task and turns them into call clues while the task is
 * running. Calling invoke registers the after, success and fail handlers on the page-list callback
 * it is given. On success, each returned map becomes a TaskDetailDB for the current user. While
 * the task's start-to-end window covers the current time, a NumberCluesDB clue for the same phone
 * is also inserted. Each entry has its own try, so a bad entry skips only itself, and the
 * not-called clues fragment under MainFragment and CluesRootFragment is then refreshed.
 */
package com.zy.callrecord.utils

import com.google.gson.Gson
import com.zy.callrecord.App
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.task.CluesNotCalledFragment
import com.zy.callrecord.fragment.task.CluesRootFragment
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYNetwork

/**
 * <p>下载任务详情</p>
 */
internal class DownloadTaskDetailListCallback(private val task: TaskDB) :
    (KYNetwork.PageListCallback<HashMap<*, *>>) -> Unit {

    override fun invoke(callback: KYNetwork.PageListCallback<HashMap<*, *>>) {
        callback.onAfter(DownloadTaskDetailAfter)
        callback.onSuccess { list, msg, code ->
            if (list != null){
                LogUtils.d("RequestApiManager","requestForDownloadTaskDetailList result："+list.size)
                LogUtils.d("RequestApiManager","requestForDownloadTaskDetailList result："+ Gson().toJson(list))
                // Clears the greenDAO session's identity scope, so entities cached by earlier
                // queries are not handed back in place of the rows written now.
                App.mDaoSession.clear()
                list.forEach {
                    try {
                        var data = TaskDetailDB()
                        data.phone= it["phone"]?.toString()
                        // Name and status fall back to an empty string when missing, while phone,
                        // onLineId and taskId stay null.
                        data.name= it["name"]?.toString()?:""
                        data.onLineId = it["id"]?.toString()
                        data.userId=UserManager.userId
                        data.taskId=it["taskId"]?.toString()
                        data.status=it["status"]?.toString()?:""
                        var createTime:String?=""
                        try {
                            // A missing key gives the text "null" here rather than an exception,
                            // because Kotlin's toString on a null value returns "null".
                            createTime = it["createTime"].toString()
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        data.createTime=createTime
                        LogUtils.d("RequestApiManager","requestForDownloadTaskDetailList data "+Gson().toJson(data))
                        // Written with a plain insert: unlike the task list, no existing row is
                        // looked up by onLineId first.
                        App.mDaoSession.taskDetailDBDao.insert(data);
                        //判断是否是掉落在线索的时间
                        val now =DateStringUtils.getSytemNowTime()
                        LogUtils.d("RequestApiManager","requestForDownloadTaskDetailList 如果是当天的线索任务 ${task.startTime}|$now|${task.endTime}")
                        // Both ends of the window count, so a now equal to startTime or to endTime
                        // still creates a clue.
                        if (task.startTime<=now && task.endTime>=now){
                            var newClue= NumberCluesDB()
                            newClue.phone=data.phone
                            // New clues start at status 0 and take the current time, not the
                            // detail's createTime.
                            newClue.status=0
                            newClue.userId=data.userId
                            newClue.createTime=now
                            LogUtils.d("RequestApiManager","requestForDownloadTaskDetailList newClue "+Gson().toJson(newClue))
                            App.mDaoSession.numberCluesDBDao.insert(newClue);
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
                // The 待拨打 list shows the new clues at once.
                MainFragment.instance?.findChildFragment(CluesRootFragment::class.java)
                    ?.findChildFragment(CluesNotCalledFragment::class.java)?.onNeedRefresh()
            }
        }
        callback.onFail(DownloadTaskDetailFail)
    }
}
