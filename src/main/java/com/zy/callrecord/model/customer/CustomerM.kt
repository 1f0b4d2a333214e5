/*
 * Carries one customer record that Gson maps to and from JSON, binding each property to the key in
 * its SerializedName annotation.
 */
package com.zy.callrecord.model.customer

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and keys absent from the JSON
 * keep these defaults.
 */
data class CustomerM(
    @SerializedName("id")
    var id: String? = "",
    @SerializedName("lastContactTime")
    var lastContactTime: String? = "",
    @SerializedName("name")
    var name: String? = "",
    @SerializedName("phone")
    var phone: String? = "",
    @SerializedName("userId")
    var userId: String? = "",
    @SerializedName("tagId")
    var tagId: String? = "",
    @SerializedName("tagName")
    var tagName: String? = "",
    @SerializedName("operateType")
    var operateType: Int? = 0,
    @SerializedName("deleted")
    var deleted: Int? = 0
)
