package com.zy.callrecord.model.vo

/**
 * An article type of the study tab.
 */
data class ArticleTypeItemVo(
    var typeId: String = "",
    var typeName: String? = null,
    var headImgUrl: String? = null
)
