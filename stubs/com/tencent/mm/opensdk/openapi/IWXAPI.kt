package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

/** Billing stand-in for the WeChat Open SDK's API handle. */
interface IWXAPI {
    fun registerApp(appId: String): Boolean
    val isWXAppInstalled: Boolean
    fun sendReq(req: BaseReq): Boolean
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
