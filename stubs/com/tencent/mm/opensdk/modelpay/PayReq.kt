package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq

/** Billing stand-in for the WeChat Open SDK: the pay request's fields. */
class PayReq : BaseReq() {
    override val type = ConstantsAPI.COMMAND_PAY_BY_WX
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var packageValue: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var sign: String? = null
}
