package com.fennorio

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import aiserver.AiStandInServer
import com.fennorio.ui.AppViewModel
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.UUID

/** Starts the real MainActivity the way a user does, with the AI stand-in server on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>
    private var server: HttpServer? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("fennorio_prefs", 0)

    @Before
    fun startOutsideParts() {
        FirebaseAuth.getInstance().signOut()
        useAiServer(AiStandInServer.start(0))
    }

    /**
     * AndroidViewModelFactory keeps its first Application in a static field, so without this every
     * later test's AppViewModel would read and write the first test's fennorio_prefs. FileProvider
     * likewise keeps the first test's cache folder as the root of its "pdfs" path.
     */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopOutsideParts() {
        if (::scenario.isInitialized) scenario.close()
        server?.stop(0)
    }

    fun useAiServer(newServer: HttpServer) {
        server?.stop(0)
        server = newServer
        System.setProperty("fennorio.ai.baseUrl", "http://127.0.0.1:${newServer.address.port}")
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A registered, signed-in user past the tutorial and terms, on Home. */
    fun launchSignedIn(name: String = "Asha", apiKey: String = "test-key") {
        prefs.edit().putBoolean("has_seen_tutorial", true).putBoolean("terms_accepted", true)
            .putString("user_name", name).putString("api_key", apiKey).commit()
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1")
        shadowOf(Looper.getMainLooper()).idle()
        launch()
        waitForText("Hi, $name")
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** The activity-scoped view model that FennoRioApp's viewModel() hands every screen. */
    fun viewModel(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    fun shadowActivity(): ShadowActivity {
        lateinit var shadow: ShadowActivity
        scenario.onActivity { shadow = shadowOf(it) }
        return shadow
    }

    /** Answers the intent the app started for a result, as the other app would. */
    fun answer(started: ShadowActivity.IntentForResult, resultCode: Int, data: Intent?) {
        shadowActivity().receiveResult(started.intent, resultCode, data)
        compose.waitForIdle()
    }
}
