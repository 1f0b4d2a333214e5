package com.zy.callrecord.model.vo

/**
 * An article of the study tab, as the article list answers it.
 */
data class ArticleItemVo(
    var title: String? = null,
    var typeName: String? = null,
    var headImgUrl: String? = null,
    var contentUrl: String? = null
)
