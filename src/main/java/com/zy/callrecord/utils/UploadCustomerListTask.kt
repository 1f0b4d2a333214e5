package com.zy.callrecord.utils

import com.google.gson.Gson
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJsonSync

/**
 * Uploads customers that were added locally, one at a time. It reads the current user's
 * ServiceCustomerDB rows that have operateType 0 and a phone. Each one is posted to
 * KYApi.addCustomer with a blocking call, and the server's reply is written back into the same
 * row. A row the server accepts with code 0, or answers with code 5001, gets the server's id, name
 * and times and is marked operateType 1. Any other reply keeps it at 0, so the next run selects it
 * again.
 */
internal object UploadCustomerListTask : Runnable {
    override fun run() {
        LogUtils.d("RequestApiManager","requestForUploadCustoemrList 开始同步的新增客户列表")
        // Clearing the session makes the query return the rows as stored, not entities cached
        // earlier.
        App.mDaoSession.clear()
        var list: List<ServiceCustomerDB> = App.mDaoSession.serviceCustomerDBDao
            .queryBuilder()
            .where(ServiceCustomerDBDao.Properties.UserId.eq(UserManager.userId))
            .where(ServiceCustomerDBDao.Properties.OperateType.eq(0))
            .where(ServiceCustomerDBDao.Properties.Phone.isNotNull())
            .list()
        list.forEach {
            //同步新增
            val name: String = it.name ?: ""
            // Non-null is assured by the isNotNull condition in the query.
            val phone: String = it.phone
            val tagId: String = it.tagId ?: ""
            // Always true here, because the query selects only rows with operateType 0.
            val operateType: Boolean = it.operateType==0
            LogUtils.d("RequestApiManager","requestForUploadCustoemrList 开始同步的新增客户：$name | $phone | $tagId $operateType")
            //阻塞上传新增客户，根据返回结果更新本地记录的状态
            val url = KYApi.addCustomer
            val params = mapOf(
                "name" to name,
                "phone" to phone,
                "tagId" to tagId,
                "operateType" to operateType
            )
            // Blocks until the server answers, so customers go up in query order.
            val result = KYNetwork.postJsonSync(url, params, Any::class.java)
            LogUtils.d("RequestApiManager","requestForUploadCustoemrList 服务返回："+Gson().toJson(result))
            // Code 0 with isSuccess and code 5001 are handled the same way. In both cases the row
            // takes the server's fields and leaves the pending state with operateType 1 and
            // deleted 0.
            if (result?.isSuccess == true && result.code == 0) {
                var map: Map<String, Any?> = gp_toMap(result.data)
                // A missing id, lastContactTime or updateTime is stored as the text "null".
                it.customerId = map["id"].toString()
                it.name = map["name"]?.toString()
                it.lastContactTime = map["lastContactTime"].toString()
                it.updateTime = map["updateTime"].toString()
                it.operateType =1
                it.deleted =0
            } else if (result != null && result.code == 5001) {
                var map: Map<String, Any?> = gp_toMap(result.data)
                it.customerId = map["id"].toString()
                it.name = map["name"]?.toString()
                it.lastContactTime = map["lastContactTime"].toString()
                it.updateTime = map["updateTime"].toString()
                it.operateType =1
                it.deleted =0
            }else{
                // A null result or any other code leaves the row pending for the next run.
                it.operateType =0
            }
            LogUtils.d("RequestApiManager","requestForUploadCustoemrList 更新回："+Gson().toJson(it))
            // Writes the changed fields back to the row that has the same primary key.
            App.mDaoSession.serviceCustomerDBDao.update(it)
        }
        LogUtils.d("RequestApiManager","requestForUploadCustoemrList 需要同步的新增客户列表(共：${list.size}条记录)同步上服务器执行完毕")
    }
}
