/*
 * Holds a user and company profile mapped from JSON by Gson, each property bound by
 * @SerializedName to a key of identical spelling; since every constructor parameter has a default,
 * Kotlin also emits a no-argument constructor, so missing keys keep defaults.
 */
package com.zy.callrecord.model

import com.google.gson.annotations.SerializedName

/**
 * Strings default to empty and the nullable Int fields to 0, while usingWorkIpPhone alone is
 * non-nullable, defaulting to 1; an explicit JSON null can still leave nullable fields null, so
 * callers should check.
 */
data class UserInfoM(
    @SerializedName("account") var account: String? = "",
    //头像
    @SerializedName("headImg") var headImg: String? = "",
    //用户id
    @SerializedName("id") var id: String? = "",
    //用户名称
    @SerializedName("name") var name: String? = "",
    //用户手机号
    @SerializedName("phone") var phone: String? = "",
    //账号启用状态
    @SerializedName("status") var status: String? = "",
    //职位
    @SerializedName("position") var position: String? = "",
    @SerializedName("typeId") var typeId: String? = "",
    //部门id
    @SerializedName("deptId") var deptId: String? = "",
    //部门名称
    @SerializedName("deptName") var deptName: String? = "",
    @SerializedName("customBizType") var customBizType: String? = "",
    //推送的时候需要这个字段
    @SerializedName("pushDeviceId") var pushDeviceId: String? = "",
    @SerializedName("entId") var entId: String? = "",
    //公司名称
    @SerializedName("entName") var entName: String? = "",
    @SerializedName("managePhone") var managePhone: String? = "",
    @SerializedName("entStatus") var entStatus: String? = "",
    @SerializedName("appDownloadUrl") var appDownloadUrl: String? = "",
    @SerializedName("appVersionCode") var appVersionCode: String? = "",
    @SerializedName("appUpdateAction") var appUpdateAction: Int? = 0,
    @SerializedName("smsTemplate") var smsTemplate: String? = "",
    @SerializedName("numberCheckType") var numberCheckType: Int? = 0,
    @SerializedName("roleCode") var roleCode: String? = "",
    @SerializedName("usingWorkIpPhone") var usingWorkIpPhone: Int = 1



)
