/*
 * Lets the user pick a province, a city and a count, asks the server for number prefixes in that
 * city, adds random four-digit endings to them, stores the result as a local task and then opens a
 * number-checking screen. Area lists come from getAreaList and are kept as parallel lists of raw
 * maps and display names, indexed the same way the pickers report a choice. The chosen area ids
 * and count live in fragment fields that the next button reads. getRandNumberList fills the shared
 * targetNumberList set, and saveTask writes that set to the database in batches. A province must
 * be chosen before a city, and a province, a city and a count are all needed before generation
 * starts.
 */
package com.zy.callrecord.fragment.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import cn.qqtheme.framework.picker.SinglePicker
import com.google.gson.internal.LinkedTreeMap
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.dialog.ProgressShowDialog
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ZdyUtil
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postJson
import com.zy.callrecord.utils.showLoading
import java.util.Date
import kotlin.random.Random
import org.jetbrains.anko.textColor

// 号码魔法：按地区获取手机号段，随机生成号码并保存为任务。
class NumberMagicFragment : BaseBackFragment() {

    private val TAG = "NumberMagicFragment"

    /**
     * 省、城市数据源
     */
    var proviceList: List<LinkedTreeMap<String, Any>> = emptyList()
    /**
     * Display names in the same order as proviceList, so one picker index selects the matching
     * entry in both lists; both lists are replaced together on each level-1 reply.
     */
    var proviceNameList: List<String> = emptyList()
    /**
     * City maps and names are replaced wholesale by each level-2 reply and are emptied when a
     * different province is picked.
     */
    var cityList: MutableList<LinkedTreeMap<String, Any>> = mutableListOf()
    var cityNameList: MutableList<String> = mutableListOf()


    /**
     * 记录当前选择的省、市地区编号
     */
    var currentSelectedAreaId = arrayOf("", "")

    /**
     * 当前所选导入的数量
     */
    var currentSelectedTargetNumberNum: String = ""

    /**
     * 生成后的全部目标号码列表
     */
    var targetNumberList: MutableSet<String> = mutableSetOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_number_magic, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<QMUITopBarLayout>(com.zy.callrecord_release.R.id.top_bar).addLeftBackImageButton().setOnClickListener {
            activity!!.onBackPressed()
        }
        view.findViewById<QMUITopBarLayout>(com.zy.callrecord_release.R.id.top_bar).setTitle("省市地区导入")

        init(view)

        init2()

        // An empty parentId with level 1 asks for the province list; the province picker will not
        // open until this reply has filled proviceNameList.
        getAreaList("", 1)
    }


    private fun init(rootView: View) {

        rootView.findViewById<View>(com.zy.callrecord_release.R.id.tv_province).setOnClickListener {

            if (proviceNameList.isEmpty()) {
                Toast.makeText(context, "数据加载中", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            SinglePicker(this.activity!!, proviceNameList).apply {

                this.setOnItemPickListener(object : SinglePicker.OnItemPickListener<String> {
                    override fun onItemPicked(index: Int, item: String?) {
                        // The picker index also works as an index into proviceList, because
                        // proviceNameList was mapped from it in the same order.
                        val areaId = proviceList[index]["id"].toString()
                        // Picking the same province again returns here, so the city already chosen
                        // is kept.
                        if (currentSelectedAreaId[0].equals(areaId)) {
                            return
                        }

                        // 若与之前选中的地区不相同，记录新的地区，并清空原地区数据
                        currentSelectedAreaId[0] = areaId
                        // The city id is blanked so that the next button refuses to go on until a
                        // city of the new province is picked.
                        currentSelectedAreaId[1] = ""
                        cityList.clear()
                        cityNameList.clear()
                        this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_province).text = proviceNameList[index]
                        this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_province).textColor = resources.getColor(R.color.black)
                        this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_city).text = "城市"
                        this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_city).textColor = resources.getColor(R.color.gray1)
                    }
                })

            }.show()

        }


        // Cities are fetched again on every tap, using the chosen province id as parentId; the
        // picker opens only from the success callback, so a failed request shows nothing.
        rootView.findViewById<View>(com.zy.callrecord_release.R.id.tv_city).setOnClickListener {
            if (currentSelectedAreaId[0].isBlank()) {
                Toast.makeText(context, "请先选择省份", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 只有有数据的情况下才弹出选择器
            getAreaList(currentSelectedAreaId[0], 2, {
                if (cityNameList.isEmpty() || cityList.isEmpty()) {
                    return@getAreaList
                }
                SinglePicker(this.activity!!, cityNameList).apply {
                    this.setOnItemPickListener(object : SinglePicker.OnItemPickListener<String> {
                        override fun onItemPicked(index: Int, item: String?) {
                            // cityList and cityNameList come from the same reply in the same
                            // order, so the picked index matches in both.
                            val areaId = cityList[index]["id"].toString()
                            currentSelectedAreaId[1] = areaId
                            this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_city).text = cityNameList[index]
                            this@NumberMagicFragment.view!!.findViewById<TextView>(R.id.tv_city).textColor = resources.getColor(R.color.black)
                        }
                    })
                }.show()
            })


        }

        view!!.findViewById<QMUIButton>(R.id.btn_next).setOnClickListener {

            if (currentSelectedAreaId[0].isBlank()) {
                Toast.makeText(context, "请先点选省份", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (currentSelectedAreaId[1].isBlank()) {
                Toast.makeText(context, "请先点选城市", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (currentSelectedTargetNumberNum.isBlank()) {
                Toast.makeText(context, "请先点选数量", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }


            // 清空存储的目标数量
            targetNumberList.clear()
            val progressDialog = ProgressShowDialog(this.context!!, 0)
            progressDialog.show()
            // The bar stops at half while the request runs; the second half is animated only after
            // the task has been saved.
            progressDialog.doSetProgress(50, null)

            // 并预先准备一份超时对象，若超时，直接将progressDialog移除并toast提示
            progressDialog.setDoAllTimeOut(25) {
                requireActivity().runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(context, "响应超时", Toast.LENGTH_SHORT).show()
                }
            }



            // The count is the text of the tapped quantity option, parsed here with toInt.
            getRandNumberList(currentSelectedAreaId[1], currentSelectedTargetNumberNum.toInt()) {
                // A reply that comes after the user has left the screen is dropped.
                view ?: return@getRandNumberList
                // 保存该任务
                /**
                 * 保存该任务的方法
                 *      获取当前输入框名称（用以制造任务名称，向用户展示文本）
                 */
                val areaName = view!!.findViewById<TextView>(R.id.tv_province).text.toString() + view!!.findViewById<TextView>(R.id.tv_city).text.toString()
                val title = "省市地区【${areaName}】导入${this.currentSelectedTargetNumberNum}条"
                // All number details are written here, in the reply callback, before the bar moves
                // on; the returned id is handed to the next screen.
                val taskId = saveTask(this.targetNumberList, title)
                // 将progressDialog滚至100%,当滚完后，跳转至结果页面
                progressDialog.doSetProgress(100) {
                    progressDialog.dismiss()
                    // 跳转至二筛处理页面
                    val checkNumberStatusFragment = CheckNumberStatusFragment()
                    checkNumberStatusFragment.taskId = taskId


                    // The true flag makes the pop include this fragment as well, so going back
                    // from the check screen does not return here.
                    this.startWithPopTo(checkNumberStatusFragment, NumberMagicFragment::class.java, true)
                }
            }


        }
    }


    private fun init2() {

        // One listener is shared by the three quantity options: it resets all three to black text
        // on a gray border, then highlights the tapped one. The tapped option's text becomes the
        // count, which the next button parses with toInt, so each option's text must be a plain
        // integer.
        var clickList = View.OnClickListener {
            view!!.findViewById<TextView>(R.id.tv_1000).textColor = resources.getColor(R.color.black)
            view!!.findViewById<TextView>(R.id.tv_1000).background = resources.getDrawable(R.drawable.border_common_gray, null)
            view!!.findViewById<TextView>(R.id.tv_2000).textColor = resources.getColor(R.color.black)
            view!!.findViewById<TextView>(R.id.tv_2000).background = resources.getDrawable(R.drawable.border_common_gray, null)
            view!!.findViewById<TextView>(R.id.tv_3000).textColor = resources.getColor(R.color.black)
            view!!.findViewById<TextView>(R.id.tv_3000).background = resources.getDrawable(R.drawable.border_common_gray, null)

            (it as TextView).textColor = resources.getColor(R.color.white1)
            it.background = resources.getDrawable(R.color.colorPrimary, null)
            currentSelectedTargetNumberNum = it.text.toString()
        }

        view!!.findViewById<TextView>(R.id.tv_1000).setOnClickListener(clickList)
        view!!.findViewById<TextView>(R.id.tv_2000).setOnClickListener(clickList)
        view!!.findViewById<TextView>(R.id.tv_3000).setOnClickListener(clickList)

    }

    /**
     * 获取地区列表接口
     * @param parentId 父级地区编号，若需查询的是省份，需要为空字符串。
     * @param level 地区层包括 名称 1省 2市 
     * @param successDo 成功操作回调 若不为空，则数据装填后执行该回调
     */
    fun getAreaList(parentId: String, level: Int, successDo: (() -> Unit)? = null) {
        // The loading view is dismissed in onAfter, whatever the outcome of the request.
        val progress = this.showLoading()
        KYNetwork.postJson<Any>(KYApi.getAreaListByParentId, mutableMapOf<String, @JvmSuppressWildcards Any>().apply {
            put("parentId", parentId)
            put("level", level)
        }) {
            onAfter {
                progress.dismiss()
            }
            onComplete { response, errorMsg, code ->
                view ?: return@onComplete
                // Only code 0 fills the lists and runs successDo; code 50000 shows the server's
                // message, and any other code changes nothing that the user can see.
                if (code == 0) {
                    // The level picks which pair of lists is overwritten; any level other than 1
                    // or 2 stores nothing but still runs successDo.
                    if (level == 1) {
                        this@NumberMagicFragment.proviceList = response as MutableList<LinkedTreeMap<String, Any>>
                        this@NumberMagicFragment.proviceNameList = this@NumberMagicFragment.proviceList.map { it.get("name").toString() }
                    } else if (level == 2) {
                        this@NumberMagicFragment.cityList = response as MutableList<LinkedTreeMap<String, Any>>
                        this@NumberMagicFragment.cityNameList = this@NumberMagicFragment.cityList.map { it.get("name").toString() } as MutableList<String>
                    }
                    successDo?.let {
                        // 直接执行
                        it()
                    }
                } else if (code == 50000) {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 在当前号段下生成指定数量手机号码
     * @param areaId 地区编号
     * @param targetNum 生成的目标号码数量
     */
    fun getRandNumberList(areaId: String, targetNum: Int, complte: ((Int) -> Unit)? = null) {

        // The reply map is expected to carry readyNumberList, rangeList and rangeNeedNumList; only
        // rangeList and rangeNeedNumList are cast without a null check.
        KYNetwork.postJson<HashMap<*, *>>(KYApi.getRandNumberList, mutableMapOf<String, @JvmSuppressWildcards Any>().apply {
            put("areaId", areaId)
            put("targetNum", targetNum)
        }) {
            onAfter {

            }
            onComplete { response, errorMsg, code ->
                if (code == 0) {

                    (response?.get("readyNumberList") as List<String>?)?.let {
                        // Numbers from the server go into the set first, so a random number that
                        // equals one of them does not count as a new addition.
                        this@NumberMagicFragment.targetNumberList.addAll(it)
                    }

                    // The two lists are read side by side: entry i of rangeNeedNumList says how
                    // many numbers to make from the prefix at entry i of rangeList.
                    val rangeList = (response?.get("rangeList")) as MutableList<String>
                    val rangeNeedNumList = (response?.get("rangeNeedNumList")) as MutableList<String>
                    val target = rangeList.size
                    for (i in 0 until target) {
                        // 对每个range区间进行遍历生成随机号码，获取当前区间需要的数量，当到达该数量时才停止
                        try {
                            // A count that fails toInt throws, and the catch swallows it, so only
                            // this prefix is skipped.
                            val needNum = rangeNeedNumList[i].toInt()
                            var hasAdd = 0
                            var times = 0
                            // Uniqueness comes from the set: adding a duplicate leaves the size
                            // unchanged, so hasAdd counts only numbers that were really added.
                            while (hasAdd < needNum) {

                                // 尝试随机次数累计
                                times++
                                // 尝试次数超过 needNum * 2 + 1 时，直接退出循环对下一个范围继续操作
                                if (times > needNum * 2 + 1) {
                                    break
                                }
                                // 当前执行前，需要先获取现有的列表长度，与执行随机生成后的列表长度进行对比，若超出则代表生成有效，否则，代表生成的数量为重复，跳出本次循环重新生成
                                // 随机生成一个数字并判断是否存在于列表中
                                val nowSize = this@NumberMagicFragment.targetNumberList.size
                                this@NumberMagicFragment.targetNumberList.add(this@NumberMagicFragment.randTargetNum(rangeList[i]))
                                if (this@NumberMagicFragment.targetNumberList.size > nowSize) {
                                    hasAdd++
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }
                    }

                    // The callback receives the final size of the set; the caller reads the
                    // numbers from targetNumberList directly.
                    complte?.let { it(this@NumberMagicFragment.targetNumberList.size) }

                    LogUtils.d(TAG, targetNumberList.size.toString())


                }
            }
        }
    }


    /**
     * 根据提供的号段生成完整的手机号码
     * @param rangeNum 手机号段
     * @return 生成后的手机号码，后4位随机生成
     */
    fun randTargetNum(rangeNum: String): String {

        val randNum = StringBuilder("");
        // 0..3 is inclusive, so the loop runs four times and appends exactly four digits, each
        // from 0 to 9. A seven-character prefix therefore gives an eleven-character number.
        for (index in 0..3) {
            randNum.append((0..9).random(Random).toString())
        }
        val resultS = rangeNum + randNum.toString()
        LogUtils.d(TAG, resultS)
        return resultS
    }


    /**
     * 保存该目标任务到数据表中
     * 号码明细按每200条分批存入
     * @param numberList 需要保存的号码列表
     * @param title 需要保存的任务名称      
     * @return 任务id
     */
    fun saveTask(numberList: Set<String>, title: String): String {
        // 创建任务id 
        val taskId = "local" + ZdyUtil.getInstance().uuid()

        // The count stored on the task is the size of the set, which can differ from the count the
        // user picked.
        val optionNumSize = numberList.size
        val nowDateS = DateStringUtils.getSytemNowTime()
        val stampTimes = Date().time
        val appUserId = UserManager.userId
        // The task record and every detail record share the same time string and millisecond
        // stamp, taken once here; the task is marked "MAGIC".
        val taskDb = TaskDB(null, taskId, appUserId, "", title, nowDateS, nowDateS, "", "", optionNumSize,
                0, stampTimes, 0, "MAGIC")
        var taskDetailList = arrayListOf<TaskDetailDB>()
        var taskDetailIterator = numberList.iterator()
        while (taskDetailIterator.hasNext()) {
            val phone = taskDetailIterator.next()
            var taskDetailDb = TaskDetailDB()
            taskDetailDb.let {
                it.taskDetailId = ""
                it.appUserId = appUserId
                it.taskId = taskId
                it.phone = phone
                it.status = ""
                it.remark = ""
                it.createTime = nowDateS
                it.remake = ""
                it.createTimeStamp = stampTimes
            }
            taskDetailList.add(taskDetailDb)

            // Details are written in transactions of 200. With 450 numbers, two batches of 200 go
            // in inside the loop and the last 50 go in after it.
            if (taskDetailList.size >= 200) {
                App.mDaoSession.taskDetailDBDao.insertInTx(taskDetailList)
                taskDetailList.clear()
            }


        }

        // This writes any leftover batch; an empty set writes no details but the task record is
        // still inserted below.
        if (taskDetailList.size > 0) {
            App.mDaoSession.taskDetailDBDao.insertInTx(taskDetailList)
        }


        // The task record is inserted only after all of its details; the id returned here links
        // the task to those details.
        App.mDaoSession.taskDBDao.insert(taskDb)


        return taskId

    }

}
