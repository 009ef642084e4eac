package com.fennorio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.espresso.NoActivityResumedException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

class StartAndSignInTest : AppTestBase() {
    @Test
    fun firstLaunchWalksTutorialTermsAndRegistrationToHome() {
        launch()
        waitForText("Scan Your Reports")
        click("Next")
        click("Next")
        click("Get Started")
        assertTrue(prefs.getBoolean("has_seen_tutorial", false))
        waitForText("I Accept")
        click("I Accept")
        assertTrue(prefs.getBoolean("terms_accepted", false))
        click("Don't have an account? Register")
        type("Name", "Ravi")
        type("Email", "ravi@example.com")
        type("Password", "secret1")
        click("Verify & Register")
        waitForText("Hi, Ravi")
    }

    @Test
    fun wrongPasswordStaysOnLoginWithTheReason() {
        prefs.edit().putBoolean("has_seen_tutorial", true).putBoolean("terms_accepted", true).commit()
        com.google.firebase.auth.FirebaseAuth.getInstance().createUserWithEmailAndPassword("meena@example.com", "secret1")
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        launch()
        waitForText("Welcome!")
        type("Email", "meena@example.com")
        type("Password", "wrong-pass")
        click("Sign In")
        waitForText("The password is invalid.")
        compose.onNodeWithText("Welcome!").assertExists()
    }

    private fun activity(): Activity {
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        return activity
    }

    @Test
    fun splashLeadsToLoginInDarkThemeOrToHomeWhenSignedIn() {
        prefs.edit().putBoolean("has_seen_tutorial", true).putBoolean("terms_accepted", true).commit()
        launch()
        waitForText("Welcome!")
        assertFalse(prefs.contains("is_dark_theme"))
        val view = activity().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixel = bitmap.getPixel(view.width / 2, view.height - 10)
        assertTrue("background %08x is not dark".format(pixel), Color.luminance(pixel) < 0.2f)
        scenario.close()
        launchSignedIn("Kiran") // waits for "Hi, Kiran"
    }

    @Test
    fun previousCrashIsShownUntilClearedThenTheAppStarts() {
        prefs.edit().putString("last_crash", "java.lang.IllegalStateException: boom\n\tat com.fennorio.X.y(X.kt:7)").commit()
        launch()
        waitForText("APP CRASHED PREVIOUSLY!")
        waitForText("IllegalStateException: boom", substring = true)
        click("Clear Crash & Reload")
        compose.waitForIdle()
        assertFalse(prefs.contains("last_crash"))
        waitForText("FennoRio")
        waitForText("Scan Your Reports")
        compose.onNodeWithText("APP CRASHED PREVIOUSLY!").assertDoesNotExist()
    }

    @Test
    fun decliningTheTermsClosesTheApp() {
        prefs.edit().putBoolean("has_seen_tutorial", true).commit()
        launch()
        waitForText("Decline & Exit")
        val activity = activity()
        click("Decline & Exit")
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("terms_accepted", false))
    }

    @Test
    fun signInElsewhereForcesLogoutEachTime() {
        prefs.edit().putBoolean("has_seen_tutorial", true).putBoolean("terms_accepted", true).commit()
        val email = "${UUID.randomUUID()}@example.com"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret1").addOnSuccessListener {
            it.user!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Nila").build())
        }
        shadowOf(Looper.getMainLooper()).idle()
        val uid = auth.currentUser!!.uid
        auth.signOut()
        launch()
        repeat(2) { round ->
            waitForText("Welcome!")
            type("Email", email)
            type("Password", "secret1")
            click("Sign In")
            waitForText("Hi, Nila")
            FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("sessionId" to "elsewhere-$round"))
            waitForText("Welcome!")
            assertEquals("Logged out: Account accessed from another device.", ShadowToast.getTextOfLatestToast())
            assertNull(auth.currentUser)
            ShadowToast.reset()
        }
        val activity = activity()
        try { Espresso.pressBackUnconditionally() } catch (_: NoActivityResumedException) {}
        compose.waitForIdle()
        assertTrue("back from Login after a forced logout must leave the app", activity.isFinishing)
    }
}
