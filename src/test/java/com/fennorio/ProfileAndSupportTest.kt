/*
 * Tests the profile, settings and support screens by tapping through them from a signed-in launch,
 * then checks the results in the view model, shared preferences, toasts and started intents. The
 * first case closes the scenario and launches again, so the name, key and language it checks can
 * only come from what was stored. The theme case reads a real pixel from the drawn window rather
 * than trusting a flag. The support case catches the mail intent instead of leaving the app.
 */
package com.fennorio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fennorio.ui.AppViewModel
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** J10 Profile and settings, J11 Support, reached from the bottom bar like a user does. */
class ProfileAndSupportTest : AppTestBase() {
    /**
     * Scrolls the node into view before clicking, so entries below the fold of the small test
     * screen can still be reached.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * A text field's label is part of its text semantics, so hasText with the label finds the
     * field whatever it currently holds.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The colour of a pixel in the screen's right margin, where the page background shows. */
    private fun backgroundPixel(): Int {
        // The block given to onActivity runs on the activity's thread, so the sampled colour is
        // passed out through this local.
        var pixel = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples 4 px in from the right edge at half height, a spot where no content is
            // drawn, so only the window background shows.
            pixel = bitmap.getPixel(view.width - 4, view.height / 2)
        }
        return pixel
    }

    @Test
    fun nameKeyAndLanguageOutlastARestart() {
        launchSignedIn("Asha")
        click("Profile")
        compose.onNodeWithContentDescription("Edit Profile").performClick()
        field("Name").performTextReplacement("Ravi Kumar")
        tap("Save Changes")
        // The surrounding spaces are there on purpose: after the restart the stored key must be
        // "key-2" with them trimmed.
        field("AI API Key").performScrollTo().performTextReplacement("  key-2  ")
        tap("Save Key")
        assertEquals("API Key saved", ShadowToast.getTextOfLatestToast())
        tap("Hindi")

        // Closing the scenario destroys the activity and its UI state, so the checks after the new
        // launch only pass if the values were persisted.
        scenario.close()
        launch()
        // A Hindi greeting with the new name shows that the language and the name both survived.
        waitForText("नमस्ते, Ravi Kumar")
        assertEquals(listOf("key-2"), AppViewModel.API_KEYS)
        click("Profile")
        compose.onNodeWithText("Ravi Kumar").assertExists()
        // Five bullets, one per character of "key-2".
        field("AI API Key").assert(hasText("\u2022".repeat(5))) // the saved key, trimmed, shown masked
        compose.onNodeWithText("पसंदीदा भाषा").assertExists()
    }

    @Test
    fun darkThemeTransactionsAndSignOut() {
        launchSignedIn()
        click("Profile")
        waitForText("View Transaction History")
        // The colour literals are Longs above Int range; toInt gives the same 32-bit ARGB value
        // that getPixel returns.
        assertEquals(0xFF121212.toInt(), backgroundPixel()) // dark by default
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The default of true means this only passes if the toggle actually wrote false.
        assertFalse(prefs.getBoolean("is_dark_theme", true))
        // Lets recomposition draw the new theme before the pixel is sampled.
        compose.waitForIdle()
        assertEquals(0xFFF5F5F5.toInt(), backgroundPixel()) // recoloured at once

        tap("View Transaction History")
        waitForText("No transactions yet.")
        // Added through the view model while the history dialog is open, to show that the open
        // list follows state changes.
        viewModel().addTransaction("499", "Premium for 30 days")
        waitForText("Premium for 30 days")
        compose.onNodeWithText("No transactions yet.").assertDoesNotExist()
        click("Close")

        tap("Sign Out")
        waitForText("Welcome!")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun supportMailsTheIssueAndRefusesABlankOne() {
        launchSignedIn()
        click("Profile")
        tap("Customer Support")
        val issue = compose.onNode(hasSetTextAction())
        // A message of spaces only must count as blank.
        issue.performTextReplacement("   ")
        compose.onNodeWithContentDescription("Send").performClick()
        // No started intent means nothing was sent.
        assertNull(shadowActivity().nextStartedActivity)
        assertEquals("Please describe your issue.", ShadowToast.getTextOfLatestToast())

        issue.performTextReplacement("The scan button does nothing")
        compose.onNodeWithContentDescription("Send").performClick()
        // nextStartedActivity takes the intent off the queue, so it is read only once.
        val mail = shadowActivity().nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@contact.example", mail.dataString)
        assertEquals("The scan button does nothing", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
