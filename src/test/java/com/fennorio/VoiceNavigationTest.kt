package com.fennorio

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VoiceNavigationTest : AppTestBase() {
    // A text each screen shows and no other screen does (Home also says "Medicine Reminders").
    private val home = "Hi, Asha"
    private val reminders = "Manage your medicine schedule below."
    private val scan = "CT/MRI/X-Ray"
    private val profile = "Preferred Language"
    private val chat = "Ask AI Doctor"
    private val payment = "Select an Unlimited Plan"

    /** Taps the microphone button and answers the speech recognizer with [command]. */
    private fun speak(command: String) {
        compose.onNodeWithContentDescription("Voice Assistant").performClick()
        val started = shadowActivity().nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        assertEquals("hi-IN", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        answer(started, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(command)))
    }

    private fun speakAndBack(command: String, screen: String) {
        speak(command)
        waitForText(screen)
        Espresso.pressBack()
        waitForText(home)
    }

    @Test
    fun spokenCommandsOpenTheirScreensAndUnknownOnesSaySo() {
        launchSignedIn()
        speakAndBack("buy premium", payment)   // no microphone on Payment or Chat
        speakAndBack("ask the doctor", chat)
        speak("scan report time")              // "time" (Reminders) is checked before "scan"
        waitForText(reminders)
        speak("स्कैन करो")
        waitForText(scan)
        speak("open settings")
        waitForText(profile)
        speak("go home")
        waitForText(home)
        speak("set a reminder")
        waitForText(reminders)

        speak("hello there")
        assertEquals("I heard: 'hello there' but didn't understand the command.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(reminders).assertExists()
    }

    @Test
    fun withoutASpeechRecognizerTheButtonSaysSo() {
        launchSignedIn()
        shadowOf(app).checkActivities(true)
        compose.onNodeWithContentDescription("Voice Assistant").performClick()
        assertEquals("Voice input not supported on this device.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowActivity().nextStartedActivityForResult)
        compose.onNodeWithText(home).assertExists()
    }
}
