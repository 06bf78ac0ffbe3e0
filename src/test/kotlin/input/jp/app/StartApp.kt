package input.jp.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import input.jp.app.data.Prefs
import input.jp.app.ime.QpInputMethodService
import input.jp.app.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import standin.ComposeHost
import standin.StandInServer

/**
 * The start command (README: `mvn test -Dtest=StartApp`), not a test: under Robolectric, with the server stand-in
 * on 127.0.0.1, it launches MainActivity through the launcher intent and shows it through ComposeHost, then
 * creates the keyboard service, builds its input view and starts input on an editor, and saves both as PNGs.
 */
@RunWith(StartApp.Runner::class)
class StartApp {
    /** Android views draw through Robolectric's native graphics, which it ships for x86-64 Linux only. */
    class Runner(k: Class<*>) : RobolectricTestRunner(k.also {
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
    })

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val out = File("target/run").absoluteFile.apply { mkdirs() }
        val prefs = Prefs(app)
        prefs.serverBase = StandInServer.start()
        prefs.erpBase = StandInServer.erpBase
        println("server stand-in: ${prefs.serverBase}")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val appPng = File(out, "app.png")
        ComposeHost(480, 960, 1f, Dispatchers.Main, { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(it)) },
            activity.composeContent!!).use { host -> host.advance(500); host.screenshot(appPng) }
        println("app: $appPng")

        val ime = Robolectric.buildService(QpInputMethodService::class.java).create().get()
        val root = ime.onCreateInputView()
        val edit = EditText(app)
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, info), from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(info, false)
        shadowOf(getMainLooper()).idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        val bmp = Bitmap.createBitmap(1080, root.measuredHeight, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val kbPng = File(out, "keyboard.png")
        kbPng.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("keyboard: $kbPng")
        StandInServer.stop()
    }
}
