/*
 * Reads phone-book contacts through the Android contacts provider and writes new or changed ones
 * back to it. getContactsByPhone, insertContact and updateContact first ask AndPermission for a
 * runtime permission and do their provider work in the grant callback; a denial shows a toast on
 * the UI thread. Numbers read from the provider lose spaces, hyphens and plus signs before they
 * are grouped or compared. getContactsByPhone blocks its caller on a latch for up to two seconds,
 * while insertContact and updateContact return at once. insertOrUpdateContact chooses between
 * those two by the contact's id.
 */
package com.zy.callrecord.utils

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import com.yanzhenjie.permission.AndPermission
import com.zy.callrecord.model.ContactM
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.runOnUiThread

object ContactUtils {
    /**
     * 读取联系人
     */
    fun getContacts(context: Context) {
        // Builds one ContactM per contact_id, gathering every number that contact has into its
        // phones array.
        val contacts = mutableListOf<ContactM>()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(uri, arrayOf("contact_id", ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), null, null, null)
        if (cursor != null) {
            // Maps each contact_id to that contact's position in contacts, so a later row of the
            // same contact extends its entry instead of adding another.
            val mapIndex = HashMap<Int, Int>()
            while (cursor.moveToNext()) {
                val id = cursor.getInt(0)
                var phone = cursor.getString(1)
                val name = cursor.getString(2)
                // Normalises the number, so that for example "+1 555-0100" becomes "15550100";
                // getContactsByPhone applies the same rule.
                phone = phone.replace(" ", "").replace("-", "").replace("+", "")
                if (mapIndex.containsKey(id)) {
                    val index = mapIndex[id]!!
                    val contact = contacts[index]
                    // Arrays cannot grow, so a copy one slot longer is made: a contact holding two
                    // numbers gets a three-slot array with the new number last.
                    var phones = arrayOfNulls<String>(contact.phones!!.size + 1)
                    for (i in contact.phones!!.indices) {
                        phones[i] = contact.phones?.get(i)
                    }
                    phones[phones.size - 1] = phone
                    contact.phones = phones
                } else {
                    val contact = ContactM()
                    contact.setId(id)
                    contact.setName(name)
                    contact.setPhones(arrayOf(phone))
                    contacts.add(contact)
                    // The new entry is last in the list, so its index is size - 1.
                    mapIndex.put(id, contacts.size - 1)
                }
            }
            cursor.close()
        }
    }

    /**
     * 获得联系人，同号码存在多个联系人时只取第一个
     */
    fun getContactsByPhone(context:Context,phone:String):ContactM?{
        LogUtils.d("ContactUtils", "getContactsByPhone：${phone}")
        // The permission callback comes on the main thread: the latch hands its result to this
        // thread, which must not be the main one.
        var contact:ContactM?=null
        // Starts at one; either the grant or the deny callback counts it down and releases the
        // waiting caller.
        val answered=CountDownLatch(1)
        AndPermission.with(context)
                .runtime()
                .permission(Manifest.permission.READ_CONTACTS)
                .onGranted {
                    LogUtils.d("ContactUtils", "getContactsByPhone：获得授权")
                    val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    val contentResolver = context.contentResolver
                    val projection = arrayOf("contact_id", ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    LogUtils.d(projection)
                    val cursor = contentResolver.query(uri, projection, null, null, null)
                    if (cursor != null) {
                        val mapIndex = HashMap<Int, Int>()
                        while (cursor.moveToNext()) {
                            val id = cursor.getInt(0)
                            var phoneNew = cursor.getString(1)
                            val name = cursor.getString(2)

                            // The query has no selection, so every phone row is read and matched
                            // here. The comparison is exact, so the phone argument must already be
                            // normalised: "555 0100" finds nothing where "5550100" would.
                            phoneNew = phoneNew.replace(" ", "").replace("-", "").replace("+", "")
                            if (phoneNew==phone) {
                                contact=ContactM()
                                contact!!.setId(id)
                                contact!!.setName(name)
                                contact!!.setPhone(phoneNew)
                                break
                            }
                        }
                        cursor.close()
                    }
                    // Counted down only after the cursor is closed, so the caller sees the
                    // finished result.
                    answered.countDown()
                }
                .onDenied {
                    // On denial contact stays null and the caller is released at once.
                    answered.countDown()
                    context.runOnUiThread {
                        if (context != null)
                            context.showToast("读取通讯录权限已拒绝")
                    }
                }.start()
        //等待授权回调查询结果，最多 2 秒
        answered.await(2, TimeUnit.SECONDS)
        // Null when permission is denied, when no row matches, or when the callback has not
        // finished within two seconds. The await result is not checked, so a match found later is
        // lost.
        return contact
    }
    /**
     * 插入或更新现有联系人
     */
    fun insertOrUpdateContact(context:Context,contact:ContactM?){
        // A null contact is ignored.
        if(contact==null)
            return
        // Only a positive id counts as an existing contact: id 12 updates, while null or 0
        // inserts.
        if(contact.id!=null&&contact.id!!>0)
            updateContact(context,contact)
        else
            insertContact(context,contact)
    }
    /**
     * 插入联系人
     */
    fun  insertContact(context:Context,contact:ContactM){
        LogUtils.d("ContactUtils", "insertContact：${contact.id}|${contact.name}|${contact.phone}")
        AndPermission.with(context)
            .runtime()
            .permission(Manifest.permission.WRITE_CONTACTS)
            .onGranted {
                LogUtils.d("ContactUtils", "insertContact：获得授权")
                val values = ContentValues()
                //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
                val contentResolver=context.contentResolver
                // The raw contact must exist before the data rows are written, because they
                // reference its id.
                val rawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)
                val rawContactId = ContentUris.parseId(rawContactUri)
                LogUtils.d("ContactUtils", "insertContact rawContactId $rawContactId")
                // The same ContentValues is reused, so it is cleared before each row to keep
                // earlier columns out.
                values.clear()
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.name)
                LogUtils.d("ContactUtils", "insertContact 往data表入姓名数据")
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                LogUtils.d("ContactUtils", "insertContact 往data表入姓名数据 succ")

                values.clear()
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                // The phone row is stored as a mobile number.
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.phone)
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                LogUtils.d("ContactUtils", "insertContact 往data表入电话数据")
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                LogUtils.d("ContactUtils", "insertContact 往data表入电话数据 succ")
            }
            .onDenied {
                // Denial only shows a toast; nothing is written.
                context.runOnUiThread {
                    if (context != null)
                        context.showToast("读取通讯录权限已拒绝")
                }
            }.start()
    }

    /**
     * 更新联系人信息
     */
    fun updateContact(context:Context,contact:ContactM){
        LogUtils.d("ContactUtils", "updateContact：${contact.id}|${contact.name}|${contact.phone}")
        AndPermission.with(context)
                .runtime()
                .permission(Manifest.permission.WRITE_CONTACTS)
                .onGranted {
                    LogUtils.d("ContactUtils", "updateContact：获得授权")
                    val uri = ContactsContract.Data.CONTENT_URI
                    val contentResolver=context.contentResolver
                    val values=ContentValues()
                    //name更新
                    values.clear()
                    // Only the given-name column is written; the row's other name columns keep
                    // their values.
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,contact.name)
                    // contact.id (the contact_id that getContactsByPhone read) is matched against
                    // CONTACT_ID, and only rows of that contact with the given MIMETYPE change.
                    contentResolver.update(
                            uri,
                            values,
                            ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.CONTACT_ID + "=?",
                            arrayOf<String>(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "" + contact.id)
                    )
                    //phone更新
                    values.clear()
                    // Every phone row of that contact is set to this same number.
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,contact.phone)
                    // If the contact has no phone row, nothing changes and no row is added;
                    // neither update's row count is checked.
                    contentResolver.update(
                            uri,
                            values,
                            ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.CONTACT_ID + "=?",
                            arrayOf<String>(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "" + contact.id)
                    )
                }
                .onDenied {
                    context.runOnUiThread {
                        if (context != null)
                            context.showToast("读取通讯录权限已拒绝")
                    }
                }.start()
    }
}
