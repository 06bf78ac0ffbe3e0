/*
 * Runs the app's Compose UI. The activity copies the "open" and "from_keyboard" extras of each
 * delivered intent into observable state. On resume and on focus gain it records whether this
 * package is an enabled input method and whether it is the default one. AppRoot shows an
 * onboarding and login graph until the user is logged in, then MainShell, and clears the pending
 * "open" request once it has acted on it. The phrase screen adds, drag-reorders and deletes
 * phrases, writing the list through Prefs after adding, deleting or finishing a drag.
 */
package input.jp.app.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import input.jp.app.data.Prefs
import input.jp.app.ui.theme.Blue
import input.jp.app.ui.theme.PageBg
import input.jp.app.ui.theme.TextDark
import input.jp.app.ui.theme.TextGray
import input.jp.app.ui.theme.TextLight

/**
 * Holds lifecycle-driven values in Compose state, so changes made in callbacks recompose the
 * content set in onCreate.
 */
class MainActivity : ComponentActivity() {
    private val imeEnabled = mutableStateOf(false)
    private val imeSelected = mutableStateOf(false)
    /**
     * Null means no pending request. onConsumeOpen resets this and the from-keyboard flag after
     * AppRoot has handled them.
     */
    private val pendingOpen = mutableStateOf<String?>(null)
    private val pendingLoginFromKeyboard = mutableStateOf(false)
    /**
     * Only its change matters. onResume increments it so MainShell can react each time the user
     * returns to the activity, for example from system settings.
     */
    private val resumeTick = mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingOpen.value = intent.getStringExtra("open")
        pendingLoginFromKeyboard.value = intent.getBooleanExtra("from_keyboard", false)
        val prefs = Prefs(this)
        setContent {
            MaterialTheme {
                AppRoot(
                    prefs = prefs,
                    imeEnabled = imeEnabled.value,
                    imeSelected = imeSelected.value,
                    resumeTick = resumeTick.value,
                    initialOpen = pendingOpen.value,
                    initialFromKeyboard = pendingLoginFromKeyboard.value,
                    onConsumeOpen = { pendingOpen.value = null; pendingLoginFromKeyboard.value = false },
                    onOpenImeSettings = {
                        startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                    },
                    onPickIme = {
                        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
                    },
                    onFinish = { moveTaskToBack(true) },
                )
            }
        }
    }

    /**
     * setIntent keeps getIntent current. The new extras reach AppRoot's LaunchedEffect through
     * initialOpen, which re-runs when the value changes.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingOpen.value = intent.getStringExtra("open")
        pendingLoginFromKeyboard.value = intent.getBooleanExtra("from_keyboard", false)
    }

    override fun onResume() {
        super.onResume()
        refreshImeState()
        resumeTick.value = resumeTick.value + 1
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus regain also refreshes state for returns that do not pass through onResume.
        if (hasFocus) refreshImeState()
    }

    private fun refreshImeState() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        // Counts as enabled when any enabled input method belongs to this app's package.
        imeEnabled.value = imm.enabledInputMethodList.any { imeInfo ->
            imeInfo.packageName == packageName
        }

        val defaultIme = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD,
        )
        // The default input method setting is a component id that starts with the package name. A
        // null setting yields false.
        imeSelected.value = defaultIme?.startsWith(packageName) == true
    }
}

@Composable
private fun AppRoot(
    prefs: Prefs,
    imeEnabled: Boolean,
    imeSelected: Boolean,
    resumeTick: Int,
    initialOpen: String?,
    initialFromKeyboard: Boolean,
    onConsumeOpen: () -> Unit,
    onOpenImeSettings: () -> Unit,
    onPickIme: () -> Unit,
    onFinish: () -> Unit,
) {
    // Seeded from Prefs only once. Later changes come only from the onLoggedIn and onLogout
    // callbacks.
    var loggedIn by remember { mutableStateOf(prefs.isLoggedIn) }
    val nav = rememberNavController()

    // Re-runs when initialOpen or loggedIn changes. Example: with "login" from the keyboard while
    // logged out, nothing runs and the request stays pending. NavHost then starts at login. After
    // login, loggedIn becomes true and the first branch stores the redirect and consumes the
    // request.
    LaunchedEffect(initialOpen, loggedIn) {
        if (initialOpen == "login" && loggedIn) {
            prefs.appRedirectAfterLogin = "login"
            onConsumeOpen()
        } else if (initialOpen == "login" && !loggedIn && !initialFromKeyboard) {
            // Removing onboarding means back cannot return to it, and launchSingleTop avoids
            // stacking a second login entry.
            nav.navigate("login") { popUpTo("onboarding") { inclusive = true }; launchSingleTop = true }
            onConsumeOpen()
        }
    }

    if (!loggedIn) {
        Box(Modifier.fillMaxSize().background(PageBg)) {
            NavHost(
                navController = nav,
                startDestination = if (initialOpen == "login") "login" else "onboarding",
            ) {
                // Both buttons lead to login and differ only in the authRedirect value they write
                // first.
                composable("onboarding") {
                    OnboardingScreen(
                        onSignUp = {
                            prefs.authRedirect = "register"
                            nav.navigate("login")
                        },
                        onSignIn = {
                            prefs.authRedirect = "login"
                            nav.navigate("login")
                        },
                    )
                }
                composable("login") {
                    // There is no onboarding entry below login when the graph started at login or
                    // after popUpTo removed it. In those cases the back button is hidden.
                    val cameFromOnboarding = nav.previousBackStackEntry?.destination?.route == "onboarding"
                    LoginScreen(
                        prefs = prefs,
                        onLoggedIn = { loggedIn = true },
                        showBack = cameFromOnboarding,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
        }
    } else {
        // Logging out flips loggedIn, which swaps this shell back to the onboarding and login
        // graph.
        MainShell(
            prefs = prefs,
            imeEnabled = imeEnabled,
            imeSelected = imeSelected,
            resumeTick = resumeTick,
            initialOpen = initialOpen,
            initialFromKeyboard = initialFromKeyboard,
            onConsumeOpen = onConsumeOpen,
            onLogout = { loggedIn = false },
            onOpenImeSettings = onOpenImeSettings,
            onPickIme = onPickIme,
            onFinish = onFinish,
        )
    }
}

/**
 * One phrase row. It shares dragIndex (-1 when nothing is dragged) and the phrase list state with
 * PhrasesScreen. Index is the row's position in that list.
 */
@Composable
private fun ColumnScope.PhraseItem(index: Int, prefs: Prefs, phrase: String, dragIndex: MutableState<Int>, phrases: MutableState<List<String>>) {
    Row(Modifier.padding(horizontal=14.dp, vertical=4.dp), verticalAlignment=Alignment.CenterVertically) {
        // The highlight follows dragIndex, which moves with each swap rather than staying on this
        // row.
        val isDragging = dragIndex.value == index
        Text("≡", color=if (isDragging) Blue else TextGray, fontSize=18.sp, modifier=Modifier.padding(end=12.dp)
            .pointerInput(Unit) {
                // Dragging the handle swaps the phrase with its neighbour for every 60dp moved; the order is saved when the drag ends
                var dragAccumulation = 0f
                // Example at density 2, where the threshold is 120px: dragging 250px down from
                // index 1 in four phrases swaps 1↔2 (leaving 130px), then 2↔3 (leaving 10px),
                // ending at index 3. Cancelling resets dragIndex without saving, but the swaps
                // already shown stay in memory.
                detectVerticalDragGestures(
                    onDragStart = { dragIndex.value = index; dragAccumulation = 0f },
                    onDragEnd = { prefs.savePhrases(phrases.value); dragIndex.value = -1 },
                    onDragCancel = { dragIndex.value = -1 },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume(); dragAccumulation += dragAmount
                        val threshold = 60.dp.toPx()
                        while (dragAccumulation > threshold && dragIndex.value < phrases.value.size - 1) {
                            // Builds a new list and assigns it so the state change is observed.
                            // The loop bound keeps dragIndex+1 inside the list.
                            val list=phrases.value.toMutableList(); val t=list[dragIndex.value]; list[dragIndex.value]=list[dragIndex.value+1]; list[dragIndex.value+1]=t
                            phrases.value=list; dragIndex.value++; dragAccumulation -= threshold 
                        }
                        while (dragAccumulation < -threshold && dragIndex.value > 0) {
                            val list=phrases.value.toMutableList(); val t=list[dragIndex.value]; list[dragIndex.value]=list[dragIndex.value-1]; list[dragIndex.value-1]=t
                            phrases.value=list; dragIndex.value--; dragAccumulation += threshold
                        }
                    }
                )
            })
        Text(phrase, fontSize=14.sp, color=TextDark, lineHeight=20.sp, modifier=Modifier.weight(1f).padding(vertical=12.dp))
        // Removes by position and saves at once.
        TextButton(onClick={ val l=phrases.value.toMutableList(); l.removeAt(index); phrases.value=l; prefs.savePhrases(phrases.value) }) { Text("✕", color=TextLight, fontSize=18.sp) }
    }
}

/** 快捷短语：添加、拖动 ≡ 排序、✕ 删除 */
@Composable
internal fun PhrasesScreen(prefs: Prefs) {
    // Loaded from Prefs once per composition entry. All later edits change this state and are
    // written back explicitly.
    val phrases = remember { mutableStateOf(prefs.phrases()) }
    val dragIndex = remember { mutableStateOf(-1) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("输入新的快捷短语") }, singleLine = true)
            // The button is enabled only for non-blank text, so the trimmed phrase is never empty.
            // Duplicates are accepted.
            Button(onClick = {
                phrases.value = phrases.value + text.trim(); prefs.savePhrases(phrases.value); text = ""
            }, enabled = text.isNotBlank(), modifier = Modifier.padding(start = 8.dp)) { Text("添加") }
        }
        // Rows are composed by position without keys, so after a swap each row shows the phrase
        // now at its index.
        phrases.value.forEachIndexed { i, p -> PhraseItem(i, prefs, p, dragIndex, phrases) }
    }
}
