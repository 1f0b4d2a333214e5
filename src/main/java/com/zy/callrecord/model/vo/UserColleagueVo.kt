package com.zy.callrecord.model.vo

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * A row of the team list: a department header (its id and name) or a member of it.
 */
class UserColleagueVo : SectionEntity<UserColleagueVo.ColleagueModel> {
    var deptId: String? = null
    var deptName: String? = null

    constructor(isHeader: Boolean, deptId: String, header: String) : super(isHeader, header) {
        this.deptId = deptId
        this.deptName = header
    }

    constructor(t: ColleagueModel) : super(t)

    data class ColleagueModel(
        var id: String? = null,
        var name: String? = null,
        var phone: String? = null,
        var roleId: String? = null,
        var deptId: String? = null,
        var status: String? = null
    )
}
