/*
 * Runs the real Home screen signed in and checks saved reports, family members, premium lapse and
 * the voice assistant. Reports and premium are set through the activity-scoped view model, then
 * checked through the screen and back in the view model and preferences. The list is lazy, so each
 * step scrolls to its target before clicking or asserting.
 */
package com.fennorio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.fennorio.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

class HomeTest : AppTestBase() {
    /** Scrolls Home's list to the node with this text (lazy items off screen are not composed). */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /** Scrolls on past the report, so that its icons sit clear of the floating voice button. */
    private fun scrollToReport(title: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title)).performTouchInput { swipeUp() }

    /**
     * Saves a report directly, then opens, renames and deletes it, and finally adds and selects a
     * family member.
     */
    @Test
    fun savedReportOpensRenamesAndDeletesAndChosenMemberFeedsScans() {
        launchSignedIn()
        val vm = viewModel()
        val page = File(app.filesDir, "page1.jpg")
        // A real JPEG on disk, so the later delete can be shown to remove the page file as well as
        // the entry.
        page.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        vm.setPatientName("Ravi Kumar")
        vm.saveReportToHistory("r1", "Blood Test of Ravi Kumar", "Hemoglobin is normal.", listOf(page.path))
        compose.onNodeWithText("Total Reports: 1").assertExists()

        scrollToReport("Blood Test of Ravi Kumar")
        compose.onNodeWithText(vm.history.value.single().date).assertExists()
        click("Blood Test of Ravi Kumar")
        // Opening a report first shows a dialog that must be dismissed before the summary is
        // reachable.
        waitForText("Got it")
        click("Got it")
        compose.onNodeWithText("Hemoglobin is normal.").assertExists()
        compose.onNodeWithText("Patient: Ravi Kumar").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        scrollToReport("Blood Test of Ravi Kumar")
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ravi yearly check")
        click("Save")
        compose.onNodeWithText("Ravi yearly check").assertExists()
        assertEquals("Ravi yearly check", vm.history.value.single().title)
        // The rename is persisted in the scan_history preference, not only held in memory.
        assertTrue(prefs.getString("scan_history", "")!!.contains("Ravi yearly check"))

        compose.onNodeWithContentDescription("Delete").performClick()
        scrollTo("No reports scanned yet.")
        assertTrue(vm.history.value.isEmpty())
        // Deleting the entry also deletes its page image.
        assertFalse(page.exists())

        // A new family member, once chosen, is the member the scans are made for.
        scrollTo("Select Family Member")
        compose.onNodeWithContentDescription("Add Member").performClick()
        type("Name", "Nani")
        click("Add")
        click("Nani")
        compose.waitForIdle()
        assertEquals("Nani", vm.selectedMember.value)
        assertTrue("Nani" in vm.familyMembers.value)
    }

    @Test
    fun premiumThatRanOutGivesWayToFreeScansWhenHomeShowsAgain() {
        launchSignedIn()
        // Expiry at activation time means the plan is already over, yet Home still shows it until
        // the next check.
        viewModel().activatePremium(0) // a plan that runs out now, while Home shows it
        waitForText("Unlimited Scans")
        scrollTo("Medicine Reminders")
        click("Medicine Reminders")
        compose.onNodeWithContentDescription("Back").performClick()
        // Leaving Home and coming back triggers the expiry check, so the free-scan offer returns.
        waitForText("Upgrade to Unlimited")
        scrollTo("Free Scans: 3")
    }

    private fun ask(question: String) {
        scrollTo("AI Voice Assistant")
        click("AI Voice Assistant")
        // The voice button starts speech recognition for a result; the test answers it as the
        // recogniser would.
        val started = shadowActivity().nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        answer(started, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(question)))
        waitForText("You said: $question")
    }

    /**
     * Texts passed to the most recent TextToSpeech instance, in order.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun voiceAssistantAnswersAndSpeaksUnlessMutedAndNeedsAKey() {
        launchSignedIn()
        ask("what does my report say")
        waitForText("You asked: User query: what does my report say", substring = true)
        // Spoken as shown, less the markdown marks (the answer's "PATIENT_NAME" loses its "_").
        assertTrue(spoken().single().let { it.startsWith("PATIENTNAME:") && it.contains("You asked: User query: what does my report say") })

        compose.onNodeWithContentDescription("Mute voice").performClick()
        ask("and my medicines")
        waitForText("You asked: User query: and my medicines", substring = true)
        // While muted, the second answer is shown but not spoken, so the spoken list stays at one.
        assertEquals(1, spoken().size)

        // Closing first lets launchSignedIn store a blank key and start a fresh activity.
        scenario.close()
        launchSignedIn(apiKey = "")
        ask("what does my report say")
        // With no key, the voice assistant shows the same missing-key error that chat uses.
        waitForText("Error: Please enter a API Key in the Profile Screen.")
    }
}
