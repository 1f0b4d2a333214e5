/*
 * Describes a paged server response for Gson. It holds top-level status fields and a nested page
 * block whose items list is typed by T. The status code is read from either "code" or "errorCode",
 * and every field has a default.
 */
package com.zy.callrecord.utils.network

import com.google.gson.annotations.SerializedName

/**
 * Description: 处理分页的数据结构
 */
data class PageListModel<T>(
    @SerializedName(value = "code", alternate = ["errorCode"])
    var code: Int = 0,
    @SerializedName("data")
    var data: Data<T>? = null,
    @SerializedName("errorMsg")
    var errorDescription: String? = null,
    @SerializedName("message")
    var successDescription: String? = null,
    @SerializedName("success")
    var isSuccess: Boolean = false

) {
    /**
     * Holds the page counters and that page's items. items is null by default and stays so unless
     * the response carries it.
     */
    data class Data<T>(
        @SerializedName("pageCount")
        var pageCount: Int = 0,
        @SerializedName("size")
        var size: Int = 0,
        @SerializedName("page")
        var page: Int = 0,
        @SerializedName("totalItemCount")
        var totalItemCount: Int = 0,
        @SerializedName("items")
        var items: List<T>? = null
    )
}
