package com.zy.callrecord.model.vo

/**
 * The enterprise's account state ("NORMAL", "LOCK" or "STOP") and the resources it holds.
 */
data class EnterpriseResorcesVo(
    var status: String? = null,
    var accountEndTime: String? = null,
    var accountNum: String? = null,
    var numCheck: String? = null,
    var leaderMessage: String? = null,
    var strenthCheck: String? = null,
    var recordDays: String? = null
)
