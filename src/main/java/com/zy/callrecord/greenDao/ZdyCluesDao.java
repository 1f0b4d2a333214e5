/*
 * Runs hand-written SQL against the app's shared greenDAO database (App.mDaoSession) to count,
 * list, clean up and archive phone-number clue rows kept per user. Clue rows carry a STATUS flag:
 * 0 marks numbers still to be dialled and 1 marks numbers already called, and each method filters
 * on it. Listing queries join the clue table to the customer table by PHONE and USER_ID, and to
 * the tag table, to add customer name, tag, check tip and area. Write operations run synchronously
 * and then invoke the caller's Runnable on the same thread. Saving-as copies pending clues into
 * task-detail rows under a new task, and deleting a task removes both the task and those detail
 * rows.
 */
package com.zy.callrecord.greenDao;

import android.database.Cursor;

import com.zy.callrecord.App;
import com.zy.callrecord.greenDao.greenModel.TaskDB;
import com.zy.callrecord.model.clues.CluesCallM;
import com.zy.callrecord.model.clues.CluesCalledHeaderM;
import com.zy.callrecord.model.clues.CluesCalledItemM;
import com.zy.callrecord.utils.date.DateStringUtils;
import com.zy.callrecord.utils.date.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ZdyCluesDao {
    protected final String TAG="ZdyCluesDao";
    private ZdyCluesDao simpleInstance = null;

    private ZdyCluesDao() {
    }

    //线程安全，使用时加载
    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first touched, which happens on the first getInstance
         * call.
         */
        private static ZdyCluesDao instance = new ZdyCluesDao();
    }

    public static ZdyCluesDao getInstance() {
        return ZdyCluesDao.SingletonHolder.instance;
    }

    /**
     * Counts the user's called (STATUS=1) clues whose DATE is at or after local midnight of the
     * current day. When tagId is non-empty, it inner-joins customers and keeps only clues whose
     * customer has that tag. Clues with no matching customer then drop out of the count.
     */
    public long queryCluesCalledInTodayFromNativedDB(String userId,String tagId) {
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);
        Calendar today = DateUtils.getDateWithOutTime(new Date());
        long todayStartTime = today.getTime().getTime();
        // Arguments are appended in the order their placeholders appear in the SQL (user, start
        // time, optional tag), which binding depends on.
        selectionArgs.add(todayStartTime);
        if(tagId!=null&&!tagId.isEmpty()){
            selectionArgs.add(tagId);
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select count(t._id) as COUNT_NUM from ")
                .append(NumberCluesDBDao.TABLENAME).append(" t ");
        if(tagId!=null&&!tagId.isEmpty()){
            sql.append(" inner join ").append(ServiceCustomerDBDao.TABLENAME)
                    .append(" c on t.PHONE=c.PHONE and t.USER_ID=c.USER_ID ");
        }


        sql.append(" WHERE t.USER_ID=? AND t.STATUS=1 AND t.DATE >=? ");
        if(tagId!=null&&!tagId.isEmpty()){
            sql.append(" AND c.TAG_ID=? ");
        }
        // rawQuery binds only strings, so each argument is turned into text. The long start time
        // becomes its decimal digits.
        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }

        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sql.toString(),temp);

        int countIndex = cursor.getColumnIndex("COUNT_NUM");

        Long count = 0L;
        // A COUNT query without GROUP BY yields exactly one row, so the loop reads a single value.
        // The count stays 0 only if no row comes back.
        while (cursor.moveToNext()) {
            count=cursor.getLong(countIndex);
        }
        cursor.close();
         return  count;
    }

    /**
     * Lists the user's clues with the given status, newest DATE first, capped at 9999 rows. Left
     * joins keep clues that have no customer or tag, and the customer and tag fields are then
     * null.
     */
    public List<CluesCallM> queryCluesCallFromNavtedDB(String userId, int status) {

        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);
        selectionArgs.add(status);
        StringBuffer sql = new StringBuffer();
        sql.append("select t._id,t.PHONE,t.NAME,t.STATUS,t.Date,t2.NAME as CUSTOMER_NAME,tag.TAG_NAME,t2.check_Tip,t2.CHECK_TIME,t2.area,t.CREATE_TIME from ")
                .append(NumberCluesDBDao.TABLENAME).append(" t left join ").append(ServiceCustomerDBDao.TABLENAME)
                .append(" t2 on t2.PHONE=t.PHONE and t.USER_ID=t2.USER_ID ")
                .append(" left join ").append(TagDBDao.TABLENAME)
                .append(" tag on t2.tag_id=tag.tag_id and tag.USER_ID=t2.USER_ID ")
                .append(" WHERE t.USER_ID=? AND t.STATUS=?  ")
                .append(" ORDER BY t.DATE DESC ").append(" limit 9999");

        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sql.toString(),temp);

        // Column positions are looked up once by the generated property column names and reused
        // for every row.
        int idIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Id.columnName);
        int phoneIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Phone.columnName);
        int statusIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Status.columnName);
        int nameIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Name.columnName);
        int dateIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Date.columnName);
        int tagNameIndex = cursor.getColumnIndex(TagDBDao.Properties.TagName.columnName);
        int checkTipIndex = cursor.getColumnIndex(ServiceCustomerDBDao.Properties.CheckTip.columnName);

        int areaIndex = cursor.getColumnIndex(ServiceCustomerDBDao.Properties.Area.columnName);
        int createTimeIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.CreateTime.columnName);
        int checkTimeIndex = cursor.getColumnIndex(ServiceCustomerDBDao.Properties.CheckTime.columnName);


        // The customer's NAME is aliased to CUSTOMER_NAME so it doesn't clash with the clue's own
        // NAME column.
        int cusomerNameIndex = cursor.getColumnIndex("CUSTOMER_NAME");

        List<CluesCallM> cluesCalledList = new ArrayList<>();
        while (cursor.moveToNext()) {
            CluesCallM cluesCallM = new CluesCallM();
            cluesCallM.setId(cursor.getLong(idIndex));
            cluesCallM.setPhone(cursor.getString(phoneIndex));
            cluesCallM.setStatus(cursor.getInt(statusIndex));
            cluesCallM.setName(cursor.getString(nameIndex));
            cluesCallM.setDate(cursor.getLong(dateIndex));
            cluesCallM.setTagName(cursor.getString(tagNameIndex));
            cluesCallM.setCheckTip(cursor.getString(checkTipIndex));
            cluesCallM.setArea(cursor.getString(areaIndex));
            cluesCallM.setCreateTime(cursor.getString(createTimeIndex));
            cluesCallM.setCheckTime(cursor.getString(checkTimeIndex));
            cluesCallM.setCusomerName(cursor.getString(cusomerNameIndex));
            cluesCalledList.add(cluesCallM);
        }
        cursor.close();
        return cluesCalledList;
    }

    /**
     * Deletes every pending (STATUS=0) clue of the user, then runs the callback synchronously. If
     * the SQL throws, the callback is not run.
     */
    public void clearAllCluesCallNumber(String userId,Runnable mCallBackListener) {

        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);

        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append(NumberCluesDBDao.TABLENAME)
                .append(" WHERE USER_ID=? AND STATUS=0 ");

        App.mDaoSession.getDatabase().execSQL(sql.toString(),temp);
        mCallBackListener.run();
    }

    /**
     * Same as clearAllCluesCallNumber, but removes the user's called (STATUS=1) clues instead.
     */
    public void clearAllCluesCalledNumber(String userId,Runnable mCallBackListener) {

        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);

        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append(NumberCluesDBDao.TABLENAME)
                .append(" WHERE USER_ID=? AND STATUS=1 ");

        App.mDaoSession.getDatabase().execSQL(sql.toString(),temp);
        mCallBackListener.run();
    }

    /**
     * Archives the user's pending clues as a new local task of type CALL. The task id is "SaveAs"
     * plus the current time string, and the same string is written as the detail rows' TASK_ID and
     * the task's onLineId. Through that id, deleteTaskFromLocalDB later finds the detail rows. A
     * null deleteOnSubmit throws when unboxed at the if.
     */
    public void saveAsAllCluesCallNumber(String userId,Boolean deleteOnSubmit,Runnable mCallBackListener) {
        String nowtime = DateStringUtils.dateTimeCovertToString(new Date());
        String taskId = "SaveAs"+nowtime;
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);
        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        //查询0状态的数据条数
        StringBuffer sqlCount = new StringBuffer();
        // The count is taken before copying, so DetailSumNum equals the number of STATUS=0 rows
        // copied by the INSERT below, as long as nothing changes the table in between.
        sqlCount.append("select count(t._id) as COUNT_NUM from ")
                .append(NumberCluesDBDao.TABLENAME).append(" t ")
                .append(" WHERE t.USER_ID=? AND t.STATUS=0 ");

        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sqlCount.toString(),temp);
        int countIndex = cursor.getColumnIndex("COUNT_NUM");
        int detailNum = 0;
        while (cursor.moveToNext()) {
            detailNum=cursor.getInt(countIndex);
        }
        cursor.close();

        StringBuffer sqlAdd = new StringBuffer();
        // INSERT ... SELECT copies PHONE and NAME of every pending clue into one detail row each.
        // Each row gets the new task id, the time string as CREATE_TIME and status 0.
        sqlAdd.append("INSERT INTO ").append(TaskDetailDBDao.TABLENAME)
                .append("(USER_ID,TASK_ID,PHONE,NAME,CREATE_TIME,STATUS)")
                .append("SELECT ?,?,t.PHONE,t.NAME,?,0").append(" FROM ")
                .append(NumberCluesDBDao.TABLENAME)
                .append(" t WHERE t.USER_ID=? AND t.STATUS=0 ");

        // The four values match the placeholders in order: user id, task id and time in the SELECT
        // list, then user id again in the WHERE clause.
        App.mDaoSession.getDatabase().execSQL(sqlAdd.toString(),new String[]{userId,taskId,nowtime,userId});

        TaskDB taskDB = new TaskDB();
        taskDB.setOnLineId(taskId);
        taskDB.setUserId(userId);
        taskDB.setTitle(nowtime+"另存待拨打号码");
        taskDB.setContent(nowtime+"另存待拨打号码");
        taskDB.setStartTime(nowtime);
        taskDB.setEndTime(nowtime);
        taskDB.setType("CALL");

        taskDB.setDetailSumNum(detailNum);
        taskDB.setFinishedNum(0);
        taskDB.setOperateType(0);
        taskDB.setSource("SaveAs");
        taskDB.setLastLocalSyncTime(new Date().getTime());
        App.mDaoSession.getTaskDBDao().insert(taskDB);
        //设置另存后自动删除代拨打的号码数据
        if(deleteOnSubmit){
            StringBuffer sqlDelete = new StringBuffer();
            sqlDelete.append("DELETE FROM ").append(NumberCluesDBDao.TABLENAME)
                    .append(" WHERE USER_ID=? AND STATUS=0 ");

            App.mDaoSession.getDatabase().execSQL(sqlDelete.toString(),temp);
        }
        mCallBackListener.run();
    }

    /**
     * Deletes pending clues whose PHONE doesn't look like a mobile number, meaning it doesn't
     * start with '1' or isn't exactly 11 characters long. For instance, a 10-character value or
     * one starting with '0' is removed, while an 11-character value starting with '1' is kept.
     * Called clues are not touched.
     */
    public void clearNotMobileNumber(String userId,Runnable mCallBackListener) {
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);

        StringBuffer sql = new StringBuffer();
        sql.append("select t._id from ").append(NumberCluesDBDao.TABLENAME).append(" t ")
                .append(" WHERE t.USER_ID=? AND t.STATUS=0 ")
                .append(" AND (t.PHONE NOT LIKE '1%' OR LENGTH(t.PHONE)!=11)");

        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sql.toString(),temp);

        int _idIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Id.columnName);
        // Matching ids are collected first and then removed with one deleteByKeyInTx call, which
        // deletes them all in a single transaction.
        List<Long> idsDelete = new ArrayList<>();
        while (cursor.moveToNext()) {
           Long _id = cursor.getLong(_idIndex);
            idsDelete.add(_id);
        }
        cursor.close();

        App.Companion.getMDaoSession().getNumberCluesDBDao().deleteByKeyInTx(idsDelete);

        mCallBackListener.run();
    }

    /**
     * Among the user's pending clues, keeps only the highest _id for each repeated PHONE and
     * deletes the rest. Example: if one phone has rows 3, 7 and 9, the grouped subquery yields max
     * 9 with num 3. Rows 3 and 7 satisfy big1._id < 9 and are deleted, and 9 stays. Phones that
     * occur once are not in the grouped set, and the WHERE on big2 filters their rows out.
     */
    public void clearRepeatCluesNumber(String userId,Runnable mCallBackListener) {
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);

        StringBuffer sbBig = new StringBuffer();
        sbBig.append("")
                .append(" (select t._id as _id,t.PHONE FROM  ").append(NumberCluesDBDao.TABLENAME)
                .append(" t where t.USER_ID=? AND t.STATUS=0 ) ");

        StringBuffer sbSmall = new StringBuffer();
        sbSmall.append(" (select tmpt.* from ")
                .append("(select max(t._id) as _id,t.PHONE,count(t._id) as num FROM  ").append(NumberCluesDBDao.TABLENAME)
                .append(" t where t.USER_ID=? AND t.STATUS=0  group by t.PHONE) as tmpt where tmpt.num>1) ");


        //重复号码中除最新一条外的所有记录
        StringBuffer sql = new StringBuffer();
        sql.append("")
                .append("select big1._id as _id from ").append(sbBig)
                .append(" big1 left join ").append(sbSmall).append(" big2 ")
                .append(" on big1.PHONE=big2.PHONE ")
                .append(" where big1._id<big2._id and big1.PHONE=big2.PHONE ");

        // The user id placeholder appears twice, once in each subquery, so the argument array is
        // filled twice with the same values in order.
        String[] temp = new String[selectionArgs.size()+selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i+selectionArgs.size()] = selectionArgs.get(i).toString();
        }
        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sql.toString(),temp);

        int _idIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Id.columnName);
        List<Long> idsDelete = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long _id = cursor.getLong(_idIndex);
            idsDelete.add(_id);
        }
        cursor.close();

        App.Companion.getMDaoSession().getNumberCluesDBDao().deleteByKeyInTx(idsDelete);

        mCallBackListener.run();
    }

    /**
     * 任务删除只是把采取的任务结构删除,但任务里面拨打的号码还是通过线索的方式展示
     */

    public void deleteTaskFromLocalDB(TaskDB task){
        // The task is removed by its local key, while detail rows are matched on TASK_ID, which
        // holds the task's online id.
        App.mDaoSession.getTaskDBDao().deleteByKey(task.getId());
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(task.getOnLineId());
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM ").append(TaskDetailDBDao.TABLENAME)
                .append("  where TASK_ID=? ");

        App.mDaoSession.getDatabase().execSQL(sql.toString(),selectionArgs.toArray());
    }

    /**
     * Builds per-day counts of the user's called clues, newest day first, at most 31 days. DATE
     * holds milliseconds. SQLite's substr(DATE,0,11) returns its first ten characters, so a
     * 13-digit millisecond value loses its last three digits and becomes seconds for 'unixepoch'.
     * Those seconds are then formatted as a local year-month-day string used as the group key.
     */
    public List<CluesCalledHeaderM> queryCluesCalledHeaderListFromLocalDB(String userId,String tagId) {
        List<Object> selectionArgs = new ArrayList<>();
        selectionArgs.add(userId);
        if(tagId!=null&&!tagId.isEmpty()){
            selectionArgs.add(tagId);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select count(t._id) as zdyNum,strftime('%Y-%m-%d',datetime(substr(t.DATE,0,11),'unixepoch','localtime')) as zdyDate from ");
        sb.append(NumberCluesDBDao.TABLENAME);
        sb.append(" t ");
        // With a tag filter only clues whose customer carries that tag are counted, as in
        // queryCluesCalledInTodayFromNativedDB.
        if(tagId!=null&&!tagId.isEmpty()){
            sb.append(" inner join ").append(ServiceCustomerDBDao.TABLENAME)
                    .append(" c on t.PHONE=c.PHONE and t.USER_ID=c.USER_ID ");
        }
         sb.append(" where t.USER_ID=? and t.status=1 ");
        if(tagId!=null&&!tagId.isEmpty()){
            sb.append(" AND c.TAG_ID=? ");
        }
         sb.append(" group by zdyDate ORDER BY zdyDate Desc limit 31");

        String[] temp = new String[selectionArgs.size()];
        for (int i = 0; i < selectionArgs.size(); i++) {
            temp[i] = selectionArgs.get(i).toString();
        }

        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sb.toString(), temp);

        int countIndex = cursor.getColumnIndex("zdyNum");
        int dateIndex = cursor.getColumnIndex("zdyDate");

        List<CluesCalledHeaderM> cluesCalledHeaderMList = new ArrayList<>();
        while (cursor.moveToNext()) {
            CluesCalledHeaderM cluesCalledHeaderM = new CluesCalledHeaderM();
            Long zdyNum = cursor.getLong(countIndex);
            String zdyDate = cursor.getString(dateIndex);

            cluesCalledHeaderM.setZdyDate(zdyDate);
            // Each header carries the tag it was filtered by, even when that tag is null or empty.
            cluesCalledHeaderM.setTagId(tagId);
            cluesCalledHeaderM.setZdyNum(zdyNum);
            cluesCalledHeaderMList.add(cluesCalledHeaderM);
        }
        cursor.close();
        return cluesCalledHeaderMList;

    }

    /**
     * Lists the user's clues whose DATE falls inside the given day, newest first. The day string
     * is parsed by DateStringUtils.stringCoverToDate, and a ParseException gives an empty list.
     */
    public List<CluesCalledItemM> queryCluesCalledItemListFromLocalDB(String userId,String day,String tagId) {
        try {
            List<Object> selectionArgs = new ArrayList<>();
            selectionArgs.add(userId);

            Date todayStartDate = DateStringUtils.stringCoverToDate(day);
            long todayStartTime = todayStartDate.getTime();
            // The window is 86,400,000 ms from the parsed start. SQL BETWEEN includes both ends,
            // so a clue at exactly the next day's start also falls in this window.
            long todayEndTime = todayStartTime + 24 * 60 * 60 * 1000;

            selectionArgs.add(todayStartTime);
            selectionArgs.add(todayEndTime);
            if(tagId!=null&&!tagId.isEmpty()){
                selectionArgs.add(tagId);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("select t._id,t.PHONE,t.DATE,t.NAME,t2.NAME as CUSTOMER_NAME,tag.TAG_NAME,t2.check_Tip,t2.area,t.Create_TIME from ");
            sb.append(NumberCluesDBDao.TABLENAME);
            // With a tag, the inner join drops clues that have no matching undeleted customer.
            // Without one, the left join keeps them with null customer fields. In both cases
            // DELETED=0 sits in the join condition, so deleted customers are treated as absent.
            if(tagId!=null&&!tagId.isEmpty()){
                sb.append(" t inner join ");
            }else{
                sb.append(" t left join ");
            }
                sb.append(ServiceCustomerDBDao.TABLENAME)
                    .append(" t2 on t2.PHONE=t.PHONE and t.USER_ID=t2.USER_ID and t2.DELETED=0 left join ")
                    .append(TagDBDao.TABLENAME)
                    .append(" tag on t2.tag_id=tag.tag_id and tag.USER_ID=t2.USER_ID ");
            // Argument order user, start, end and optional tag matches the placeholders as they
            // appear.
            sb.append(" WHERE t.USER_ID=? and t.date between ? and ? ");
            if(tagId!=null&&!tagId.isEmpty()){
                sb.append(" AND t2.TAG_ID=? ");
            }
            sb.append(" ORDER BY t.DATE DESC ");

            String[] temp = new String[selectionArgs.size()];
            for (int i = 0; i < selectionArgs.size(); i++) {
                temp[i] = selectionArgs.get(i).toString();
            }
            Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sb.toString(), temp);

            int idIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Id.columnName);
            int phoneIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Phone.columnName);
            int dateIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Date.columnName);
            int nameIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.Name.columnName);
            int tagNameIndex = cursor.getColumnIndex(TagDBDao.Properties.TagName.columnName);
            int checkTipIndex = cursor.getColumnIndex(ServiceCustomerDBDao.Properties.CheckTip.columnName);
            int areaIndex = cursor.getColumnIndex(ServiceCustomerDBDao.Properties.Area.columnName);
            int createTimeIndex = cursor.getColumnIndex(NumberCluesDBDao.Properties.CreateTime.columnName);
            int cusomerNameIndex = cursor.getColumnIndex("CUSTOMER_NAME");
            List<CluesCalledItemM> cluesCalledItemList = new ArrayList<>();
            while (cursor.moveToNext()) {
                CluesCalledItemM cluesCalledItemM = new CluesCalledItemM();
                cluesCalledItemM.setId(cursor.getLong(idIndex));
                cluesCalledItemM.setPhone(cursor.getString(phoneIndex));
                cluesCalledItemM.setName(cursor.getString(nameIndex));
                cluesCalledItemM.setDate(cursor.getLong(dateIndex));
                cluesCalledItemM.setTagName(cursor.getString(tagNameIndex));
                cluesCalledItemM.setCheckTip(cursor.getString(checkTipIndex));
                cluesCalledItemM.setArea(cursor.getString(areaIndex));
                cluesCalledItemM.setCreateTime(cursor.getString(createTimeIndex));
                cluesCalledItemM.setCustomerName(cursor.getString(cusomerNameIndex));
                cluesCalledItemList.add(cluesCalledItemM);
            }
            cursor.close();
            return cluesCalledItemList;
          } catch (ParseException e) {
                e.printStackTrace();
          }
        return  new ArrayList<CluesCalledItemM>();
    }

    //检测xx天内未检测的线索

    public List<String> getUnCheckStatusPhoneInDays(String userId,String taskId,int days){

        Calendar inDaysCalendar = Calendar.getInstance();
        inDaysCalendar.add(Calendar.DAY_OF_YEAR, days);
        String inDaysStr = DateStringUtils.dateTimeCovertToString(inDaysCalendar.getTime());
        StringBuilder sb = new StringBuilder();
        // The left join keeps detail rows that have no customer, and their null CHECK_TIME makes
        // them count as unchecked.
        sb.append("select t.PHONE from ").append(TaskDetailDBDao.TABLENAME)
                .append(" t left join ").append(ServiceCustomerDBDao.TABLENAME)
                .append(" t2 on t.PHONE=t2.PHONE and t.USER_ID=t2.USER_ID ")
                .append(" where  ")
                .append(" t.USER_ID=? and t.TASK_ID=? and (t2.CHECK_TIME <? or t2.CHECK_TIME='' or t2.CHECK_TIME is null) and LENGTH(t.PHONE)=11 ")
                .append(" and t.PHONE like '1%' ");

        // Values bind in placeholder order: user id, task id, then the cutoff string.
        Cursor cursor = App.mDaoSession.getDatabase().rawQuery(sb.toString(), new String[]{userId,taskId,inDaysStr});

        int phoneIndex = cursor.getColumnIndex(TaskDetailDBDao.Properties.Phone.columnName);

        List<String> unCheckPhoneList = new ArrayList<>();
        while (cursor.moveToNext()) {
            unCheckPhoneList.add(cursor.getString(phoneIndex));
        }
        cursor.close();

        return unCheckPhoneList;
    }



}
