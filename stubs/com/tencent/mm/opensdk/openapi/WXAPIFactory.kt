package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Billing stand-in for the WeChat Open SDK (not served here; WeChat can't be had).
 * WeChat is reported as not installed and nothing is ever paid; only a test's own call to
 * [StandInWxApi.wxInstalledForTest] may change that, and even then sendReq only records the request.
 */
object WXAPIFactory {
    @JvmStatic
    fun createWXAPI(context: Context, appId: String, checkSignature: Boolean): IWXAPI = StandInWxApi
}

object StandInWxApi : IWXAPI {
    /** Set only by a test's own call. */
    @Volatile var wxInstalledForTest = false
    /** Requests handed to "WeChat" (none leave this process). */
    val sent = ArrayList<BaseReq>()
    private var appId: String? = null

    override fun registerApp(appId: String): Boolean { this.appId = appId; return true }
    override val isWXAppInstalled: Boolean get() = wxInstalledForTest
    override fun sendReq(req: BaseReq): Boolean {
        if (!isWXAppInstalled) return false
        sent += req
        return true
    }

    /** Reads the response that WeChat's callback intent carries (BaseResp.EXTRA_TYPE / EXTRA_ERR_CODE). */
    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
        // Every callback becomes a plain BaseResp passed to onResp, never to onReq; the SDK builds
        // typed responses, such as PayResp for payments.
        if (!intent.hasExtra(BaseResp.EXTRA_TYPE)) return false
        handler.onResp(BaseResp(intent.getIntExtra(BaseResp.EXTRA_TYPE, 0), intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, -1)))
        return true
    }
}
