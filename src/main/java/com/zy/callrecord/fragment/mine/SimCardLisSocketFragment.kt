/*
 * Builds a screen that groups several devices' SIM cards over sockets. One switch starts the
 * singleton SocketServer and shows a QR code holding this device's address, port and account. A
 * second switch, shown only while the server runs, connects this device to its own server as a
 * client. The list below mirrors SocketServer's client sockets: each row shows up to two SIM slots
 * with their dial counts, plus an exit action that drops that client. Refreshes go through
 * updateView, which is called by the switches, the exit action and the Runnables registered with
 * SocketServer for connect and exception events.
 */
package com.zy.callrecord.fragment.mine

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.zy.callrecord.R
import com.zy.callrecord.base.BaseBackFragment
import com.zy.callrecord.qrcode.encoding.EncodingHandler
import com.zy.callrecord.socket.SocketClient
import com.zy.callrecord.socket.SocketServer
import com.zy.callrecord.socket.pojo.SocketInfo
import com.zy.callrecord.utils.GsonUtil
import com.zy.callrecord.utils.LogUtils
import com.zy.callrecord.utils.UserManager
import com.zy.callrecord.utils.ZdyUtil
import com.zy.callrecord.utils.showToast

class SimCardLisSocketFragment : BaseBackFragment() {
    private val TAG = javaClass.name.toString()
    lateinit var simCardList: QMUICommonListItemView
    lateinit var addQun: QMUICommonListItemView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_simcard_listsocket, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).setTitle("多卡组群")
        requireView().findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftBackImageButton().setOnClickListener { _mActivity.onBackPressed() }
        initSimCall()
        viewListInit()
        cicleUpdateInfo()
    }

    fun initSimCall() {


        val section = QMUIGroupListView.newSection(context)
        // The join item goes into section, which is added to the list only while the server switch
        // is on, so it appears below section2.
        addQun = (requireView().findViewById(R.id.groupListView) as QMUIGroupListView).createItemView("是否加入本机组群")
        addQun.orientation = QMUICommonListItemView.VERTICAL
        addQun.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
        addQun.detailText = "是否加入本机组群"
        addQun.switch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // With no local SIM info the switch is turned back off, which fires this listener
                // again with false and runs the close-and-refresh branch.
                if (ZdyUtil.getInstance().initLocalSimCardInfo().isEmpty()) {
                    Toast.makeText(context, "未检测到有sim卡信息", Toast.LENGTH_SHORT).show()
                    addQun.switch.isChecked = false
                } else {
                    // Closing any previous client and building a new one against the local IP and
                    // server port happen on a plain background thread, off the UI thread.
                    Thread(Runnable {
                        if (SocketClient.getInstance() != null) {
                            SocketClient.getInstance().toClose()
                        }
                        SocketClient(ZdyUtil.getInstance().getLocalIPAddress(), SocketServer.port)
                    }).start()
                }
            } else {
                clientConnetctedToClose()
                updateView()
            }
        }
        section.addItemView(addQun, null)

        val section2 = QMUIGroupListView.newSection(context)
        simCardList = (requireView().findViewById(R.id.groupListView) as QMUIGroupListView).createItemView("轮拨临时组群开启")
        simCardList.orientation = QMUICommonListItemView.VERTICAL
        simCardList.accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_SWITCH
        simCardList.detailText = "扫码临时组群"
        simCardList.switch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Creates the server singleton only when none exists, then shows the QR code and
                // adds the join section.
                SocketServer.getInstanceNullToCreate()
              qrcodeinit()
                section.addTo(requireView().findViewById(R.id.groupListView))
            } else {
                QMUIDialog.MessageDialogBuilder(context)
                        .setTitle("操作提醒")
                        .setMessage("停用临时群组，是否继续？")
                        .addAction("取消") { dialog, index ->
                            section.removeFrom(requireView().findViewById(R.id.groupListView)) // checking again adds it back
                            simCardList.switch.isChecked = true
                            dialog.dismiss()
                            requireView().findViewById<LinearLayout>(R.id.ll_able).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_able).invalidate()
                        }
                        .addAction("确定") { dialog, index ->
                            if (SocketServer.getInstance() != null) {
                                SocketServer.getInstance().toClose()
                            }
                            section.removeFrom(requireView().findViewById(R.id.groupListView))
                            requireView().findViewById<LinearLayout>(R.id.ll_able).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_able).invalidate()
                            dialog.dismiss()
                        }
                        .show()
            }
        }
        section2.addItemView(simCardList, null)
        section2.addTo(requireView().findViewById(R.id.groupListView))
        // Restoring the switches on re-entry fires their listeners: an existing server makes the
        // QR code and join section reappear, and an existing self-connection makes the join
        // listener close and rebuild the client.
        if (SocketServer.getInstance() != null) {
            simCardList.switch.isChecked = true
        }
        if (isClientConnectedCheckExist()) {
            addQun.switch.isChecked = true
        }

    }

    /**
     * The QR payload is a JSON object with the keys ip, port and account, rendered as a 500 by 500
     * bitmap; the QR area is made visible even when the payload turns out empty.
     */
    fun qrcodeinit() {
        var desString = ""
        val current = ZdyUtil.getInstance().getLocalIPAddress()
        val params: MutableMap<String, String> = mutableMapOf()
        params["ip"] = current
        params["port"] = SocketServer.port.toString()
        params["account"] = UserManager.account.toString()
        desString = GsonUtil.toJson(params, false)
        if (!TextUtils.isEmpty(desString)) {
            val qrCodeBitmap = EncodingHandler.createQRCode(desString, 500, 500)
            requireView().findViewById<ImageView>(R.id.qrImgImageView).setImageBitmap(qrCodeBitmap)
        } else {
            Toast.makeText(requireContext(), "扫码内容为空", Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_able).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ll_able).invalidate()

    }




    //判断当前客户端是否连接
    fun isClientConnectedCheckExist():Boolean{
        // A client socket's inetAddress is its remote peer, so a match with the local IP means
        // this device is connected to its own server; an empty list, no server or any exception
        // gives false.
        var isExistNow=false
        try {
            val current =  ZdyUtil.getInstance().getLocalIPAddress()
            if (SocketServer.getInstance() != null && SocketServer.getInstance() != null) {
                var clientSockets = SocketServer.getInstance().getClientSocketList()
                clientSockets.forEach {
                    var socket = it.socket
                    var localip = socket.inetAddress.hostAddress
                    LogUtils.d(TAG, localip)
                    if (localip .equals(current)) {
                        isExistNow=true
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return  isExistNow
    }

    /**
     * For each client socket whose peer address equals the local IP, closes the singleton
     * SocketClient and asks the server to drop that entry; exceptions are printed and swallowed.
     */
    fun clientConnetctedToClose(){
        try {
            val current =  ZdyUtil.getInstance().getLocalIPAddress()
            if (SocketServer.getInstance() != null && SocketServer.getInstance() != null) {
                var clientSockets = SocketServer.getInstance().getClientSocketList()
                clientSockets.forEach {
                    var socket = it.socket
                    var localip = socket.inetAddress.hostAddress
                    LogUtils.d(TAG, localip)
                    if (localip .equals(current)) {
                        SocketClient.getInstance().toClose()
                        SocketServer.getInstance().apiCloseSocketClient(it)
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Copy of the server's client list, refilled by updateView and backing mAdapter; mAdapter must
     * be set by viewListInit before the first refresh reaches it.
     */
    internal val dataList: MutableList<SocketInfo> by lazy { arrayListOf<SocketInfo>() }
    lateinit var mAdapter: BaseQuickAdapter<SocketInfo, BaseViewHolder>

    private fun viewListInit() {
        mAdapter = object : BaseQuickAdapter<SocketInfo, BaseViewHolder>(R.layout.fragment_simcardlist_item_list, dataList) {
            override fun convert(helper: BaseViewHolder?, item: SocketInfo?) {
                // Slots are shown one-based, so simSlotIndex 0 appears as 卡1; only the first two
                // SIMs get slot labels, and the title of the last SIM in the list is the one left
                // showing.
                item?.simCardInfoList?.forEachIndexed { index, simInfoBean ->
                    if (index == 0) {
                        helper?.setText(R.id.tv_right_tip1, "卡" + (simInfoBean.simSlotIndex + 1))
                        helper?.setText(R.id.tv_right_tip11, "拨打数:" + simInfoBean.num)
                    } else if (index == 1) {
                        helper?.setText(R.id.tv_right_tip2, "卡" + (simInfoBean.simSlotIndex + 1))
                        helper?.setText(R.id.tv_right_tip22, "拨打数:" + simInfoBean.num)
                    }
                    helper?.setText(R.id.tv_title, simInfoBean.title)
                    helper?.addOnClickListener(R.id.tv_exit)
                }
            }
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_exit -> {
                    // position indexes the server's live list directly, which matches dataList
                    // only as of the last refresh; positions past its end are ignored.
                    if (SocketServer.getInstance().getClientSocketList().size <= position) return@setOnItemChildClickListener
                    context?.showToast("操作中请稍后")
                    SocketServer.getInstance()?.getClientSocketList()?.get(position)?.let { SocketServer.getInstance()?.apiCloseSocketClient(it) }
                    updateView()
                    // Re-syncs the join switch in case the closed client was this device; a change
                    // in its state fires the join listener.
                    addQun.switch .isChecked=isClientConnectedCheckExist()
                    LogUtils.d(TAG, "执行结束")
                }
                else -> {
                }
            }
        }
        val rcv = requireView().findViewById<RecyclerView>(R.id.comon_list_rcv_contacts)
        rcv?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcv?.adapter = mAdapter
    }


    var run: Runnable? = null
    fun cicleUpdateInfo() {
        // The same Runnable instances are passed to the unregister calls in onDestroy, so run and
        // exceptionRun must not be reassigned in between.
        run = Runnable {
            updateView()
        }
        SocketServer.registerConnectedEventNotify(run);
        // Runs once right away so the list is filled on entry without waiting for a connect event.
        run?.run()
        exceptionRun = Runnable {
            updateView()
        }
        SocketServer.registerExceptionEventNotify(exceptionRun);
    }

    var exceptionRun: Runnable? = null

    fun updateView() {
        // Without a server nothing is refreshed and dataList keeps its previous rows.
        if (SocketServer.getInstance() != null && SocketServer.getInstance() != null) {
            SocketServer.getInstance().apiGetSimCardInfo()
            // runOnUiThread lets socket callbacks call this from other threads; the list is reread
            // 500 ms after apiGetSimCardInfo is issued.
            requireActivity().runOnUiThread {
                requireView().findViewById<LinearLayout>(R.id.ll_able).postDelayed(Runnable {
                    view ?: return@Runnable // the screen was left meanwhile
                    dataList.clear()
                    dataList.addAll(SocketServer.getInstance().getClientSocketList())
                    mAdapter.notifyDataSetChanged()
                    // With three connected clients, for example, this shows 当前数量：3.
                    requireView().findViewById<TextView>(R.id.tv_showView).setText("当前数量：" + dataList.size)

                }, 500)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d(TAG, "执行刷新退出操作")
        // Unregisters both callbacks so later server events no longer call updateView on this
        // fragment.
        SocketServer.unRegisterConnectedEventNotify(run)
        SocketServer.unRegisterExceptionEventNotify(exceptionRun)
    }
}
