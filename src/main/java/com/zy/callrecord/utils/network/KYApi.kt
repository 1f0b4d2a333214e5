/*
 * Holds the app's server endpoints as compile-time string constants. Each API path is built by
 * adding a route onto one private base address, so changing that base moves every API call at
 * once. The three web page addresses are written out in full on a separate host, so the base does
 * not affect them. The object holds no state, and callers just read the constants, so there is no
 * call order to keep.
 */
package com.zy.callrecord.utils.network

/**
 * Every member is a const val, so the compiler copies each value into the code that uses it; after
 * changing a value, all callers must be recompiled for them to see it.
 */
object KYApi {

    /**
     * This base stays private, but a template made only of constants is itself a constant, so each
     * endpoint below can be const. For example, getPath becomes this base followed by
     * "/api/call/machineconfig/info".
     */
    private const val apiUrl = "https://api.callcrm.example"

    /**
     * These page addresses do not use apiUrl and point to a different host from the API, so
     * changing the base leaves them unchanged.
     */
    const val workIpPhoneIntroduceUrl = "https://m.callcrm.example/static/pages/workIpPhoneIntroduce.html"// 免费领取工有声号码界面
    const val privacyPolicyUrl = "https://m.callcrm.example/static/pages/privacypolicy.html" // 隐私政策
    const val userAgreementUrl = "https://m.callcrm.example/static/pages/useragreement.html" // 用户协议
    //获取线路地址信息
    const val getPath = "$apiUrl/api/call/machineconfig/info"
    //上传线路地址信息
    const val uploadPath = "$apiUrl/api/call/machineconfig/upload"

    //获取统计信息，以WebView形式展示
    const val getStatisticsWebUrl = "$apiUrl/api/call/addressMapping/getStatisticsWebUrl"

    //通讯录
    const val getCustomerList = "$apiUrl/api/call/customer/mylist"

    //新增通讯录
    const val addCustomer = "$apiUrl/api/call/customer/add"

    //更新通讯录
    const val updateCustomer = "$apiUrl/api/call/customer/update"

    //删除通讯录
    const val deleteCustomer = "$apiUrl/api/call/customer/delete"

    //获取通讯录详细信息
    const val getCustInfo = "$apiUrl/api/call/customer/info"

    //获取标签信息
    const val getTagList = "$apiUrl/api/call/tag/list"

    //获取个人信息
    const val getUserinfo = "$apiUrl/api/call/getUserInfo"

    //获取短信验证码
    const val getPhoneVerifiCode = "$apiUrl/api/call/getPhoneVerifyCode"

    //核对验证码
    const val checkPhoneVerifiCode = "$apiUrl/api/call/checkPhoneVerifyCode"

    //登录
    const val login = "$apiUrl/api/call/account/userlogin"

    //注册
    const val entRegister = "$apiUrl/api/call/account/entRegister"

    //找回密码
    const val findPassword = "$apiUrl/api/call/account/findPassword"

    //获取线路号码列表
    const val myEntResources = "$apiUrl/api/call/enterprise/myEntResources"

    //判断号码是否能用
    const val checkNumberStatus = "$apiUrl/api/call/checkNumberStatus"
    //批量判断号码状态
    const val checkNumberStatusBatch = "$apiUrl/api/call/checkNumberStatusBatch"
    //绑定推送设备id
    const val bindPushDeviceId = "$apiUrl/api/call/bindPushDeviceId"

    //拨打完电话之后，添加跟踪记录;带录音文件
    const val addRecordAndVoice = "$apiUrl/api/call/customerRecord/add"

    //拨打完电话之后，添加跟踪记录
    const val addRecord = "$apiUrl/api/call/customerRecord/addRecord"

    //原始页面系统消息文章列表
    const val articleList = "$apiUrl/api/call/study/articleList"

    //电销任务列表
    const val getTaskList = "$apiUrl/api/call/calltask/getTaskList"

    //标记为忽略电销任务任务明细
    const val ignoreTaskDetail = "$apiUrl/api/call/calltaskdetail/ignoreDetail"

    //电销任务详情
    const val getTaskDetailList = "$apiUrl/api/call/calltaskdetail/getTaskDetailList"

    //提交工作任务明细结果
    const val excuteDetailResult = "$apiUrl/api/call/callworktaskdetail/excuteDetailResult"

    //心跳（电销）
    const val postHeartbeet = "$apiUrl/api/call/heartbeet/postHeartbeet"

    //统计明细
    const val queryMyStatistics = "$apiUrl/api/call/statistics/queryMyStatistics"

    //购买号码
    const val placeOrder = "$apiUrl/api/order/placeOrder"

    //我的套餐包
    const val getAccountPackages = "$apiUrl/api/order/getPackages"

    //销售看板
    const val getHonorsList = "$apiUrl/api/call/statistics/getHonorsList"

    //获取随机号码列表
    const val getRandNumberList = "$apiUrl/api/call/numberRange/getRandNumberList"

    //获取工作任务（URM）
    const val getWorkTaskList = "$apiUrl/api/call/callworktask/getWorkTaskList"
    /**
     * Falls under the work-task comment above. It shares the callworktaskdetail route with
     * excuteDetailResult, which submits the result of a task detail.
     */
    const val getWorkTaskDetailList = "$apiUrl/api/call/callworktaskdetail/getWorkTaskDetailList"

    //修改密码
    const val modifyMyPassword = "$apiUrl/api/call/modifyMyPassword"

    //按上级id获取地区列表
    const val getAreaListByParentId = "$apiUrl/api/call/area/getAreaListByParentId"

    //检查更新
    const val checkAppUpdate = "$apiUrl/api/call/checkAppUpdate"

    //同事管理
    const val removeUserColleague = "$apiUrl/api/call/user/removeUserColleague"
    /**
     * Save, query and the remove endpoint above all sit under the /api/call/user/ route and share
     * the colleague-management comment.
     */
    const val saveUserColleague = "$apiUrl/api/call/user/saveUserColleague"
    /**
     * Query endpoint for the same colleague group, on the same /api/call/user/ route as save and
     * remove.
     */
    const val queryUserColleague = "$apiUrl/api/call/user/queryUserColleague"

    //部门管理
    const val saveUserDepartment = "$apiUrl/api/call/department/saveUserDepartment"
    /**
     * Pairs with saveUserDepartment under the /api/call/department/ route.
     */
    const val removeUserDepartment = "$apiUrl/api/call/department/removeUserDepartment"

    //绑定注册id
    const val bindRegistrationId = "$apiUrl/api/call/bindRegistrationId"

    //账号授权
    const val userAuth = "$apiUrl/api/call/userAuth"
}
