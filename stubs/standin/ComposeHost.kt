package standin

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Renderer stand-in (Android draws Compose through its window; here none exists): headless host for Compose content on the calling thread (under Robolectric: the Android main thread).
 * [advancePlatform] is called with elapsed millis each frame, e.g. { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(it)) }.
 */
class ComposeHost(
    width: Int = 480,
    height: Int = 800,
    density: Float = 1f,
    coroutineContext: CoroutineContext = Dispatchers.Unconfined,
    private val advancePlatform: (Long) -> Unit = {},
    content: @Composable () -> Unit,
) : AutoCloseable {
    // Lays the content out at the default 480 by 800 px and density 1, not in the activity
    // window's size and density as Android would.
    constructor(activity: ComponentActivity, coroutineContext: CoroutineContext, advancePlatform: (Long) -> Unit) :
        this(coroutineContext = coroutineContext, advancePlatform = advancePlatform,
            content = activity.composeContent ?: error("setContent was not called"))

    private val scene = ImageComposeScene(width, height, Density(density), coroutineContext, content)
    private var nanos = 0L

    /** Advance platform and Compose clocks together, one 16 ms frame at a time, then until nothing is pending. */
    fun advance(millis: Long = 0) {
        var left = millis
        // Time moves only here, in 16 ms steps from 0, unlike Android's vsync-driven frames; the
        // loop below renders at most 10 more times at the same time.
        do {
            val step = minOf(16L, left)
            advancePlatform(step); nanos += step * 1_000_000; scene.render(nanos); left -= step
        } while (left > 0)
        var guard = 0
        while (scene.hasInvalidations() && guard++ < 10) { advancePlatform(0); scene.render(nanos) }
    }

    fun allNodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { o ->
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(o.rootSemanticsNode); out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun findAll(text: String, substring: Boolean = false) =
        allNodes().filter { n -> n.texts().any { if (substring) it.contains(text) else it == text } }

    fun find(text: String, substring: Boolean = false): SemanticsNode =
        findAll(text, substring).firstOrNull() ?: error("no node with text '$text'; texts: " + allNodes().flatMap { it.texts() })

    fun exists(text: String, substring: Boolean = false) = findAll(text, substring).isNotEmpty()

    /** Real pointer press/release at the node's centre (ripples, focus and clickable all see it). */
    fun click(text: String) = click(find(text))

    fun click(node: SemanticsNode) {
        val c: Offset = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c)
        advance(16)
        scene.sendPointerEvent(PointerEventType.Release, c)
        advance(16)
    }

    /** Real pointer press, vertical moves in 10 px steps over [dy], release (drag gestures see it). */
    fun drag(node: SemanticsNode, dy: Float) {
        val c: Offset = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c)
        advance(16)
        val steps = (kotlin.math.abs(dy) / 10).toInt().coerceAtLeast(1)
        for (i in 1..steps) { scene.sendPointerEvent(PointerEventType.Move, c.copy(y = c.y + dy * i / steps)); advance(16) }
        scene.sendPointerEvent(PointerEventType.Release, c.copy(y = c.y + dy))
        advance(16)
    }

    /** Replace the text of the editable node found by its label or current text. */
    fun type(text: String, value: String) {
        val node = find(text)
        // Sets the text through the semantics SetText action, not through an input method as
        // typing on a device does.
        val setText = node.config.getOrNull(SemanticsActions.SetText)?.action ?: error("node '$text' is not editable")
        setText(AnnotatedString(value))
        advance(16)
    }

    fun screenshot(file: File) {
        file.writeBytes(scene.render(nanos).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    override fun close() = scene.close()
}
