/*
 * Receives WeChat SDK callbacks: each incoming intent goes to the WxPay API with this activity as
 * handler, and payment responses pass their error code to WxPay.dispatchResult.
 */
package input.jp.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import input.jp.app.pay.WxPay

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxPay.api(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent rather than the launching one.
        setIntent(intent)
        WxPay.api(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxPay.dispatchResult(resp.errCode)
        }
        // Closes after every response, payment or not.
        finish()
    }
}
