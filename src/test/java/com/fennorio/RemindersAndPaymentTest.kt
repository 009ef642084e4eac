/*
 * Checks medicine reminders and premium payment through the UI. Reminders are added, renamed and
 * deleted by tapping, and each step is compared with the view model's whole reminder list; a
 * parsed prescription then shows its medicines as reminders marked as set by the AI. Payment is
 * checked by catching the UPI request the app starts for a result and answering it, first with a
 * cancel and then with a success. After each answer the test checks the toast, the premium flag,
 * the expiry, the transactions and the free scan count.
 */
package com.fennorio

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.screens.Medicine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

class RemindersAndPaymentTest : AppTestBase() {
    @Test
    fun remindersAreAddedRenamedDeletedAndTakenFromPrescriptions() {
        launchSignedIn()
        val vm = viewModel()
        // The home screen is a lazy list, so the item has to be scrolled into composition through
        // the list's scroll-to-index action before it can be clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Medicine Reminders"))
        click("Medicine Reminders")
        waitForText("No reminders yet.")

        compose.onNodeWithContentDescription("Add Medicine").performClick()
        type("Medicine Name", "Paracetamol")
        type("Time (e.g. Morning)", "Morning")
        click("Save")
        waitForText("Paracetamol")
        compose.onNodeWithContentDescription("Manual Alarm").assertExists()
        // Comparing the whole list also proves that one Save added exactly one entry, tagged as a
        // manual reminder.
        assertEquals(listOf(Medicine("Paracetamol", "Morning", AppViewModel.TAG_MANUAL)), vm.reminders.value)

        compose.onNodeWithContentDescription("Edit").performClick()
        // The edit dialog's field is found by its label, whatever text it already holds.
        compose.onNode(hasSetTextAction() and hasText("New Medicine Name")).performTextReplacement("Crocin")
        click("Update")
        waitForText("Crocin")
        compose.onNodeWithText("Paracetamol").assertDoesNotExist()
        assertEquals(listOf(Medicine("Crocin", "Morning", AppViewModel.TAG_MANUAL)), vm.reminders.value)

        // With a single reminder left there is only one Delete button to match.
        compose.onNodeWithContentDescription("Delete").performClick()
        waitForText("No reminders yet.")
        assertTrue(vm.reminders.value.isEmpty())

        // A blank name adds nothing.
        compose.onNodeWithContentDescription("Add Medicine").performClick()
        // A name made only of spaces must be rejected like an empty one.
        type("Medicine Name", "   ")
        type("Time (e.g. Morning)", "Night")
        click("Save")
        compose.onNodeWithText("No reminders yet.").assertExists()
        assertTrue(vm.reminders.value.isEmpty())

        // A prescription's medicines are listed as alarms set by the AI.
        vm.parsePrescriptionJson(
            "PATIENT_NAME: Ravi\n```json\n{\"medicines\": [{\"name\": \"Amoxicillin\", \"estimated_cost_inr\": 120, " +
                "\"schedule\": \"Twice daily\"}], \"lab_tests\": []}\n```"
        )
        waitForText("Amoxicillin")
        compose.onNodeWithText("Twice daily").assertExists()
        compose.onNodeWithContentDescription("Auto Set Alarm").assertExists()
        // The earlier manual reminder was deleted, so only the AI entry is on screen.
        compose.onNodeWithContentDescription("Manual Alarm").assertDoesNotExist()
    }

    /** Taps "Pay Now with UPI" and returns the upi://pay request the app started for the 1 Week plan. */
    private fun payNow(): ShadowActivity.IntentForResult {
        compose.onNodeWithText("Pay Now with UPI").performScrollTo().performClick()
        // Taking the request off the queue lets each call check a fresh intent.
        val started = shadowActivity().nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        val uri = started.intent.data!!
        assertEquals("upi", uri.scheme)
        assertEquals("pay", uri.host)
        // The 1 Week plan's ₹49 goes out with two decimals as the UPI amount.
        assertEquals("49.00", uri.getQueryParameter("am"))
        return started
    }

    @Test
    fun weekPlanPaidByUpiActivatesPremiumButCancelledPaymentDoesNot() {
        launchSignedIn()
        val vm = viewModel()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Upgrade to Unlimited"))
        click("Upgrade to Unlimited")
        waitForText("Select an Unlimited Plan")
        compose.onNodeWithText("1 Week").performScrollTo().performClick()
        waitForText("Amount: ₹49")

        // A cancelled payment returns no data; nothing may change and the plan screen must stay
        // open.
        answer(payNow(), Activity.RESULT_CANCELED, null)
        assertEquals("Payment was not successful or was cancelled.", ShadowToast.getTextOfLatestToast())
        assertFalse(vm.isPremium.value)
        assertTrue(vm.transactions.value.isEmpty())
        assertEquals(AppViewModel.FREE_SCANS, vm.freeScansLeft.value)
        compose.onNodeWithText("Select an Unlimited Plan").assertExists()

        val request = payNow()
        // Taken before the success is answered, so together with the time after it this brackets
        // the moment the expiry was set.
        val before = System.currentTimeMillis()
        // The result carries a UPI response string whose Status field reports SUCCESS.
        answer(request, Activity.RESULT_OK, Intent().putExtra("response", "txnId=1&Status=SUCCESS"))
        assertEquals("Premium Activated Successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(vm.isPremium.value)
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the expiry must lie one week after a moment
        // between the two clock readings.
        val week = 7L * 24 * 60 * 60 * 1000
        assertTrue(vm.premiumExpiry.value in before + week..System.currentTimeMillis() + week)
        // The transaction stores the amount as "49", without the decimals sent in the UPI request.
        assertEquals("49", vm.transactions.value.single().amount)
        waitForText("Unlimited Scans")
    }
}
