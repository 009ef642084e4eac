/*
 * Drives AppViewModel.analyzeReportBlock under Robolectric against a local scripted AI server,
 * checking error texts, what is saved to history and files, free-scan accounting, key retry and
 * rotation timing, and premium expiry. Each test first queues answers with aiAnswers, which also
 * points the fennorio.ai.baseUrl property at that server, so it must run before the view model
 * sends a request. The view model and the tests share the fennorio_prefs file, which the tests
 * read directly to check persisted counters and flags. Pages are blank bitmaps, since only the
 * scripted answers decide the outcome.
 */
package com.fennorio

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.analyzeReportBlock
import com.fennorio.ui.screens.Medicine as Reminder
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules of the AI analysis (J6) and of premium expiry, at the level of the view model. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AnalyzeReportRulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Same preferences file the view model persists to, read here to prove that values reached
     * storage and not just the in-memory flows.
     */
    private val prefs get() = app.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
    /**
     * Captured once so stopAi can put the property back; null means it was unset before, so it
     * gets cleared rather than set.
     */
    private val oldBaseUrl = System.getProperty("fennorio.ai.baseUrl")
    private var ai: ScriptedAiServer? = null

    /**
     * Stops any server from an earlier call in the same test before replacing it, so one server at
     * a time is bound and the base URL always names the newest server's port.
     */
    private fun aiAnswers(vararg answers: ScriptedAiServer.Answer) = ScriptedAiServer(*answers).also {
        ai?.server?.stop(0)
        ai = it
        System.setProperty("fennorio.ai.baseUrl", "http://127.0.0.1:${it.server.address.port}")
    }

    @After
    fun stopAi() {
        ai?.server?.stop(0)
        if (oldBaseUrl == null) System.clearProperty("fennorio.ai.baseUrl") else System.setProperty("fennorio.ai.baseUrl", oldBaseUrl)
    }

    /**
     * Default key "k1" is the first key the rotation checks expect; a blank key is passed to reach
     * the blank-key error.
     */
    private fun viewModel(key: String = "k1") = AppViewModel(app).apply { setApiKey(key) }
    /**
     * The page count matters: analyzeReportBlock writes one image file per page, as the saving
     * test checks.
     */
    private fun pages(n: Int = 1) = List(n) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888) }
    private fun text(t: String) = ScriptedAiServer.Answer(text = t)
    private fun failure(status: Int, serviceStatus: String) = ScriptedAiServer.Answer(status = status, errorStatus = serviceStatus)

    @Test
    fun blankKeyAndSecurityErrorsSaveNothingAndUseNoFreeScan() = runTest {
        val ai = aiAnswers(
            text("SECURITY_ERROR: Invalid image detected. This is a wrong image or wrong file."),
            text("SECURITY_ERROR: Different reports detected. Please scan them separately."),
            ScriptedAiServer.Answer(blockReason = "SAFETY"),
        )
        // Blank key, so the first call must fail before any request is made.
        val vm = viewModel("")
        vm.analyzeReportBlock(pages())
        assertEquals("Error: Blank API Key. Please enter a API Key in Profile.", vm.analysisResult.value)
        assertTrue(ai.keys.isEmpty())

        vm.setApiKey("k1")
        vm.analyzeReportBlock(pages())
        assertEquals("Error: Invalid image detected. This is a wrong image or wrong file. Please upload a valid medical report " +
            "or prescription. (Your free scan was NOT consumed)", vm.analysisResult.value)
        // Only the invalid-image case is checked for the verification flag.
        assertTrue(vm._verificationError.value)

        vm.analyzeReportBlock(pages(2))
        assertEquals("Error: Different or unrelated reports detected. Please scan them separately. (Your free scan was NOT consumed)",
            vm.analysisResult.value)

        // A block reason with no text surfaces as a security exception message instead of the
        // canned error texts.
        vm.analyzeReportBlock(pages())
        assertTrue(vm.analysisResult.value!!.startsWith("⚠️ Security Exception"))

        // Three requests for the three scripted answers; the blank-key call sent none.
        assertEquals(3, ai.keys.size)
        // None of the three failures saves history or spends a free scan, in memory or in
        // preferences.
        assertTrue(vm.history.value.isEmpty())
        assertEquals(AppViewModel.FREE_SCANS, vm.freeScansLeft.value)
        assertEquals(AppViewModel.FREE_SCANS, prefs.getInt("free_scans_left", AppViewModel.FREE_SCANS))
    }

    @Test
    fun patientNameAndPrescriptionJsonBecomeNameMedicinesTestsAndReminders() = runTest {
        // Model output with a fenced JSON block whose estimated_cost_inr values become prices and
        // whose schedule becomes a reminder.
        val json = "```json\n{ \"medicines\": [ { \"name\": \"Paracetamol 500\", \"schedule\": \"Morning/Night\", " +
            "\"estimated_cost_inr\": 30 } ],\n  \"lab_tests\": [ { \"name\": \"CBC\", \"estimated_cost_inr\": 300 } ], \"next_appointment_days\": 7 }\n```"
        aiAnswers(
            text("PATIENT_NAME: R. J.\n\nMEDICINES PRESCRIBED:\n- Paracetamol 500 - Morning/Night - 30\n$json"),
            text("PATIENT_NAME: [Extracted Name]\n\nEXPLANATION:\nAll normal."),
            text("PATIENT_NAME: Unknown\n\nMEDICINES PRESCRIBED:\n```json\n{ not json\n```"),
        )
        val vm = viewModel()
        vm.setScanMode("Analyst Prescription")
        // Worked case: "PATIENT_NAME: R. J." becomes the patient name and is cut from the result,
        // and the JSON fence is cut too, leaving only the prescription lines.
        vm.analyzeReportBlock(pages())
        assertEquals("R. J.", vm.currentPatientName.value)
        assertEquals("MEDICINES PRESCRIBED:\n- Paracetamol 500 - Morning/Night - 30", vm.analysisResult.value)
        assertEquals(listOf(AppViewModel.Medicine("Paracetamol 500", 30)), vm.medicines.value)
        assertEquals(listOf(AppViewModel.LabTest("CBC", 300)), vm.labTests.value)
        val reminder = Reminder("Paracetamol 500", "Morning/Night", AppViewModel.TAG_AI)
        assertEquals(listOf(reminder), vm.reminders.value)
        // The history title is "<scan mode> of <patient name>".
        assertEquals("Analyst Prescription of R. J.", vm.history.value.single().title)

        vm.setScanMode("Document Report")
        // The "[Extracted Name]" placeholder is treated as no name and shown as "Unknown".
        vm.analyzeReportBlock(pages())
        assertEquals("Unknown", vm.currentPatientName.value)
        assertEquals("EXPLANATION:\nAll normal.", vm.analysisResult.value)
        // A document report clears the medicine and lab-test lists left by the prescription.
        assertTrue(vm.medicines.value.isEmpty() && vm.labTests.value.isEmpty())

        vm.setScanMode("Analyst Prescription")
        // Old lists are set first so that the unparseable JSON below can be seen to clear them.
        vm.updateMedicines(listOf(AppViewModel.Medicine("Old", 5)))
        vm._labTests.value = listOf(AppViewModel.LabTest("Old test", 5))
        vm.analyzeReportBlock(pages())
        assertEquals("Unknown", vm.currentPatientName.value)
        assertEquals("MEDICINES PRESCRIBED:", vm.analysisResult.value)
        assertTrue(vm.medicines.value.isEmpty() && vm.labTests.value.isEmpty())
        // The reminder from the first run survives, and a failed parse adds no new one.
        assertEquals(listOf(reminder), vm.reminders.value)
    }

    @Test
    fun analysisIsSavedWithItsPagesAndUsesAFreeScanUnlessCtMriOrPremium() = runTest {
        aiAnswers(text("PATIENT_NAME: Asha K\n\nEXPLANATION:\nHaemoglobin is fine."))
        val vm = viewModel()
        // Two pages, so two image files are expected under the app's "scans" folder, named
        // <id>_0.jpg and <id>_1.jpg.
        vm.analyzeReportBlock(pages(2))
        val entry = vm.history.value.single()
        assertEquals("Document Report of Asha K", entry.title)
        assertEquals("EXPLANATION:\nHaemoglobin is fine.", entry.summary)
        assertEquals("Asha K", entry.patientName)
        assertEquals(entry.id, vm._currentHistoryId)
        val scans = app.getDir("scans", Context.MODE_PRIVATE)
        assertEquals(listOf(0, 1).map { File(scans, "${entry.id}_$it.jpg").absolutePath }, entry.imagePaths)
        assertTrue(entry.imagePaths.all { File(it).length() > 0 })
        // One ordinary analysis spends exactly one free scan, both in the flow and in preferences.
        assertEquals(AppViewModel.FREE_SCANS - 1, vm.freeScansLeft.value)
        assertEquals(AppViewModel.FREE_SCANS - 1, prefs.getInt("free_scans_left", -1))

        vm.setScanMode("CT/MRI Premium")
        vm.analyzeReportBlock(pages())
        // CT/MRI mode changes the title prefix; newest entries are first in history.
        assertEquals("CT Scan Report of Asha K", vm.history.value.first().title)
        vm.setScanMode("Document Report")
        vm.activatePremium(1)
        // With premium active, a third analysis is saved but spends no free scan, so the count
        // stays at one used.
        vm.analyzeReportBlock(pages())
        assertEquals(3, vm.history.value.size)
        assertEquals(vm.history.value.first().id, vm._currentHistoryId)
        assertEquals(AppViewModel.FREE_SCANS - 1, vm.freeScansLeft.value)
    }

    @Test
    fun busyServiceRetriesSameKeyOtherErrorsRotateKeysAndSixFailuresThrow() = runTest {
        val ai = aiAnswers(
            failure(503, "UNAVAILABLE"), text("PATIENT_NAME: A. B.\n\nFirst."),
            failure(400, "INVALID_ARGUMENT"), text("PATIENT_NAME: A. B.\n\nSecond."),
        )
        val vm = viewModel()
        // API_KEYS is reached through the class, not a view model instance, so adding "k2" here
        // gives key rotation a second key to move to.
        AppViewModel.API_KEYS += "k2"
        vm.analyzeReportBlock(pages())
        assertEquals("First.", vm.analysisResult.value)
        assertEquals(listOf("k1", "k1"), ai.keys)
        // A 503 UNAVAILABLE is retried with the same key after 2,000 ms of virtual time, giving
        // keys k1, k1.
        assertEquals(2_000, testScheduler.currentTime)

        vm.analyzeReportBlock(pages())
        assertEquals("Second.", vm.analysisResult.value)
        assertEquals(listOf("k1", "k1", "k1", "k2"), ai.keys)
        assertEquals("k2", vm.apiKey.value)
        // A 400 INVALID_ARGUMENT switches to k2 after a further 500 ms (2,500 - 2,000) and leaves
        // k2 as the current key.
        assertEquals(2_500, testScheduler.currentTime)

        val failing = aiAnswers(failure(503, "UNAVAILABLE"))
        val error = runCatching { vm.analyzeReportBlock(pages()) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty(), error?.message.orEmpty().contains("503"))
        // Six attempts, all with k2, then the call throws an exception whose message contains the
        // status; the waits add 42,000 ms of virtual time.
        assertEquals(List(6) { "k2" }, failing.keys)
        assertEquals(2_500 + 42_000, testScheduler.currentTime)
        // The thrown failure saves nothing and spends no scan: the count still reflects only the
        // two earlier successes.
        assertEquals(2, vm.history.value.size)
        assertEquals(AppViewModel.FREE_SCANS - 2, vm.freeScansLeft.value)

        // A stream that ends without a chunk after a retry saves the fallback, not the retry message
        aiAnswers(failure(503, "UNAVAILABLE"), ScriptedAiServer.Answer(text = null))
        vm.analyzeReportBlock(pages())
        // Here the retry is followed by a successful stream that yields no text.
        assertEquals("Could not generate analysis.", vm.history.value.first().summary)
    }

    @Test
    fun premiumLastsItsDaysAndLapsesAfterExpiry() {
        val vm = AppViewModel(app)
        val before = System.currentTimeMillis()
        vm.activatePremium(1)
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        assertTrue(vm.isPremium.value)
        // The expiry must be now plus one day, bounded by the clock read before and after
        // activation.
        assertTrue(vm.premiumExpiry.value in before + day..System.currentTimeMillis() + day)
        vm.checkPremiumExpiry()
        assertTrue(vm.isPremium.value)
        // A fresh view model reads premium back from preferences.
        assertTrue(AppViewModel(app).isPremium.value)

        // commit writes synchronously, so the view model built next sees a flag still true with an
        // expiry one minute gone.
        prefs.edit().putBoolean("is_premium", true).putLong("premium_expiry", before - 60_000).commit()
        val lapsed = AppViewModel(app)
        lapsed.checkPremiumExpiry()
        assertFalse(lapsed.isPremium.value)
        // Expiry clears the flag in preferences as well as in the flow.
        assertFalse(prefs.getBoolean("is_premium", true))
    }
}
