package com.zy.callrecord.model.vo

/**
 * The team: departments, roles, member statuses (each an id and a name) and the members.
 */
data class UserColleagueResultVo(
    var deptList: List<Map<String, Any?>>? = null,
    var roleList: List<Map<String, Any?>>? = null,
    var statusList: List<Map<String, Any?>>? = null,
    var userColleagueList: List<UserColleagueVo.ColleagueModel>? = null
)
