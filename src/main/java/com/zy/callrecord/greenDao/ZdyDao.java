/*
 * Runs hand-written SQL against the shared App.mDaoSession database for call history, customer
 * lookup and task bookkeeping, alongside one method that uses a generated DAO's query builder.
 * Each raw query collects its bind values in a list, converts them to a String array and clears
 * the session's entity cache. It then runs rawQuery on the SQL text, upper-cased except in the
 * count query. Column positions are looked up once through the generated DAOs' Properties column
 * names, each row is copied into a new value object, and the cursor is closed afterwards. The
 * update and delete methods pass their values to execSQL as an Object array, in the same order as
 * the placeholders.
 */
package com.zy.callrecord.greenDao;

import android.database.Cursor;

import com.zy.callrecord.App;
import com.zy.callrecord.greenDao.greenModel.TaskDB;
import com.zy.callrecord.model.vo.CallRecordVo;
import com.zy.callrecord.model.vo.CustomerVo;
import com.zy.callrecord.model.vo.TaskDetailVo;
import com.zy.callrecord.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主要用处：项目涉及到的自定义sql操作
 */
public class ZdyDao {

    /**
     * With a blank phone this lists the user's most recently called numbers; otherwise it starts
     * from the user's customers (not deleted) whose PHONE matches the given value.
     */
    public static List<CustomerVo> queryHistoryFromNativedDB(String userId, String phone) {

        StringBuffer sql;
        List<Object> values = new ArrayList<>();
        values.add(userId);

        // A null, empty or whitespace-only phone all take the recent-calls branch; for example "
        // " trims to length 0.
        if (phone == null || phone.length() <= 0 || phone.trim().length() <= 0) {
            // Customer and tag columns come from left joins, and the DELETED=0 test sits in the
            // join condition. A call to a number with no live customer still yields a row, with
            // null name, customer and tag fields.
            sql = new StringBuffer("select t2.NAME,t.PHONE,t2.DELETED,t2.CUSTOMER_ID,t.USER_ID,t2.TAG_ID,ta.TAG_NAME,t2.CHECK_TIP,max(t.DATE) as DATE,t.TYPE,t._id,t2.AREA,t.DURATION,t.LAST_MODIFIED  from ");
            sql.append("CALL_RECORD_DB").append(" t left join ")
                    .append("SERVICE_CUSTOMER_DB")
                    .append(" t2 on t.PHONE=t2.PHONE and t.USER_ID=t2.USER_ID and t2.DELETED=0 left join ")
                    .append("TAG_DB").append(" ta on t2.TAG_ID=ta.TAG_ID and t2.USER_ID=ta.USER_ID ");
            sql.append(" where t.USER_ID=? ");
            // Grouping happens before the sort and limit, so the 50 counts distinct numbers, not
            // calls. With max(DATE) the other call columns come from each number's latest call.
            sql.append(" group by t.PHONE ")
                    .append(" order by t.DATE desc limit 50");

        } else {
            // Customers drive this query. A customer with no calls still appears, and IFNULL turns
            // its missing DATE, TYPE, _id, DURATION and LAST_MODIFIED into 0, so such a row
            // reports a last date of 0.
            sql = new StringBuffer("select t2.NAME,t2.PHONE,t2.DELETED,t2.CUSTOMER_ID,t2.USER_ID,t2.TAG_ID,ta.TAG_NAME,t2.CHECK_TIP,IFNULL(max(t.DATE),0) as DATE,IFNULL(t.TYPE,0) as TYPE,IFNULL(t._id,0) as _ID,t2.AREA,IFNULL(t.DURATION,0) as DURATION,IFNULL(t.LAST_MODIFIED,0) as LAST_MODIFIED  from ");
            sql.append("SERVICE_CUSTOMER_DB").append(" t2 left join ").append("CALL_RECORD_DB")
                    .append(" t on t2.PHONE=t.PHONE and t2.USER_ID=t.USER_ID left join ")
                    .append("TAG_DB").append(" ta on t2.TAG_ID=ta.TAG_ID and t2.USER_ID=ta.USER_ID ");
            // No wildcards are added, so phone is used as a LIKE pattern exactly as passed; a
            // partial match needs % in the caller's value.
            sql.append(" where t2.USER_ID=? and t2.DELETED=0 and t2.PHONE LIKE ? ");
            sql.append(" group by t2.PHONE ")
                    .append(" order by t.DATE desc limit 50");
            // Added after userId so the two values line up with the two placeholders in order.
            values.add(phone);

        }

        // rawQuery takes String arguments, so each bound value goes through toString; a null value
        // would throw NullPointerException here.
        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i).toString();
        }

        LogUtils.e("zdyDao", "按条件去本地数据库找符合条件的客户列表：" + sql.toString());
        List<CustomerVo> listReturn = null;

        // Clearing the session drops its cached entities, so entities loaded later through the
        // DAOs are read from the database instead of being returned from the cache.
        App.mDaoSession.clear();
        // Only the SQL text is upper-cased; the bound values in args keep their case.
        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString().toUpperCase(), args);
        // Each position is looked up once by the generated property's column name. A name that the
        // result set does not carry gives -1.
        int indexName = c.getColumnIndex(ServiceCustomerDBDao.Properties.Name.columnName);
        int indexPhone = c.getColumnIndex(ServiceCustomerDBDao.Properties.Phone.columnName);
        int indexCustomerId = c.getColumnIndex(ServiceCustomerDBDao.Properties.CustomerId.columnName);
        int indexUserId = c.getColumnIndex(ServiceCustomerDBDao.Properties.UserId.columnName);
        int indexDeleted = c.getColumnIndex(ServiceCustomerDBDao.Properties.Deleted.columnName);
        int indexTagId = c.getColumnIndex(ServiceCustomerDBDao.Properties.TagId.columnName);
        int indexTagName = c.getColumnIndex(TagDBDao.Properties.TagName.columnName);
        int indexDate = c.getColumnIndex(CallRecordDBDao.Properties.Date.columnName);
        int indexType = c.getColumnIndex(CallRecordDBDao.Properties.Type.columnName);
        int indexID = c.getColumnIndex(CallRecordDBDao.Properties.Id.columnName);
        int indexDuration = c.getColumnIndex(CallRecordDBDao.Properties.Duration.columnName);
        int indexArea = c.getColumnIndex(ServiceCustomerDBDao.Properties.Area.columnName);
        int indexCheckTip = c.getColumnIndex(ServiceCustomerDBDao.Properties.CheckTip.columnName);
        int indexLastModified = c.getColumnIndex(CallRecordDBDao.Properties.LastModified.columnName);
        listReturn = new ArrayList<CustomerVo>();


        // One CustomerVo per grouped phone. With no matching rows the method returns an empty
        // list, not null.
        while (c.moveToNext()) {
            CustomerVo customerVo = new CustomerVo();
            customerVo.setLastDate(c.getLong(indexDate));

            customerVo.setCustomerId(c.getString(indexCustomerId));
            customerVo.setName(c.getString(indexName));

            LogUtils.d("符合条件的客户姓名："
                    + c.getString(indexName) + "|"
                    + c.getString(indexTagId) + "|"
                    + c.getString(indexTagName) + "|"
                    + c.getInt(indexDeleted));

            customerVo.setUserId(c.getString(indexUserId));
            customerVo.setDeleted(c.getInt(indexDeleted));
            customerVo.setTagId(c.getString(indexTagId));
            customerVo.setTagName(c.getString(indexTagName));
            customerVo.setCheckTip(c.getString(indexCheckTip));
            customerVo.setPhone(c.getString(indexPhone));
            customerVo.setLastType(c.getInt(indexType));
            customerVo.setArea(c.getString(indexArea));
            // _id is read only when the lookup found a matching column; otherwise the object's id
            // is left unset.
            if(indexID>-1){
                customerVo.setId(c.getLong(indexID));
            }
            customerVo.setLastDuration(c.getLong(indexDuration));
            customerVo.setLastModified(c.getLong(indexLastModified));

            listReturn.add(customerVo);
        }
        c.close();
        LogUtils.e("转化后的符合条件的客户列表：" + listReturn.size());
        return listReturn;

    }

    /**
     * @param userId
     * @param pageNum
     * @param pageSize
     * @return
     * @Description 读取本地数据库，带有分页的通话记录历史记录
     */
    public static List<CallRecordVo> queryHistoryFromNativedDB(String userId, int pageNum, int pageSize) {

        StringBuffer sql;
        List<Object> values = new ArrayList<>();
        values.add(userId);

        // Unlike the customer query, this join has no DELETED filter, so a call row still picks up
        // the name and area of a deleted customer with the same phone.
        sql = new StringBuffer("select t2.NAME,t2.CUSTOMER_ID,t.PHONE,t.USER_ID,t.DATE,t.TYPE,t._id,t2.AREA,t.DURATION,t.LAST_MODIFIED,t.OPERATE_TYPE,t.RECORD_ID,t.VOICE_PATH  from ");
        sql.append("CALL_RECORD_DB").append(" t left join ")
                .append("SERVICE_CUSTOMER_DB")
                .append("  t2 on t.PHONE=t2.PHONE and t.USER_ID=t2.USER_ID where t.USER_ID=? ");
        // pageNum is zero-based: pageNum 2 with pageSize 20 gives "limit 40,20", which is rows 41
        // to 60 of the newest-first list.
        sql.append(" order by t.DATE desc limit " + (pageNum * pageSize) + "," + pageSize);


        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i).toString();
        }

        List<CallRecordVo> listReturn = null;

        App.mDaoSession.clear();
        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString().toUpperCase(), args);
        int indexName = c.getColumnIndex(ServiceCustomerDBDao.Properties.Name.columnName);
        int indexPhone = c.getColumnIndex(ServiceCustomerDBDao.Properties.Phone.columnName);
        int indexCustomerId = c.getColumnIndex(ServiceCustomerDBDao.Properties.CustomerId.columnName);
        int indexUserId = c.getColumnIndex(ServiceCustomerDBDao.Properties.UserId.columnName);
        int indexDate = c.getColumnIndex(CallRecordDBDao.Properties.Date.columnName);
        int indexType = c.getColumnIndex(CallRecordDBDao.Properties.Type.columnName);
        int indexID = c.getColumnIndex(CallRecordDBDao.Properties.Id.columnName);
        int indexDuration = c.getColumnIndex(CallRecordDBDao.Properties.Duration.columnName);
        int indexArea = c.getColumnIndex(ServiceCustomerDBDao.Properties.Area.columnName);
        int indexLastModified = c.getColumnIndex(CallRecordDBDao.Properties.LastModified.columnName);
        int indexOPearateType = c.getColumnIndex(CallRecordDBDao.Properties.OperateType.columnName);
        int indexRecordId = c.getColumnIndex(CallRecordDBDao.Properties.RecordId.columnName);
        int indexVoicePath = c.getColumnIndex(CallRecordDBDao.Properties.VoicePath.columnName);
        listReturn = new ArrayList<CallRecordVo>();


        // One CallRecordVo per call row, so the same number can appear many times. An empty page
        // returns an empty list.
        while (c.moveToNext()) {
            CallRecordVo callRecordVo = new CallRecordVo();
            callRecordVo.setDate(c.getLong(indexDate));

            callRecordVo.setCustomerId(c.getString(indexCustomerId));
            callRecordVo.setName(c.getString(indexName));

            callRecordVo.setUserId(c.getString(indexUserId));
            callRecordVo.setPhone(c.getString(indexPhone));

            callRecordVo.setType(c.getInt(indexType));
            callRecordVo.setArea(c.getString(indexArea));
            callRecordVo.setId(c.getLong(indexID));
            callRecordVo.setDuration(c.getLong(indexDuration));
            callRecordVo.setLastModified(c.getLong(indexLastModified));
            callRecordVo.setRecordId(c.getString(indexRecordId));
            callRecordVo.setOperateType(c.getInt(indexOPearateType));
            callRecordVo.setVoicePath(c.getString(indexVoicePath));
            listReturn.add(callRecordVo);
        }
        c.close();
        return listReturn;

    }


    /**
     * Deletes the user's customers of the given operate type whose last local sync is older than
     * lastSyncTime or was never recorded.
     */
    public static void deleteServiceCustomerDBByLastSyncTimeWhere(Long lastSyncTime, String userId, int operateType) throws Exception {

        StringBuffer sql = new StringBuffer("");
        List<Object> values = new ArrayList<Object>();

        // The bind order has to follow the placeholders: user, then operate type, then sync time.
        values.add(userId);
        values.add(operateType);
        values.add(lastSyncTime);

        // IS NULL is needed because comparing NULL with < is never true, so rows that were never
        // synced would otherwise survive the delete.
        sql.append("DELETE FROM ").append("SERVICE_CUSTOMER_DB")
                .append("  where USER_ID=?  and ").append(" operate_type=? ")
                .append("and (LAST_LOCAL_SYNC_TIME <? or LAST_LOCAL_SYNC_TIME  IS  NULL)");

        App.mDaoSession.getDatabase().execSQL(sql.toString().toUpperCase(), values.toArray());
    }

    /**
     * Sets operate_type on every detail row of the user whose task_on_line_id equals taskOnlineId.
     */
    public static void updateDetailResultByTaskOnlineId(String userId, String taskOnlineId, int operate_type) {


        StringBuffer sql = new StringBuffer("");

        List<Object> values = new ArrayList<Object>();
        // operate_type is bound first because the SET placeholder comes before the two WHERE
        // placeholders.
        values.add(operate_type);
        values.add(userId);
        values.add(taskOnlineId);

        sql.append("update  ").append("WORK_TASK_DETAIL_DB").append(" set operate_type=?")
                .append("  where USER_ID=?  and task_on_line_id=?");
        App.mDaoSession.getDatabase().execSQL(sql.toString().toUpperCase(),
                values.toArray());
    }


    /**
     * Returns the user's tasks with operate type 1 that have no detail rows, ordered by most
     * recent local sync first.
     */
    public static List<TaskDB> queryTaskListWithoutDetailFromNativedDB(String userId) {

        StringBuffer sql;
        List<Object> values = new ArrayList<>();
        values.add(userId);

        sql = new StringBuffer("select t.* from ");
        // The left join plus "td.Task_Id is null" keeps only tasks for which no detail row's
        // Task_Id equals the task's On_Line_Id.
        sql.append("TASK_DB")
                .append(" t left join ").append("TASK_DETAIL_DB")
                .append(" td on t.On_Line_Id = td.Task_Id where t.Operate_Type =1 and t.USER_ID=? and td.Task_Id is null ");
        sql.append(" order by t.Last_Local_Sync_Time desc ");


        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i).toString();
        }

        List<TaskDB> listReturn = null;

        App.mDaoSession.clear();
        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString().toUpperCase(), args);
        int indexTaskOnLineId = c.getColumnIndex(TaskDBDao.Properties.OnLineId.columnName);
        int indexStartTime = c.getColumnIndex(TaskDBDao.Properties.StartTime.columnName);
        int indexEndTime = c.getColumnIndex(TaskDBDao.Properties.EndTime.columnName);

        listReturn = new ArrayList<TaskDB>();
        while (c.moveToNext()) {
            TaskDB taskDB = new TaskDB();
            // Only the online id and the start and end times are copied. Other TaskDB fields keep
            // their defaults, even though t.* selects them.
            taskDB.setOnLineId(c.getString(indexTaskOnLineId));
            taskDB.setStartTime(c.getString(indexStartTime));
            taskDB.setEndTime(c.getString(indexEndTime));
            listReturn.add(taskDB);

        }
        c.close();

        return listReturn;
    }

    /**
     * Pages through one task's detail rows sorted by name. A null status lists all rows, NORMAL,
     * IGNORE or FINISHED filter on STATUS, and any other value returns an empty list.
     */
    public static List<TaskDetailVo> queryTaskDetailListFromNativedDB(String userId, String taskId, String queryKey, String searchType, String status, int pageNum, int pageSize) {

        StringBuffer sql = null;
        List<Object> values = new ArrayList<>();

        // Null is tested first, so equals is called on status only when it is non-null.
        if (status == null) {
            values.add(userId);
            values.add(taskId);

            sql = new StringBuffer("select t.ON_LINE_ID,t.NAME,t.CUSTOMER_ID,t.PHONE,t.USER_ID,t._id,t.STATUS,t.CREATE_TIME  from ");
            sql.append("TASK_DETAIL_DB")
                    .append(" t where t.USER_ID=?  and t.TASK_ID=? ");
            // Uses the same zero-based paging as the call history: pageNum 0 with pageSize 10
            // gives "limit 0,10".
            sql.append(" order by t.NAME asc limit " + (pageNum * pageSize) + "," + pageSize);

        } else if (status.equals("NORMAL")) {
            values.add(userId);
            values.add(taskId);
            values.add(status);

            sql = new StringBuffer("select t.ON_LINE_ID,t.NAME,t.CUSTOMER_ID,t.PHONE,t.USER_ID,t._id,t.STATUS,t.CREATE_TIME  from ");
            sql.append("TASK_DETAIL_DB")
                    .append(" t where t.USER_ID=?  and t.TASK_ID=? and t.STATUS=? ");
            sql.append(" order by t.NAME asc limit " + (pageNum * pageSize) + "," + pageSize);

        } else if (status.equals("IGNORE")) {
            values.add(userId);
            values.add(taskId);
            values.add(status);

            sql = new StringBuffer("select t.ON_LINE_ID,t.NAME,t.CUSTOMER_ID,t.PHONE,t.USER_ID,t._id,t.STATUS,t.CREATE_TIME  from ");
            sql.append("TASK_DETAIL_DB")
                    .append(" t where t.USER_ID=?  and t.TASK_ID=? and t.STATUS=? ");
            sql.append(" order by t.NAME asc limit " + (pageNum * pageSize) + "," + pageSize);

        } else if (status.equals("FINISHED")) {
            values.add(userId);
            values.add(taskId);
            values.add(status);

            sql = new StringBuffer("select t.ON_LINE_ID,t.NAME,t.CUSTOMER_ID,t.PHONE,t.USER_ID,t._id,t.STATUS,t.CREATE_TIME  from ");
            sql.append("TASK_DETAIL_DB")
                    .append(" t where t.USER_ID=?  and t.TASK_ID=? and t.STATUS=? ");
            sql.append(" order by t.NAME asc limit " + (pageNum * pageSize) + "," + pageSize);
        }


        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i).toString();
        }

        List<TaskDetailVo> listReturn = null;
        int indexName;
        int indexPhone;
        int indexCustomerId;
        int indexUserId;
        int indexID;
        int indexStatus;
        int indexOnlineId;
        int indexCreateTime;

        App.mDaoSession.clear();
        // No branch matched (for example status "DONE"), so there is no query to run.
        if (sql == null) {
            return new ArrayList<TaskDetailVo>();
        }

        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString().toUpperCase(), args);
        indexName = c.getColumnIndex(TaskDetailDBDao.Properties.Name.columnName);
        indexPhone = c.getColumnIndex(TaskDetailDBDao.Properties.Phone.columnName);
        indexCustomerId = c.getColumnIndex(TaskDetailDBDao.Properties.CustomerId.columnName);
        indexUserId = c.getColumnIndex(TaskDetailDBDao.Properties.UserId.columnName);

        indexID = c.getColumnIndex(TaskDetailDBDao.Properties.Id.columnName);
        indexStatus = c.getColumnIndex(TaskDetailDBDao.Properties.Status.columnName);


        indexOnlineId = c.getColumnIndex(TaskDetailDBDao.Properties.OnLineId.columnName);

        indexCreateTime = c.getColumnIndex(TaskDetailDBDao.Properties.CreateTime.columnName);


        listReturn = new ArrayList<TaskDetailVo>();


        while (c.moveToNext()) {
            TaskDetailVo taskDetailVo = new TaskDetailVo();

            taskDetailVo.setCustomerId(c.getString(indexCustomerId));
            taskDetailVo.setName(c.getString(indexName));

            taskDetailVo.setUserId(c.getString(indexUserId));
            taskDetailVo.setPhone(c.getString(indexPhone));
            taskDetailVo.setId(c.getLong(indexID));
            taskDetailVo.setStatus(c.getString(indexStatus));
            taskDetailVo.setOnLineId(c.getString(indexOnlineId));
            taskDetailVo.setCreateTime(c.getString(indexCreateTime));
            listReturn.add(taskDetailVo);
        }
        c.close();
        return listReturn;
    }


    /**
     * Counts the user's detail rows of one task with the given status. All three values must be
     * non-null, because each goes through toString below.
     */
    public static int queryTaskDetailNumFromNativedDB(String userId, String taskId, String status) {

        StringBuffer sql = null;
        List<Object> values = new ArrayList<>();


        values.add(userId);
        values.add(taskId);
        values.add(status);

        sql = new StringBuffer("select count(t._id) as countNum  from ");
        sql.append("TASK_DETAIL_DB")
                .append(" t where t.USER_ID=?  and t.TASK_ID=? and t.STATUS=?");


        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = values.get(i).toString();
        }

        int countNum = 0;

        App.mDaoSession.clear();

        // 不转大写，保留countNum别名的大小写
        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString(), args);
        int indexCount = c.getColumnIndex("countNum");


        // count always yields one row, so the loop runs once; countNum would stay 0 only if no row
        // came back.
        while (c.moveToNext()) {
            countNum = (int) c.getLong(indexCount);
        }
        c.close();
        return countNum;
    }

    /**
     * 删除长时间未同步的任务及其对应的任务明细
     *
     * @param userId
     * @param lastLocalSyncTime
     */
    public static void deleteTaskAndTaskDetailFromNativedDB(String userId, long lastLocalSyncTime) {

        //先找出所有符合删除条件的数据
        List listReturn = App.mDaoSession.getTaskDBDao().queryBuilder().
                where(TaskDBDao.Properties.UserId.eq(userId))
                .whereOr(TaskDBDao.Properties.LastLocalSyncTime.lt(lastLocalSyncTime),
                        TaskDBDao.Properties.LastLocalSyncTime.isNull())
                .list();
        //再删除数据
        App.mDaoSession.getTaskDBDao().deleteInTx(listReturn);

        //再删除对应的task_detail任务数据,根据人员id与个人相关的任务id

        StringBuffer sql = new StringBuffer("delete from ");
        // TASK_ID in the detail table holds the task's online id. The ids come from the list
        // fetched before deleteInTx, so they are still available after the task rows are gone.
        sql.append("TASK_DETAIL_DB").append("  where USER_ID=? and TASK_ID=?");


        // An empty list from the query deletes no detail rows.
        for (Iterator iterator = listReturn.iterator(); iterator.hasNext(); ) {
            TaskDB taskDB = (TaskDB) iterator.next();

            List<Object> values = new ArrayList<>();
            values.add(userId);
            values.add(taskDB.getOnLineId());

            // One DELETE runs per removed task, each as a separate statement after the task
            // deletion has finished.
            App.mDaoSession.getDatabase().execSQL(sql.toString().toUpperCase(), values.toArray());

        }

    }

    /**
     * 删除指定任务的任务明细
     *
     * @param userId
     * @param taskOnlineId
     */
    public static void deleteTaskDetailFromNativedDB(String userId, String taskOnlineId) {

        // Clears the session's entity cache before the raw delete, as the query methods do.
        App.mDaoSession.clear();
        //删除对应的task_detail任务数据,根据人员id与个人相关的任务id

        StringBuffer sql = new StringBuffer("delete from ");
        // Removes every detail row of the user whose TASK_ID equals taskOnlineId; the task row
        // itself is left in place.
        sql.append("TASK_DETAIL_DB").append("  where USER_ID=? and TASK_ID=?");


        List<Object> values = new ArrayList<>();
        values.add(userId);
        values.add(taskOnlineId);

        App.mDaoSession.getDatabase().execSQL(sql.toString().toUpperCase(), values.toArray());


    }


}
