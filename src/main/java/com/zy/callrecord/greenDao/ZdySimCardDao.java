/*
 * Counts today's type-2 calls for each SIM account and merges the counts into one entry for every
 * SIM subscription on the device. getSimCardRecordInfoInToday binds the given phone account ids as
 * an IN list and groups matching CALL_RECORD_DB rows by PHONE_ACCOUNT_ID. It builds a zero-count
 * SimCardInfo for each local subscription, then copies a row's count and latest call date onto the
 * entry whose ICCID equals that row's account id. Callers reach the one shared instance through
 * getInstance.
 */
package com.zy.callrecord.greenDao;

import android.database.Cursor;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telephony.SubscriptionInfo;

import com.zy.callrecord.App;
import com.zy.callrecord.socket.pojo.SimCardInfo;
import com.zy.callrecord.utils.ZdyUtil;
import com.zy.callrecord.utils.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 主要用处： 按SIM卡统计通话记录的检索
 */
public class ZdySimCardDao {

    private ZdySimCardDao simpleInstance = null;

    private ZdySimCardDao() {
    }

    // 类级的内部类，也就是静态的成员式内部类，该内部类的实例与外部类的实例
    // 没有绑定关系，而且只有被调用到时才会装载，从而实现了延迟加载
    private static class SingletonHolder {
        // 静态初始化器，由JVM来保证线程安全
        private static ZdySimCardDao instance = new ZdySimCardDao();
    }

    /**
     * 获取ZdySimCardDao的单例对象
     *
     * @return
     */
    public static ZdySimCardDao getInstance() {
        // The holder class loads only on the first call, so the instance is created lazily and
        // just once.
        return SingletonHolder.instance;
    }

    /**
     * Annotated for API 22, the level at which SubscriptionInfo was added.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public List<SimCardInfo> getSimCardRecordInfoInToday( String[] phoneAccountIds) {

        Long todayStart = DateUtils.getDateWithOutTime(new Date()).getTime().getTime();

        String phoneAccountIdList = "";
        String[] phoneAccountIdArgs = new String[phoneAccountIds.length];
        // For ids {a, b} this loop builds "?,?" and args {a, b} in the same order, so each id is
        // bound rather than written into the SQL.
        for (int i = 0; i < phoneAccountIds.length; i++) {
            phoneAccountIdList += "?";
            phoneAccountIdArgs[i] = phoneAccountIds[i];
            if (i < (phoneAccountIds.length - 1)) {
                phoneAccountIdList += ",";
            }
        }


        StringBuffer sql = new StringBuffer("select count(t._id) as COUNT_NUM,t.PHONE_ACCOUNT_ID,max(t.DATE) as LAST_DATE from ");
        sql.append("CALL_RECORD_DB").append(" t ")
                .append(" WHERE  t.DATE >=" + todayStart + "  AND t.PHONE_ACCOUNT_ID in (" + phoneAccountIdList
                        + ")  AND t.TYPE=2 group by t.PHONE_ACCOUNT_ID");

        Cursor c = App.mDaoSession.getDatabase().rawQuery(sql.toString(), phoneAccountIdArgs);
        int indexSum = c.getColumnIndex("COUNT_NUM");
        int indexPhoneAccountID = c.getColumnIndex("PHONE_ACCOUNT_ID");
        int indexLastDate = c.getColumnIndex("LAST_DATE");
        List<SimCardInfo> simCardRecordVos = new ArrayList<>();
        List<SubscriptionInfo> subscriptionInfos = ZdyUtil.getInstance().initLocalSimCardInfo();
        // Every local SIM starts with a count of 0, so a SIM with no calls today still appears in
        // the result.
        for (int i = 0; i < subscriptionInfos.size(); i++) {
            SimCardInfo vo = new SimCardInfo();
            Long num = 0L;
            String iccIdNum = subscriptionInfos.get(i).getIccId();
            vo.setNum(num);
            vo.setIccId(iccIdNum);
            vo.setSimSlotIndex(subscriptionInfos.get(i).getSimSlotIndex());
            vo.setTitle(Build.BRAND + "-" + Build.MODEL);
            simCardRecordVos.add(vo);
        }

        while (c.moveToNext()) {
            long lastDate = c.getLong(indexLastDate);
            Long countNum = c.getLong(indexSum);
            String phoneAccountID = c.getString(indexPhoneAccountID);

            for (int i = 0; i < simCardRecordVos.size(); i++) {
                // A row whose account id matches no local ICCID is dropped. An entry that no row
                // matches keeps count 0 and no last date.
                if (simCardRecordVos.get(i).getIccId().equals(phoneAccountID)) {
                    simCardRecordVos.get(i).setNum(countNum);
                    simCardRecordVos.get(i).setLastDate(lastDate);
                }

            }
        }
        c.close();
        return simCardRecordVos;
    }
}
