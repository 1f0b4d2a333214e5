/*
 * Defines the string keys the app uses for its saved settings and login state, as constants in one
 * object with a nested object for the friends-circle keys. Each constant is only a literal, so two
 * constants holding the same string would read and write the same saved value.
 */
package com.zy.callrecord.utils

/**
 * KEY 的命名规范
 * 命名规范：功能模块_用途
 * 例如：call_record_username
 */
object AppStorage{

    //手机登录账号
    const val account="call_record_account"
    /**
     * Key for the saved password, paired with the account key above.
     */
    const val password="call_record_password"
    //密码是否过于简单
    const val PasswordIsSimple="call_record_password_is_simple"
    const val CheckCallNumberStatus="call_check_call_number_status"

    //当前登录用户信息的存储
    const val userInfoPath="call_record_user_info_path"

    /**
     * These four current-user keys, like several below, use the shorter call_ prefix rather than
     * call_record_. Renaming a value would orphan whatever was saved under the old one.
     */
    const val CurrentUser="call_current_user"
    const val CurrentUserId="call_current_user_id"
    const val CurrentUserName="call_current_user_name"
    const val CurrentUserPhone="call_current_user_phone"

    //通话录音文件夹
    const val VoicePath="call_record_voice_path"

    //sessionId 用于保持登录状态
    const val SessionId="call_record_session_id"

    //上次客户记录的更新时间
    const val LastLocalUpdateCustomerTime="call_record_last_update_customer_time"

    //套餐是否显示倒计时
    const val PackageIsShow="call_record_package_is_show"

    //通话是否已经备注
    const val CalledRemarkStatus="call_called_remark_status"

    //自动获取系统通话记录
    const val AutoGetSystemCallRecords="call_record_auto_get_system_call_records"

    //号码检查提示 状态
    const val CheckCallNumberTipAway="call_check_call_number_tip_away"

    //是否有已接通的通话通知
    const val CallingTipStatus="call_calling_tip_status"

    //上传录音时间
    const val lastUpLoadRecordTime="call_record_last_upload_time"

    //呼出提示
    const val CheckCallNumberStatus_self="call_check_call_number_status_self"
    //分机标识
    const val UserRoleCode="call_user_role_code"

    //是否显示协议弹窗
    const val IsAgreementContent="call_record_is_agreement_content"

    //呼叫号码是否资源不足
    const val CallNumForbidTips="call_call_num_forbid_tips"
    const val CallNumWarningTips="call_call_num_warning_tips"

    //模板短信内容
    const val SmsContentTemplate="call_sms_content_template"
    //电话簿 双卡通话 存储上次使用的卡
    const val SIM_CardPhoneAccountId="call_sim_card_phone_account_id"

    /**
     * Nested keys are reached as AppStorage.WeChat_FriendsCircle.Index and so on, and every value
     * here still starts with call_wechat_.
     */
    object WeChat_FriendsCircle {
        const val WECHAT_STORAGE="call_wechat_friendcicle"
        const val IsNeedDo="call_wechat_friendscircle_isneeddo"
        const val Index="call_wechat_friendscircle_index"
        const val Count="call_wechat_friendscircle_count"
        const val Content="call_wechat_friendscircle_content"
    }
}
