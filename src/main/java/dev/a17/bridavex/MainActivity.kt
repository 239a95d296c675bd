/*
 * Runs the whole app as one Compose activity with three parts: a device-credential gate, a back
 * stack of screens with animated transitions, and work done on each resume. When protection is on,
 * onStop clears the unlocked flag and onResume launches the system credential screen again, and
 * the content renders only after a successful result sets the flag back. Navigation is a state
 * list whose last entry is on screen, screens push onto it through callbacks, and back pops it.
 * Each resume bumps a tick that screens take as a refresh key, and onNewIntent bumps a separate
 * counter that pushes the Link screen.
 */
package dev.a17.bridavex

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.L10n
import dev.a17.bridavex.link.EyesHub
import dev.a17.bridavex.link.LinkService
import dev.a17.bridavex.link.LinkState
import dev.a17.bridavex.link.MicHub
import dev.a17.bridavex.link.Protected
import dev.a17.bridavex.link.Provisioning
import dev.a17.bridavex.link.Radar

class MainActivity : ComponentActivity() {

    /** Bumped on every resume — screens use it as a refresh key. */
    private val resumeTick = mutableIntStateOf(0)

    /** Device-credential gate (PIN / password / pattern), shown by the system.
     *  Cleared in onStop while protection is on, so every fresh entry asks
     *  for the credential again. */
    private var asking = false
    /** Set when the credential screen returns without success; onResume then waits for the retry
     *  button instead of launching it again. Cleared in onStop. */
    private var declined = false
    /**
     * Held as Compose state so that flipping it recomposes between the locked box and the app
     * content.
     */
    private val unlocked = mutableStateOf(false)
    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * callback clears asking on any result, so after a cancel the retry button can launch the
     * credential screen again.
     */
    private val unlock = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { asking = false; if (it.resultCode == RESULT_OK) unlocked.value = true else declined = true }

    private fun askUnlock() {
        // Launches nothing while a credential screen is already pending or the app is unlocked, so
        // repeated resumes or button taps never stack prompts.
        if (asking || unlocked.value) return
        val km = getSystemService(KeyguardManager::class.java)
        // A null manager fails the `!= true` test just like a device with no secure lock, and with
        // no credential to confirm the app opens directly.
        if (km?.isDeviceSecure != true) { unlocked.value = true; return }
        @Suppress("DEPRECATION")
        val intent = km.createConfirmDeviceCredentialIntent(null, null)
        // If the system offers no confirmation intent, the gate opens rather than staying locked.
        if (intent == null) { unlocked.value = true; return }
        asking = true
        unlock.launch(intent)
    }

    /**
     * Runs whenever the activity leaves the screen, so a return from recents or the launcher goes
     * through askUnlock in onResume.
     */
    override fun onStop() {
        super.onStop()
        // Moved away: the next entry has to pass the credential again.
        declined = false
        if (Protected.on(this)) unlocked.value = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the dark style with a zero (fully transparent) color, so content draws
        // behind them.
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        L10n.init(applicationContext)
        // Runs once per creation, before any content is set.
        askBatteryAfterSetup()

        setContent {
            DefenderTheme {
                // A back-stack keeps screen state (scroll, snapshots) alive and
                // gives "back" somewhere to go.
                val stack = remember {
                    // The stack always starts at Home. Back only pops when the stack holds more
                    // than one entry, so Home is never removed.
                    val s = mutableStateListOf<Screen>(Screen.Home)
                    // An intent asking for "link" opens the Link screen on top.
                    if (intent?.getStringExtra("open") == "link") s.add(Screen.Link)
                    s
                }
                // Protected.on is read again on each recomposition, and with protection off
                // onResume has already set unlocked to true.
                if (Protected.on(this) && !unlocked.value) {
                    // Locked: nothing of the app on screen until the system
                    // credential confirms. The button doubles as the retry.
                    Box(
                        Modifier.fillMaxSize().background(Nv.c.bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        TextButton(onClick = { askUnlock() }) {
                            Text(strap("mainactivity.000"), color = Nv.c.accent2)
                        }
                    }
                    // Returns from the theme lambda, so no screen is composed while locked; the
                    // back stack is remembered above and kept.
                    return@DefenderTheme
                }
                // Reading the tick here recomposes the tree on every resume, and each screen
                // receives the new value.
                val tick = resumeTick.intValue

                // A later "link" intent to the running instance arrives
                // through onNewIntent and bumps this counter.
                val linkNudge = openLink.intValue
                // Keyed on the counter so each bump runs again. The starting value 0 is skipped,
                // and a Link already on top is not pushed twice.
                LaunchedEffect(linkNudge) {
                    if (linkNudge > 0 && stack.last() != Screen.Link) stack.add(Screen.Link)
                }
                // Pops the top entry. It is called from BackHandler, which is enabled only above
                // Home, and passed to TopBar together with canGoBack.
                val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
                // Disabled at Home, so the system back there gets its default handling.
                BackHandler(stack.size > 1) { back() }

                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Nv.c.bg)
                ) {
                    // The target pairs the top screen with the stack depth, so the direction comes
                    // from comparing depths. At 1080 px width a push slides the new screen in from
                    // +180 px and moves the old one to -108 px, and a pop mirrors both.
                    AnimatedContent(
                        targetState = stack.last() to stack.size,
                        transitionSpec = {
                            val dir = if (targetState.second >= initialState.second) 1 else -1
                            (slideInHorizontally(tween(260)) { it / 6 * dir } + fadeIn(tween(220)))
                                .togetherWith(
                                    slideOutHorizontally(tween(220)) { -it / 10 * dir } + fadeOut(tween(160)))
                        },
                        label = "nav",
                    ) { (screen, depth) ->
                        Column(
                            Modifier
                                .fillMaxSize()
                                .background(Nv.c.bg)
                        ) {
                            // The depth comes from the animated pair, so a screen's back arrow
                            // matches the stack it was pushed onto.
                            TopBar(screen, canGoBack = depth > 1, onBack = back)
                            // Screen is matched exhaustively. Each push callback adds to the same
                            // stack, and only Glossary and Link are pushed as fixed entries.
                            when (screen) {
                                is Screen.Home -> HomeScreen(tick, onOpen = { stack.add(it) })
                                is Screen.CategoryScreen -> CategoryScreenView(screen.category, tick, onOpen = { stack.add(it) })
                                is Screen.ToolScreen -> ToolScreenView(screen.category, screen.tool, tick,
                                    onOpenGlossary = { stack.add(Screen.Glossary) })
                                is Screen.Glossary -> GlossaryScreen()
                                is Screen.Link -> LinkScreenView(tick)
                                is Screen.Alerts -> AlertsScreenView(onOpenLink = { stack.add(Screen.Link) })
                                is Screen.Ready -> ReadyScreenView(screen.focus, onOpen = { stack.add(it) })
                            }
                        }
                    }

                    // Fixed over every screen and transition: the fade at the
                    // bottom is app-wide, not part of the animated content that
                    // moves underneath it.
                    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                        // A 20 dp fade from transparent into the background color.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(20.dp)
                                .background(Brush.verticalGradient(listOf(Color.Transparent, Nv.c.bg)))
                        )
                        // The navigation-bar room as a real spacer, not padding,
                        // filled with the background color.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                                .background(Nv.c.bg)
                        )
                    }
                }
            }
        }
    }

    /** Fires the system "exempt from battery optimization" prompt once, after
     *  setup is done, unless the app is already exempt. */
    private fun askBatteryAfterSetup() {
        // Before provisioning is done, nothing is recorded and the check repeats on the next
        // creation.
        if (!Provisioning.done(this)) return
        val prefs = getSharedPreferences("provisioning", MODE_PRIVATE)
        // The flag is written before the prompt opens, so the prompt appears at most once even if
        // it is dismissed or fails to open.
        if (prefs.getBoolean("batteryAsked", false)) return
        val pm = getSystemService(PowerManager::class.java)
        // An already exempt app is neither prompted nor marked, so the check repeats on later
        // creations.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        prefs.edit().putBoolean("batteryAsked", true).apply()
        // runCatching swallows a launch failure, for example when no activity handles this
        // settings action.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"))
            )
        }
    }

    /** Bumped when a "link" intent reaches the running instance. */
    private val openLink = mutableIntStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of the intent property see this one, not
        // the launch intent.
        setIntent(intent)
        // Only the counter changes here, and the LaunchedEffect keyed on it does the push.
        if (intent.getStringExtra("open") == "link") openLink.intValue++
    }

    override fun onResume() {
        super.onResume()
        // Protection on: ask for the credential unless it was just cancelled; off: the app is open.
        if (Protected.on(this)) { if (!declined) askUnlock() } else unlocked.value = true
        L10n.init(applicationContext)
        // Screens keyed on this tick refresh after any return to the foreground.
        resumeTick.intValue++
        // Re-check on every resume (user may have toggled it back on).
        if (Radar.permitted(this) &&
            checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.BLUETOOTH_ADVERTISE), 7)

        // Start the link service when it is enabled and a permitted sensor
        // is not ready yet.
        val armed = LinkState.enabled(this) &&
            ((MicHub.permitted(this) && !LinkState.micReady) ||
             (EyesHub.permitted(this) && !LinkState.camReady) ||
             (Radar.permitted(this) && !LinkState.locReady))
        // The service starts only when linking is enabled and at least one permitted sensor still
        // reports not ready. With all of them ready, resumes start nothing.
        if (armed) LinkService.start(this)
    }
}
