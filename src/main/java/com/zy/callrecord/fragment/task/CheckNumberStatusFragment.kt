/*
 * Shows the phone numbers stored locally for one task, lets the user swipe numbers away, and then
 * copies the remaining numbers into the number-clues table before closing the screen.
 * onViewCreated loads the task's detail rows into dataList and sets firstNo, and only then builds
 * the adapter, which reads both. Swiping deletes the matching detail row and lowers the task's
 * stored count. The next button either goes straight to goOn or first runs CheckNumberStatusTask,
 * which sends the numbers to the server in batches of 100, saves each result as a
 * ServiceCustomerDB row and calls goOn only if the run finishes without being cancelled.
 */
package com.zy.callrecord.fragment.task

import android.content.Context
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemSwipeListener
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.qmuiteam.qmui.layout.QMUIButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zy.callrecord.App
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.dialog.ProgressShowDialog
import com.zy.callrecord.fragment.MainFragment
import com.zy.callrecord.fragment.mine.AccountFirstFragment
import com.zy.callrecord.greenDao.ServiceCustomerDBDao
import com.zy.callrecord.greenDao.TaskDBDao
import com.zy.callrecord.greenDao.TaskDetailDBDao
import com.zy.callrecord.greenDao.greenModel.NumberCluesDB
import com.zy.callrecord.greenDao.greenModel.ServiceCustomerDB
import com.zy.callrecord.greenDao.greenModel.TaskDB
import com.zy.callrecord.greenDao.greenModel.TaskDetailDB
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.date.DateStringUtils
import com.zy.callrecord.utils.helper.FeaturePermissionHelper
import com.zy.callrecord.utils.network.KYApi
import com.zy.callrecord.utils.network.KYNetwork
import com.zy.callrecord.utils.network.postObjectSync
import com.zy.callrecord.utils.showToast

class CheckNumberStatusFragment : BaseBackFragment() {
    private val TAG = "CheckNumberStatusFragment"

    /**
     * Shared by the initial query, the adapter and goOn; goOn inserts whatever it holds when the
     * next button is pressed.
     */
    private var dataList: MutableList<TaskDetailDB> = mutableListOf()

    private lateinit var myadapter: BaseItemDraggableAdapter<TaskDetailDB, BaseViewHolder>
    /**
     * Set in onItemSwipeStart and read in onItemSwiped, so the deleted row is the one at the
     * position where the swipe began; it stays null until the first swipe starts.
     */
    private var moveItemData: TaskDetailDB? = null
    /**
     * Offset subtracted from each row id so the first row is shown as 1; ids 41, 42, 43 give
     * firstNo 40 and show 1, 2, 3. Numbering follows the ids, so a gap in ids shows as a skipped
     * number.
     */
    var firstNo: Long = 0
    /**
     * Filters the detail query that runs in onViewCreated, so it must be assigned before the view
     * is created.
     */
    var taskId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 解析布局
        return inflater.inflate(R.layout.fragment_checnumber_status, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("号码列表").textSize =
            20F

        // 取消键
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar)
            .addLeftTextButton("取消", 20200618)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // 与按下返回键同效果
                    activity?.onBackPressed()
                }
            })

        // The query fills dataList and firstNo before initView reads them; when it finds nothing,
        // no adapter or button listener is set up and only a toast is shown.
        val total = toQueryFromNavitedDB()
        if (total > 0) {
            requireView().findViewById<QMUITopBarLayout>(R.id.top_bar)
                .setTitle("号码列表($total)").textSize = 20F
            initView()
        } else {
            context?.let { showToast(it, "号码列表为空") }
        }

    }


    /**
     * 从本地数据库查询任务的号码明细，返回数量
     */
    private fun toQueryFromNavitedDB(): Int {
        // Ascending order by Id puts the smallest id at index 0, which is what firstNo is taken
        // from.
        var list =
            App.mDaoSession.taskDetailDBDao.queryBuilder().where(
                TaskDetailDBDao.Properties.TaskId.eq(taskId)
            ).orderAsc(TaskDetailDBDao.Properties.Id).list()
        if (list != null && list.isNotEmpty()) {
            //提取第一个
            val first = list[0]
            //使序号从1开始
            firstNo = first.id!! - 1
            // Appends rather than replaces, so running the query a second time would list each
            // number twice.
            dataList.addAll(list)
            return list.size
        } else {
            return 0
        }
    }

    private fun initView() {
        myadapter = object : BaseItemDraggableAdapter<TaskDetailDB, BaseViewHolder>(
            R.layout.item_checknumber_status,
            dataList
        ) {
            override fun convert(helper: BaseViewHolder?, item: TaskDetailDB?) {
                // A null item or id is not skipped; the text fields then show "null".
                helper?.apply {
                    //不显示id，显示顺序号
                    val no = item?.id?.minus(firstNo)
                    setText(R.id.tv_no, no.toString())
                        .setText(R.id.tv_name, item?.name)
                        .setText(R.id.tv_phone, item?.phone)
                        .addOnClickListener(R.id.ll_list)
                }
            }
        }

        //创建并且设置ItemTouchHelper
        val callback = ItemDragAndSwipeCallback(myadapter)
        // ItemDragAndSwipeCallback forwards touch gestures to the adapter; only swiping is turned
        // on below.
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById(R.id.rv_content))

        // 开启滑动删除
        myadapter.enableSwipeItem()
        myadapter.setOnItemSwipeListener(object : OnItemSwipeListener {
            override fun onItemSwiped(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                //更新本地数据库
                if (deleteDetailFromLocalDB(moveItemData)) {
                    context?.let { showToast(it, "删除成功") }
                }
            }

            // Holds the row at the swipe's starting position so onItemSwiped can delete it from
            // the database.
            override fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                //预备删除item数据
                moveItemData = dataList[pos]
            }

            override fun clearView(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
            }

            override fun onItemSwipeMoving(
                canvas: Canvas?,
                viewHolder: RecyclerView.ViewHolder?,
                dX: Float,
                dY: Float,
                isCurrentlyActive: Boolean
            ) {
                // The three values are joined without separators.
                LogUtils.i(TAG, "onItemSwipeMoving" + dX.toString() + dY.toString() + isCurrentlyActive)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_content)
            .setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        requireView().findViewById<RecyclerView>(R.id.rv_content).setAdapter(myadapter)

        requireView().findViewById<CheckBox>(R.id.cbCheck)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                    // Only unchecking shows the dialog; "勾选" checks the box again and "放弃" leaves
                    // it unchecked.
                    if (!checked) {
                        QMUIDialog.MessageDialogBuilder(context)
                            .setTitle("预判提醒")
                            .setMessage("勾选预判能够过滤大部分空号、停机号，减少无效拨打，避免被投诉！")
                            .setCanceledOnTouchOutside(false)
                            .addAction("放弃", QMUIDialogAction.ActionListener { dialog, _ ->
                                dialog.dismiss()
                            })
                            .addAction("勾选", QMUIDialogAction.ActionListener { dialog, _ ->
                                button?.isChecked = true
                                dialog.dismiss()
                            })
                            .show()
                    }
                }
            })

        requireView().findViewById<QMUIButton>(R.id.btn_next)
            .setOnClickListener {
                if (requireView().findViewById<CheckBox>(R.id.cbCheck).isChecked) {
                    // Null phones are dropped, and the copy lets the task use up its own list
                    // without emptying dataList.
                    val numbers = dataList.mapNotNull { it.phone }.toMutableList()
                    // goOn is passed as the completion callback, which runs only from
                    // onPostExecute, so a cancelled check does not continue.
                    context?.let { CheckNumberStatusTask(it) { goOn() }.execute(numbers) }
                } else {
                    goOn()
                }
            }
    }


    /**
     * Shows a loading dialog, inserts every number still in dataList as a new NumberCluesDB with
     * status 0, waits one second and then leaves the screen. Both UI blocks are posted from the
     * same background thread in order, so the dismiss runs after the dialog has been created. If
     * activity is null, no dialog is shown, but the insert still runs.
     */
    internal fun goOn() {
        var dialog: QMUITipDialog? = null
        Thread {
            activity?.runOnUiThread {
                dialog = QMUITipDialog.Builder(context)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .create()
                dialog?.show()
            }
            // The numbers left in the list join the 待拨打 list.
            App.mDaoSession.numberCluesDBDao.insertInTx(dataList.map {
                NumberCluesDB().apply {
                    phone = it.phone
                    name = it.name
                    status = 0
                    userId = UserManager.userId
                    createTime = DateStringUtils.getSytemNowTime()
                }
            })
            // Keeps the loading dialog on screen for about a second after the insert.
            Thread.sleep(1000)
            activity?.runOnUiThread {
                dialog?.dismiss()
                activity?.onBackPressed()
            }
        }.start()
    }

    private object DeleteDetailLock {}

    /*
        删除明细
     */
    private fun deleteDetailFromLocalDB(item: TaskDetailDB?): Boolean {
        // Makes deletes and count updates run one at a time.
        synchronized(DeleteDetailLock) {
            if (item != null) {
                // The detail row is removed before the task is looked up, so it is gone even when
                // this returns false.
                App.mDaoSession.taskDetailDBDao.deleteByKey(item.id)
                //更新任务detail数量

                val task: TaskDB? = App.mDaoSession.taskDBDao.queryBuilder()
                    .where(TaskDBDao.Properties.OnLineId.eq(item.taskId)).limit(1).unique()
                if (task == null) return false
                // Keeps the stored count from going below zero.
                if (task.detailSumNum > 0) {
                    task.detailSumNum = task.detailSumNum - 1
                    App.mDaoSession.taskDBDao.update(task)
                }
                return true
            }
            return false
        }
    }

    /**
     * Runs the status check off the main thread and shows a progress dialog on the given context
     * until it ends.
     */
    class CheckNumberStatusTask(context: Context, completed: () -> Unit) :
        AsyncTask<MutableList<String>, Int, Int>() {
        private val TAG = "CheckNumberStatusTask"
        var dialog: ProgressShowDialog? = null
        var context: Context? = context
        var completed: (() -> Unit)? = completed

        override fun doInBackground(vararg params: MutableList<String>?): Int {
            var subList: MutableList<String>? = null
            // With 250 numbers, divide is 50, so the batches are 100, 100 and then 50.
            val totalLength = params[0]!!.size
            val divide = totalLength % 100

            // isCancelled is checked before each batch, so cancel(true) stops further requests.
            while (params[0]!!.size > 0 && !isCancelled) {
                // A batch smaller than 100 can only be the last one, because every earlier batch
                // removes exactly 100, so its size always equals divide.
                if (params[0]!!.size >= 100) subList = params[0]!!.subList(0, 100)
                else if (params[0]!!.size > 0) subList = params[0]!!.subList(0, divide)
                // Copied first because subList is a view into params[0] and is cleared on the next
                // line.
                val dealList = subList?.toMutableList()
                // Clearing the view removes those numbers from params[0], which shrinks the list
                // and ends the loop.
                subList?.clear()//保证父亲的移除子集
                dealList?.let {
                    // The callback runs synchronously inside checkPhoneStatusBatch, on the worker
                    // thread.
                    checkPhoneStatusBatch(it) { code, message, _ ->
                        if (code == 44000 || code == 44001) {
                            // A cancelled AsyncTask skips onPostExecute: no more batches are sent,
                            // onCancelled dismisses the progress dialog and completed is not invoked.
                            cancel(true)
                            // The dialog is posted to the main looper because this code runs on
                            // the worker thread.
                            Handler(Looper.getMainLooper()).post {
                                val listener = QMUIDialogAction.ActionListener { dialog, _ ->
                                    if (FeaturePermissionHelper.hasAdminFeatures())
                                        MainFragment.instance
                                            ?.start(AccountFirstFragment())
                                    dialog.dismiss()
                                }
                                QMUIDialog.MessageDialogBuilder(context)
                                    .setMessage(message)
                                    .addAction(context?.getString(android.R.string.ok), listener)
                                    .show()
                            }
                        }
                    }
                }
            }

            // onPostExecute ignores this result.
            return 0
        }

        override fun onCancelled() {
            dialog?.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog starts at 0; the context is always set by the constructor.
            dialog = ProgressShowDialog(context!!, 0)
            dialog?.show()
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // Jumps to 100 and only then dismisses the dialog and runs the completion callback.
            dialog?.doSetProgress(100, Runnable { dialog?.dismiss();completed?.invoke() })
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            val update = Math.round(Math.random() * 70) + 10
            dialog?.doSetProgress(update.toInt(), null)
        }

        private fun checkPhoneStatusBatch(
            numberList: MutableList<String>,
            completed: (code: Int?, message: String?, pos: Int?) -> Unit
        ) {
            // A blocking request made on the worker thread; the JSON response is parsed into a
            // HashMap, and model can be null.
            val model = KYNetwork.postObjectSync(
                KYApi.checkNumberStatusBatch,
                numberList, HashMap::class.java
            )

            when (model?.code) {
                // These two codes pass the server's errorDescription on, which makes the caller
                // cancel the task.
                44000, 44001 -> {
                    completed(model?.code, model?.errorDescription, 1)
                }
                0 -> {
                    // Expects data to be a map whose successList is a list of JSON objects, which
                    // Gson turns into LinkedTreeMap.
                    val map = model?.data as Map<*, *>
                    val successList = map["successList"] as List<LinkedTreeMap<String, Any>>

                    for (item in successList) {
                        LogUtils.d(
                            TAG,
                            "checkPhoneStatusBatch successList ${Gson().toJson(item)}"
                        )
                        item["checkStatus"].toString().toDouble()
                        // A missing key becomes the text "null", because toString on a null value
                        // returns that.
                        val checkTime = item["checkTime"].toString()
                        val checkTip = item["checkTip"].toString()
                        val area = item["area"].toString()
                        val checkNumber = item["checkNumber"].toString()
                        // Clears the session's cached entities so the query below reads the
                        // current row from the database.
                        App.mDaoSession.clear()
                        // Looks up at most one customer with this phone for the current user.
                        val customers: MutableList<ServiceCustomerDB> =
                            App.mDaoSession.serviceCustomerDBDao.queryBuilder()
                                .where(ServiceCustomerDBDao.Properties.Phone.eq(checkNumber))
                                .where(
                                    ServiceCustomerDBDao.Properties.UserId.eq(
                                        UserManager.userId
                                    )
                                )
                                .limit(1)
                                .list()
                        val customer = customers.firstOrNull()
                        // An existing customer is updated in place; otherwise a new one is
                        // inserted with the same check fields plus its phone and user.
                        if (customer != null) {
                            customer.apply {
                                this.checkTip = checkTip
                                this.checkTime = checkTime
                                this.area = area
                                // updateTime takes the server's checkTime, not the device clock.
                                this.updateTime = checkTime
                                this.operateType = 0
                                this.deleted = 0
                            }
                            LogUtils.d(
                                TAG,
                                "checkPhoneStatusBatch 更新客户" + checkNumber + " 数据:" + checkTime + " " + checkTip + " " + area
                            )
                            LogUtils.d(Gson().toJson(customer))
                            App.mDaoSession.serviceCustomerDBDao.update(customer)
                        } else {
                            val serviceCustomerDB = ServiceCustomerDB().apply {
                                phone = checkNumber
                                userId = UserManager.userId
                                this.checkTip = checkTip
                                this.checkTime = checkTime
                                this.area = area
                                this.updateTime = checkTime
                                this.operateType = 0
                                this.deleted = 0
                            }
                            LogUtils.d(
                                TAG,
                                "checkPhoneStatusBatch 新增客户" + checkNumber + " 数据:" + checkTime + " " + checkTip + " " + area
                            )
                            LogUtils.d(Gson().toJson(serviceCustomerDB))
                            App.mDaoSession.serviceCustomerDBDao.insert(serviceCustomerDB)
                        }
                    }
                    // Code 0 goes to the caller, which acts only on 44000 and 44001.
                    completed(model?.code, model?.successDescription, 1)
                }
                else -> {
                    // A null response passes a null code on, which the caller ignores.
                    completed(model?.code, model?.successDescription, 1)
                }
            }
        }

    }

}
