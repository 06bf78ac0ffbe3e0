package com.tencent.mm.opensdk.constants

/** Billing stand-in for the WeChat Open SDK (not served here): the one constant the app reads. */
object ConstantsAPI {
    const val COMMAND_PAY_BY_WX = 5
}
