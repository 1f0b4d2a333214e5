/*
 * Stores the latest task list for the current user and then starts downloading task details. Each
 * returned map becomes a TaskDB. If a row with the same onLineId and user already exists, its id
 * is reused, so insertOrReplace updates that row instead of adding a duplicate. After the list is
 * handled, and even when it was null, ZdyDao is asked for the user's tasks that have no details
 * yet. Each of those tasks is then passed to the RequestApiManager to request its detail list. A
 * failed request is only logged, and no detail requests follow from it.
 */
package com.zy.callrecord.utils

import com.google.gson.Gson
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.TaskDBDao
import com.zy.callrecord.greenDao.ZdyDao
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYNetwork
import kotlin.math.roundToInt

/**
 * <p>拉去最新任务情况</p>
 */
internal class DownloadTaskListCallback(val manager: RequestApiManager) : (KYNetwork.PageListCallback<HashMap<*, *>>) -> Unit {
    override fun invoke(callback: KYNetwork.PageListCallback<HashMap<*, *>>) {

        callback.onAfter {}
        callback.onSuccess { list, msg, code ->
            if (list != null){
                LogUtils.d("RequestApiManager","requestForDownloadTaskList result："+list.size)
                LogUtils.d("RequestApiManager","requestForDownloadTaskList result："+ Gson().toJson(list))
                App.mDaoSession.clear()
                list.forEach {
                    try {
                        var data = TaskDB()
                        data.title= it["title"]?.toString()
                        // Without the safe call, a missing content, id, startTime, endTime or
                        // ruleId is stored as the text "null", while a missing title stays null.
                        data.content= it["content"].toString()
                        data.onLineId = it["id"].toString()
                        data.startTime= it["startTime"].toString()
                        data.endTime= it["endTime"].toString()
                        data.ruleId= it["ruleId"].toString()
                        // The zero defaults are set outside the inner try, so a row can still be
                        // saved when parsing fails later.
                        data.detailSumNum= 0
                        data.finishedNum= 0
                        data.lastLocalSyncTime= 0
                        try {
                            // The values are parsed as floats and rounded, so "12.6" becomes 13. A
                            // value that cannot be parsed becomes null instead of 0.
                            data.detailSumNum=it["detailSumNum"].toString().toFloatOrNull()?.roundToInt();
                            data.finishedNum=it["finishedNum"].toString().toFloatOrNull()?.roundToInt();
                            // Caps finished at the total, so finished 15 with total 12 is stored
                            // as 12. If either count is null, the !! throws, the inner catch skips
                            // the createTime step, and lastLocalSyncTime stays 0.
                            if (data.finishedNum!! > data.detailSumNum!!){
                                data.finishedNum=data.detailSumNum
                            }
                            LogUtils.d("RequestApiManager","requestForDownloadTaskList createTime "+it["createTime"].toString())
                            var date=DateStringUtils.stringCoverToDate(it["createTime"].toString())
                            // The server's createTime is kept as epoch milliseconds.
                            data.lastLocalSyncTime= date.time
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        data.userId=UserManager.userId
                        data.operateType=1
                        // Looks up an existing row by onLineId and user. Copying its primary key
                        // makes the insertOrReplace below overwrite that row.
                        var old = App.mDaoSession.taskDBDao.queryBuilder().where(TaskDBDao.Properties.OnLineId.eq(data.onLineId)).where(TaskDBDao.Properties.UserId.eq(UserManager.userId)).limit(1).list().firstOrNull()
                        if (old!=null){
                            LogUtils.d("RequestApiManager","requestForDownloadTaskList old "+old!!.id)
                            data.id=old!!.id
                        }
                        LogUtils.d("RequestApiManager","requestForDownloadTaskList data "+Gson().toJson(data))
                        App.mDaoSession.taskDBDao.insertOrReplace(data);
                        LogUtils.d("RequestApiManager","requestForDownloadTaskList insertOrReplace："+data.title)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }

            LogUtils.d("RequestApiManager","requestForDownloadTaskList 接着获取线索明细")
            //再根据该列表获取所有的线索明细
            var list = ZdyDao.queryTaskListWithoutDetailFromNativedDB(UserManager.userId)
            LogUtils.d("RequestApiManager","requestForDownloadTaskList list："+list.size)
            LogUtils.d("RequestApiManager","requestForDownloadTaskList list："+ Gson().toJson(list))
            list.forEach {

                manager.requestForDownloadTaskDetailList(it)
            }

        }
        callback.onFail { msg, code -> 
            LogUtils.d("RequestApiManager","requestForDownloadTaskList 获取最新任务情况失败 ${msg}")
        }
    }
}
