/*
 * Defines a Service whose lifecycle callbacks do no work, plus an upload routine for pending work
 * tasks. The routine reads every task with OperateType 20 from the shared App.mDaoSession and
 * gathers that task's detail rows for the current user. It posts them to KYApi.excuteDetailResult
 * and marks the task 100 when the server reports success with an empty errorList. The session is
 * cleared before each query so that rows come from the database rather than from cached entities.
 */
package com.zy.callrecord.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.zy.callrecord.App
import com.zy.callrecord.greenDao.WorkTaskDBDao
import com.zy.callrecord.greenDao.WorkTaskDetailDBDao
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postObjectSync

class BackGroundService : Service() {


    internal var count: Int = 0

    /**
     * Returning null means clients cannot bind, so the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        initNotifiManager()
    }

    private fun initNotifiManager() {
    }

    override fun onStart(intent: Intent, startId: Int) {
        //这里是每次被调用都会执行
    }

    override fun onDestroy() {
        super.onDestroy()
        println("Service:onDestroy")

    }


    /**
     * 上传工作任务
     */
    private fun syc() {
        App.mDaoSession.clear()
        for (taskDB in App.mDaoSession.workTaskDBDao.queryBuilder().where(WorkTaskDBDao.Properties.OperateType.eq(20)).list()) {
            try {
                App.mDaoSession.clear()
                val detailDblist = App.mDaoSession.workTaskDetailDBDao.queryBuilder()
                        .where(WorkTaskDetailDBDao.Properties.TaskOnLineId.eq(taskDB.onLineId))
                        .where(WorkTaskDetailDBDao.Properties.UserId.eq(UserManager.userId)).list()
                detailDblist.toString()
                // A task with no details for this user is skipped and stays at 20.
                if (detailDblist.isNullOrEmpty()) {
                    continue
                }

                val detailDTOSList = ArrayList<HashMap<String, Any?>>()

                // Each detail becomes one map; a detail with onLineId 7, operateType 1 and
                // taskOnLineId 3 gives {taskDetailId=7, result=1, taskId=3}.
                detailDblist.forEach {
                    val map = HashMap<String, Any?>()
                    map["taskDetailId"] = it.onLineId
                    map["result"] = it.operateType
                    map["taskId"] = it.taskOnLineId
                    detailDTOSList.add(map)
                }

                val model = KYNetwork.postObjectSync<List<HashMap<String, Any?>>, HashMap<*, *>>(
                        KYApi.excuteDetailResult, detailDTOSList, HashMap::class.java)

                model?.data.let {
                    if (model?.isSuccess()!!) {
                        App.mDaoSession.clear()
                        val successList = model?.data?.get("successList")
                        val errorList = model?.data?.get("errorList")
                        // A detail the server could not take keeps the task at 20, so it is sent again.
                        if ((errorList as? List<*>)?.isNotEmpty() == true) return@let
                        // The task is reloaded by its local id after the session was cleared, then
                        // written back as 100 so the next pass no longer selects it.
                        val old = App.mDaoSession.workTaskDBDao.load(taskDB.id)
                        old.setOperateType(100)
                        App.mDaoSession.workTaskDBDao.update(old)
                    }
                }
                // Any exception for one task is swallowed, and the loop moves on to the next task.
                LogUtils.e(model.toString())
            } catch (e: Exception) {
            }
        }
    }
}
