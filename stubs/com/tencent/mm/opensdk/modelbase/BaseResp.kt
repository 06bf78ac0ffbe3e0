package com.tencent.mm.opensdk.modelbase

/** Billing stand-in for the WeChat Open SDK: a response with its command type and error code (0 ok, -1 error, -2 cancelled). */
open class BaseResp(val type: Int, val errCode: Int) {
    companion object {
        const val EXTRA_TYPE = "_wxapi_command_type"
        const val EXTRA_ERR_CODE = "_wxapi_baseresp_errcode"
    }
}
