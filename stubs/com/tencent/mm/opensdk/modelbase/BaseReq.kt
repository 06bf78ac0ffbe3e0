package com.tencent.mm.opensdk.modelbase

/** Billing stand-in for the WeChat Open SDK: a request with its command type. */
abstract class BaseReq {
    abstract val type: Int
}
