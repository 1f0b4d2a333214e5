/*
 * Shows the result of a WeChat payment. onCreate and onNewIntent hand the incoming intent to the
 * IWXAPI, which calls onResp with the response. onResp chooses an icon and two messages from the
 * error code and response type, and shows the extData string that came back with the payment. Two
 * buttons either open MainActivity or just close the screen.
 */
package com.zy.callrecord.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zy.callrecord.R
import com.zy.callrecord.activity.MainActivity
import com.zy.callrecord.utils.LogUtils

import kotlinx.android.synthetic.main.activity_wxpayentry.*

import org.jetbrains.anko.startActivity

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {


    /**
     * Set in onCreate and dereferenced with !! in onNewIntent, so it must exist before a new
     * intent arrives.
     */
    private var wxapi: IWXAPI? = null


    private val TAG: String = "WXPayEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxpayentry)


        wxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER")

        wxapi!!.handleIntent(intent, this)

        LogUtils.i(TAG, "onCreate ")

        // Opens MainActivity and finishes this screen so it is not left underneath on the back
        // stack.
        btn_main.setOnClickListener {
            startActivity<MainActivity>()
            finish()
        }

        btn_show.setOnClickListener {
            finish()
        }

    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)


        // Stores the new intent so later getIntent calls return it instead of the one that first
        // launched the activity.
        setIntent(intent)
        wxapi!!.handleIntent(intent, this)
    }


    /**
     * Requests are ignored, and only responses update the screen.
     */
    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp) {

        LogUtils.i(TAG, "onResp errCode = " + resp.errCode)
        LogUtils.i(TAG, "onResp type = " + resp.type)

        var payResp = resp as PayResp

        var extData = payResp.extData

        // type 5 is a WeChat pay response
        if (resp.errCode == 0 && payResp.type == 5) {

            // Success needs both errCode 0 and type 5. A zero code with any other type falls
            // through to the final error branch.
            iv_icon.setImageResource(R.drawable.icon_success)

            tv_result.text = "恭喜您支付已成功完成"
            tv_remark.text = "感谢您的选择，我们竭诚为您服务"
            tv_pay_content.text = extData



        } else if (payResp.errCode == -2) {

            iv_icon.setImageResource(R.drawable.icon_fail)

            tv_result.text = "您已取消本次支付"
            tv_remark.text = "感谢您的选择，我们竭诚为您服务"
            tv_pay_content.text = extData

        } else {

            // Any code other than 0 or -2 lands here with the retry message, and extData is still
            // shown.
            iv_icon.setImageResource(R.drawable.icon_fail)

            tv_result.text = "支付错误，请重选再次支付"
            tv_remark.text = "如再次发生问题，请立即联系我们"

            tv_pay_content.text = extData

        }




    }
}
