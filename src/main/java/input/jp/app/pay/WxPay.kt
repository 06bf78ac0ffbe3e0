/*
 * Lazily creates one cached WeChat API instance, registers the app id with it, and uses it to
 * launch payments from server-supplied parameters. pay stores the caller's callback, and
 * dispatchResult later hands an errCode to it and clears it, so each stored callback fires once; a
 * second pay before the result replaces the earlier callback.
 */
package input.jp.app.pay

import android.content.Context

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

/**
 * 微信开放平台 SDK 的极简封装：注册 appId、发起支付。
 */
object WxPay {

    const val APP_ID = "YOUR_WX_APP_ID"

    private var api: IWXAPI? = null

    /** 支付结果回调，参数为 errCode。 */
    private var onResult: ((Int) -> Unit)? = null

    fun api(context: Context): IWXAPI {
        api?.let { return it }
        // Passes the application context, not the caller's, into the cached instance.
        return WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).also {
            it.registerApp(APP_ID)
            api = it
        }
    }

    /** 服务端返回的支付参数直接喂给微信，不做拼装。 */
    fun pay(context: Context, payParams: JSONObject, callback: (Int) -> Unit): Boolean {
        val wx = api(context)
        // Returns false without storing the callback when WeChat is not installed.
        if (!wx.isWXAppInstalled) return false
        val req = PayReq().apply {
            // Missing keys become empty strings, except appid and package, which fall back to
            // APP_ID and "Sign=WXPay".
            appId = payParams.optString("appid", APP_ID)
            partnerId = payParams.optString("partnerid")
            prepayId = payParams.optString("prepayid")
            packageValue = payParams.optString("package", "Sign=WXPay")
            nonceStr = payParams.optString("noncestr")
            timeStamp = payParams.optString("timestamp")
            sign = payParams.optString("sign")
        }
        onResult = callback
        return wx.sendReq(req)
    }

    /** 把支付结果交给回调，并清除回调（只触发一次）。 */
    fun dispatchResult(errCode: Int) {
        val cb = onResult
        onResult = null
        cb?.invoke(errCode)
    }
}
