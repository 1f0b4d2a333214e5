/*
 * Serves as the AIDL service stub that hands out the next pending clue phone number for the
 * current user and marks that number as called once a call starts. getNewPhone reads, for
 * UserManager.userId, the oldest eleven-digit clue with status 0 whose matching customer row has
 * no CHECK_TIP. readyDoCall registers a one-shot CALLING listener, and only when that fires does
 * the row move from status 0 to 1. Both methods go through App.mDaoSession, so App.onCreate must
 * have built the session first.
 */
package com.zy.aidl.apiImpl

import android.database.Cursor
import com.zy.aidl.api.ICluesApi
import com.zy.aidl.api.ICluesApiCallBack
import com.zy.callrecord.App
import com.zy.callrecord.greenDao.NumberCluesDBDao
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.intface.PhoneCallListenerCallBack
import com.zy.callrecord.receiver.CallListener
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import java.util.Date

class ICluesApiImpl:ICluesApi.Stub() {
    private val TAG="ICluesApiImpl"

    override fun getNewPhone(): String {
        val sb = StringBuilder()
        sb.append("select t.phone from ").append(NumberCluesDBDao.TABLENAME).append(" t left join ")
            .append("SERVICE_CUSTOMER_DB").append(" c on t.phone=c.phone and t.user_id=c.user_id ")
        // The left join keeps clues with no customer row at all (CHECK_TIP is then null), as well
        // as those whose tip is empty.
        sb.append(" where length(t.phone)=11 and t.user_id=? and t.status=0 and (c.CHECK_TIP is null or c.CHECK_TIP='')")
        // Oldest date first with limit 1, so the loop below runs at most once.
        sb.append(" order by t.date asc limit 1")
        val c: Cursor = App.mDaoSession.database.rawQuery(sb.toString(), arrayOf(UserManager.userId))
        var phone=""
        while (c.moveToNext()) {
            phone=c.getString(0)
        }
        // The raw cursor is closed here because nothing else owns it.
        c.close()
        return phone
    }

    override fun readyDoCall(phone:String?,goOn: ICluesApiCallBack?): Int {
        LogUtils.d(TAG,"跑拨打线程")

        // The update runs later, when the listener sees the CALLING state, not during this method.
        CallListener.getSimpleInstance()
            .addOnceCallListner(
                CallListener.CallBackType.CALLING,
                object : PhoneCallListenerCallBack {
                    override fun excuteCallBack(state: Int, phoneNumber: String?) {
                        LogUtils.d(TAG, "calling:目标号码" + phone + "和ip电话进来的号码" + phoneNumber)
                        //记录通话中
                        val newPhone:NumberCluesDB? = App.mDaoSession.numberCluesDBDao.queryBuilder()
                            .where(
                                NumberCluesDBDao.Properties.UserId.eq(UserManager.userId),
                                NumberCluesDBDao.Properties.Status.eq(0)
                            )
                            .orderAsc(NumberCluesDBDao.Properties.Date)
                            .limit(1)
                            .unique()
                        val b = StringBuilder()
                        b.append("update ").append(NumberCluesDBDao.TABLENAME).append(" set status=1 ")
                        // The status=0 guard makes a repeated callback for the same phone a no-op
                        // once the row is already 1; the phone used is the one passed to
                        // readyDoCall, not the callback's phoneNumber.
                        b.append(",date=?").append(" where phone=? and user_id=? and status=0 ")
                        App.mDaoSession.database.execSQL(
                            b.toString(), arrayOf(Date().time, phone, UserManager.userId)
                        )
                    }
                }
            )

        // Returned right after registering the listener, before any call state is known.
        return 100
    }
}
