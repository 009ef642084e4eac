package com.fennorio

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndSignInTest : AppTestBase() {
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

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
}
