package com.zy.callrecord.model.vo

/**
 * A row of the honours ranking.
 */
data class HonorVo(
    var name: String? = null,
    var deptName: String? = null,
    var description: String? = null,
    var numName: String? = null,
    var indexNum: Int = 0
)
