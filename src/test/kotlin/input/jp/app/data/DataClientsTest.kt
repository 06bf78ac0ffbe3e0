package input.jp.app.data

import android.os.Looper
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The data clients' jobs against the server stand-in on 127.0.0.1, and the error paths they code for. */
@RunWith(RobolectricTestRunner::class)
class DataClientsTest {
    private data class Err(val code: Int, val msg: String)

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var base: String

    @Before fun setUp() {
        base = StandInServer.start()
        prefs = Prefs(app)
        prefs.serverBase = base
        prefs.erpBase = StandInServer.erpBase
    }

    @After fun tearDown() = StandInServer.stop()

    /** Runs [start] and pumps the main looper until its callback hands a value to `done`. */
    private fun await(start: (done: (Any?) -> Unit) -> Unit): Any? {
        val box = AtomicReference<Any?>(NONE)
        start { box.set(it) }
        val end = System.currentTimeMillis() + 60_000
        while (box.get() === NONE) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            check(System.currentTimeMillis() < end) { "no callback" }
        }
        return box.get()
    }

    private fun q(call: (ok: (Any?) -> Unit, err: (Int, String) -> Unit) -> Unit) =
        await { d -> call({ d(it) }, { c, m -> d(Err(c, m)) }) }

    @Test fun signInThenVinAndOeQueries() {
        var cap = await { d -> AuthApi.getCaptcha(base, d, d) } as AuthApi.CaptchaResult
        assertEquals("安全验证答案错误", await { d -> AuthApi.sendSms(base, PHONE, cap.captchaId, "999", d, d) })
        cap = await { d -> AuthApi.getCaptcha(base, d, d) } as AuthApi.CaptchaResult
        val answer = Regex("(\\d+) \\+ (\\d+)").find(cap.question)!!.destructured.let { (a, b) -> a.toInt() + b.toInt() }
        val sms = await { d -> AuthApi.sendSms(base, PHONE, cap.captchaId, "$answer", d, d) } as AuthApi.SmsResult
        assertEquals("验证码错误或已过期", await { d -> AuthApi.login(base, PHONE, "000000".takeIf { it != sms.debugCode } ?: "111111", d, d) })
        val login = await { d -> AuthApi.login(base, PHONE, sms.debugCode!!, d, d) } as AuthApi.LoginResult
        prefs.userPhone = PHONE; prefs.accessToken = login.accessToken
        assertTrue(prefs.isLoggedIn)
        val token = prefs.accessToken!!

        val vin = QueryFormat.cardsToText(QueryApi.toCards(q { ok, err -> QueryApi.vinDecode(prefs.serverBase, token, VIN, ok, err) }))
        assertTrue(vin, vin.contains("品牌：大众") && vin.contains("年款：2012") && vin.contains("产地：中国"))
        assertEquals(400, (q { ok, err -> QueryApi.vinDecode(base, token, VIN.replaceRange(8, 9, "0"), ok, err) } as Err).code)

        val hit = (q { ok, err -> QueryApi.oeSearch(base, token, "06h115", "fuzzy", ok, err) } as JSONArray).getJSONObject(0)
        assertEquals("06H115562", hit.getString("part_number"))
        assertEquals(0, (q { ok, err -> QueryApi.oeSearch(base, token, "06h115", "exact", ok, err) } as JSONArray).length())
        val ic = q { ok, err -> QueryApi.oeInterchange(base, token, "06H115562", hit.getString("group_id"), ok, err) }
        assertTrue(QueryFormat.cardsToText(QueryApi.toCards(ic)).contains("配件号：W719/45"))
        val ml = q { ok, err -> QueryApi.oeModellist(base, token, "06H115562", hit.getString("group_id"), ok, err) }
        assertTrue(QueryFormat.cardsToText(QueryApi.toCards(ml)).contains("车型：大众 迈腾"))
    }

    @Test fun vinOcrReadsTheVinInAPhoto() {
        val token = StandInServer.signIn(PHONE)
        assertEquals(VIN, q { ok, err -> QueryApi.vinOcr(base, token, jpeg(VIN), "vin.jpg", { ok(it) }, err) })
        assertEquals(Err(422, "未识别到车架号"), q { ok, err -> QueryApi.vinOcr(base, token, jpeg(""), "blank.jpg", { ok(it) }, err) })
    }

    @Test fun memberOrderStaysUnpaidAndFeedbackIsStored() {
        val token = StandInServer.signIn(PHONE)
        val info = q { ok, err -> MemberApi.getInfo(base, token, ok, err) } as MemberApi.MemberInfo
        assertEquals(10, info.freeRemaining); assertFalse(info.isMember)
        @Suppress("UNCHECKED_CAST")
        val plan = (q { ok, err -> MemberApi.getPlans(base, ok, err) } as List<MemberApi.Plan>).first()
        val order = q { ok, err -> MemberApi.createOrder(base, token, plan.id, onSuccess = ok, onError = err) } as MemberApi.OrderResult
        assertFalse(order.mock); assertNotNull(order.payParams?.optString("prepayid")?.ifEmpty { null })
        assertEquals(403, (q { ok, err -> MemberApi.mockPay(base, token, order.orderNo, { ok(Unit) }, err) } as Err).code)
        assertEquals(false, q { ok, err -> MemberApi.confirmOrder(base, token, order.orderNo, ok, err) })

        StandInServer.mockPayEnabled = true
        assertEquals(Unit, q { ok, err -> MemberApi.mockPay(base, token, order.orderNo, { ok(Unit) }, err) })
        assertEquals(true, q { ok, err -> MemberApi.confirmOrder(base, token, order.orderNo, ok, err) })
        assertTrue((q { ok, err -> MemberApi.getInfo(base, token, ok, err) } as MemberApi.MemberInfo).isMember)

        assertEquals(Unit, q { ok, err -> MemberApi.submitFeedback(base, null, "机滤", "missing", "打不出", { ok(Unit) }, err) })
        assertEquals("机滤", StandInServer.feedback.single().getString("word"))
    }

    @Test fun dictSyncWritesPacksAndRefusesAnMd5Mismatch() {
        StandInServer.publishDict("slang", "机滤\tji lv\t900\n".toByteArray())
        val r = DictSync.checkAndApply(app, prefs)
        assertEquals(listOf("slang"), r.updated)
        assertEquals("机滤\tji lv\t900\n", File(DictSync.overlayDir(app), "slang.qpd").readText())
        assertEquals(1L, prefs.dictGeneration); assertEquals(mapOf("slang" to 1), prefs.dictVersions())
        assertEquals(emptyList<String>(), DictSync.checkAndApply(app, prefs).updated)

        StandInServer.publishDict("parts", "刹车片\tsha che pian\t800\n".toByteArray(), md5 = "0".repeat(32))
        assertEquals("parts 校验失败", DictSync.checkAndApply(app, prefs).error)
        assertFalse(File(DictSync.overlayDir(app), "parts.qpd").exists())
        assertEquals(1L, prefs.dictGeneration)
    }

    @Test fun appUpdateCheckAndApkDownloadWithMd5() {
        val apk = ByteArray(50_000) { (it * 31).toByte() }
        StandInServer.publishRelease(AppUpdateManager.currentVerCode(app).toInt() + 1, "9.9.9", apk, "修复")
        val check = AppUpdateManager.checkManual(app, prefs)!!
        assertTrue(check.info.hasUpdate && check.shouldPrompt)
        val got = await { d -> AppUpdateManager.downloadApk(app, prefs, check.info, { _, _ -> }, { d(Err(0, it)) }, d) }
        assertTrue((got as File).readBytes().contentEquals(apk))
        val bad = check.info.copy(apkMd5 = "0".repeat(32))
        assertTrue(await { d -> AppUpdateManager.downloadApk(app, prefs, bad, { _, _ -> }, { d(Err(0, it)) }, d) } is Err)
    }

    @Test fun erpBindingAndStoreStock() {
        assertEquals("该手机号未开通 ERP 账号", await { d -> ErpApi.sendCode("13700000000", d, d) })
        val vid = await { d -> ErpApi.sendCode(ERP_PHONE, d, d) } as String
        assertEquals("验证码错误", await { d -> ErpApi.login(ERP_PHONE, vid, "x", d, d) })
        val s = await { d -> ErpApi.login(ERP_PHONE, vid, StandInServer.erpSmsCode(ERP_PHONE)!!, d, d) } as ErpApi.Session
        prefs.saveErpSession(s)
        assertTrue(prefs.erpBound)
        @Suppress("UNCHECKED_CAST")
        val items = await { d -> ErpApi.stock(prefs.erpSession()!!, listOf("06H115562", "w719/45", "NOPE"), d, d) } as List<ErpApi.StockItem>
        assertEquals(listOf("原厂 德国 75", "品牌 德国 48"), items.map { "${it.quality} ${it.origin} ${it.salePrice}" })
        assertEquals("ERP 登录已过期，请重新绑定", await { d -> ErpApi.stock(s.copy(accessToken = "bogus"), listOf("06H115562"), d, d) })
    }

    @Test fun expiredLoginQuotaAndNetworkErrors() {
        assertEquals(Err(401, "登录已过期，请重新登录"), q { ok, err -> QueryApi.vinDecode(base, "bogus", VIN, ok, err) })
        assertEquals(Err(401, "登录已过期，请重新登录"), q { ok, err -> MemberApi.getInfo(base, "bogus", ok, err) })

        StandInServer.freeTotal = 1
        val token = StandInServer.signIn(PHONE)
        assertTrue(q { ok, err -> QueryApi.vinDecode(base, token, VIN, ok, err) } is JSONObject)
        val refused = q { ok, err -> QueryApi.oeSearch(base, token, "06H115562", onSuccess = ok, onError = err) } as Err
        assertEquals(402, refused.code); assertTrue(refused.msg.contains("免费查询次数已用完"))

        StandInServer.stop()
        assertEquals(-1, (q { ok, err -> QueryApi.vinDecode(base, token, VIN, ok, err) } as Err).code)
        val net = q { ok, err -> MemberApi.getInfo(base, token, ok, err) } as Err
        assertEquals(-1, net.code); assertTrue(net.msg.startsWith("网络异常："))
    }

    private fun jpeg(text: String): ByteArray {
        val img = BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 900, 160)
        g.color = Color.BLACK; g.font = Font(Font.MONOSPACED, Font.BOLD, 56)
        g.drawString(text, 40, 100); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private companion object {
        val NONE = Any()
        const val PHONE = "13812345678"
        const val ERP_PHONE = "13800138000"
        const val VIN = "LSVAM4187C2184847"
    }
}
