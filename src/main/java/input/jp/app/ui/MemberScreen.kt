/*
 * Shows the membership quota and plans, and buys a plan. refresh loads the member info, and buy
 * creates an order and pays it through a mock endpoint or through WxPay. confirm then asks the
 * server whether that order is paid before refreshing. A paying flag disables the buy button from
 * order creation until a result arrives, and status carries the latest message or error. A 401
 * from info or order creation sends the user to login.
 */
package input.jp.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import input.jp.app.data.MemberApi
import input.jp.app.data.Prefs
import input.jp.app.pay.WxPay
import input.jp.app.ui.theme.Blue
import input.jp.app.ui.theme.PageBg
import input.jp.app.ui.theme.TextDark
import input.jp.app.ui.theme.TextGray

/**
 * Reads the paying flag outside the composable that owns it.
 */
internal fun memberPaying(paying: MutableState<Boolean>): Boolean = paying.value

/** 会员中心：额度、套餐、微信支付 */
@Composable
fun MemberScreen(prefs: Prefs, onBack: () -> Unit, onNeedLogin: () -> Unit) {
    val context = LocalContext.current
    var info by remember { mutableStateOf<MemberApi.MemberInfo?>(null) }
    var plans by remember { mutableStateOf<List<MemberApi.Plan>>(emptyList()) }
    // Index into plans; it stays 0 until a row is tapped.
    var selected by remember { mutableStateOf(0) }
    var status by remember { mutableStateOf("") }
    val paying = remember { mutableStateOf(false) }
    // A missing token is sent as an empty string.
    val token = prefs.accessToken ?: ""

    fun refresh() {
        MemberApi.getInfo(prefs.serverBase, token, { info = it }, { code, msg ->
            status = msg
            // Only a 401 asks for login; other errors just show their message.
            if (code == 401) onNeedLogin()
        })
    }

    // The order is confirmed with the server after WeChat reports back; the server decides whether it is paid.
    fun confirm(orderNo: String) {
        // Both outcomes clear paying. An unpaid reply still refreshes the info, so the card shows
        // current figures.
        MemberApi.confirmOrder(prefs.serverBase, token, orderNo, { paid ->
            paying.value = false
            status = if (paid) "支付成功，会员已开通" else "订单未支付"
            refresh()
        }, { _, msg -> paying.value = false; status = msg })
    }

    fun buy(plan: MemberApi.Plan) {
        // Set first so the button is disabled before any network call returns; every failure path
        // below clears it.
        paying.value = true
        status = ""
        // There are three outcomes. A mock order is paid through mockPay and then confirmed. An
        // order with payParams for which WxPay.pay returns true waits for the WeChat callback.
        // Anything else, including missing payParams, ends at once with the not-installed message.
        MemberApi.createOrder(prefs.serverBase, token, plan.id, onSuccess = { order ->
            when {
                order.mock -> MemberApi.mockPay(prefs.serverBase, token, order.orderNo,
                    { confirm(order.orderNo) }, { _, msg -> paying.value = false; status = msg })
                // errCode 0 goes on to confirm, -2 shows 已取消支付 and any other code shows 支付失败.
                // paying stays true while the result is awaited.
                order.payParams != null && WxPay.pay(context, order.payParams) { errCode ->
                    if (errCode == 0) confirm(order.orderNo)
                    else { paying.value = false; status = if (errCode == -2) "已取消支付" else "支付失败" }
                } -> status = "等待微信支付结果…"
                else -> { paying.value = false; status = "未安装微信，无法支付，订单未支付" }
            }
        }, onError = { code, msg ->
            paying.value = false
            status = msg
            if (code == 401) onNeedLogin()
        })
    }

    // Runs once on entry. Info and plans load in parallel, and plans are requested without a
    // token.
    LaunchedEffect(Unit) {
        refresh()
        MemberApi.getPlans(prefs.serverBase, { plans = it }, { _, msg -> status = msg })
    }

    Column(
        Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ 返回", color = Blue) }
            Text("会员中心", color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Copied to a local so the null check below applies to a single read of the
                // delegated state.
                val i = info
                if (i == null) Text("加载中…", color = TextGray, fontSize = 13.sp)
                else if (i.isMember) {
                    Text("会员：${i.planName}", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("今日剩余 ${i.todayRemaining}/${i.dailyLimit} 次", color = TextDark, fontSize = 14.sp)
                    // The expiry line is skipped when expiresAt is an empty string.
                    if (i.expiresAt.isNotEmpty()) Text("到期时间 ${i.expiresAt}", color = TextGray, fontSize = 13.sp)
                } else {
                    Text("免费用户", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("免费次数剩余 ${i.freeRemaining}/${i.freeTotal}", color = TextDark, fontSize = 14.sp)
                }
            }
        }
        // Each row and its radio button select the same index.
        plans.forEachIndexed { idx, p ->
            Row(
                Modifier.fillMaxWidth().background(Color.White).clickable { selected = idx }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected == idx, onClick = { selected = idx })
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("每日 ${p.dailyLimit} 次 · ${p.durationDays} 天", color = TextGray, fontSize = 12.sp)
                }
                // Prices are in fen: 1990 becomes ¥19.90.
                Text("¥" + "%.2f".format(p.priceFen / 100.0), color = Blue, fontSize = 16.sp)
            }
        }
        if (status.isNotEmpty()) Text(status, color = TextGray, fontSize = 13.sp)
        // getOrNull skips the purchase if selected points past the end of plans. The button is off
        // when there are no plans or while paying.
        Button(
            onClick = { plans.getOrNull(selected)?.let { buy(it) } },
            enabled = plans.isNotEmpty() && !paying.value,
            modifier = Modifier.fillMaxWidth(),
        ) { MemberPayButtonText(paying).invoke(this) }
    }
}
