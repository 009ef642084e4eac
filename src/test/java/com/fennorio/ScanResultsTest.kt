/*
 * Runs the scan flow end to end. Pages arrive through the scanner's result, the document picker or
 * a generated PDF, and the analysis comes from a ScriptedAiServer on loopback. The outcome is
 * checked on screen, in the recorded request body and in the view model's history, scan count and
 * reminders. Other cases cover having no free scans left, the one free CT scan followed by a UPI
 * request, and the results screen's language toggle, read-aloud, page viewer and PDF sharing. PDFs
 * are written and read with the platform PDF classes, which ShadowPdfDocument and
 * ShadowPdfRenderer are built to stand in for.
 */
package com.fennorio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.screens.Medicine
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

class ScanResultsTest : AppTestBase() {
    /**
     * A scripted AI answer with a patient line, listed sections and a fenced JSON block. The costs
     * 180 + 95 + 300 add up to the INR 575 checked on screen.
     */
    private val prescription = """
        PATIENT_NAME: Kiran Rao

        MEDICINES PRESCRIBED:
        - Amoxyclav 625 - Morning/Night - INR 180
        - Pantocid 40 - Morning (Empty Stomach) - INR 95

        LAB TESTS PRESCRIBED:
        - CBC - INR 300

        EXPLANATION:
        A short course for a throat infection.
        ```json
        {"medicines": [{"name": "Amoxyclav 625", "schedule": "Morning/Night", "estimated_cost_inr": 180},
          {"name": "Pantocid 40", "schedule": "Morning (Empty Stomach)", "estimated_cost_inr": 95}],
         "lab_tests": [{"name": "CBC", "estimated_cost_inr": 300}], "next_appointment_days": -1}
        ```
    """.trimIndent()

    /**
     * Writes a plain bitmap of the given size as a JPEG file in the cache and returns its file
     * Uri, for use as a picked or scanned page.
     */
    private fun jpeg(name: String, width: Int, height: Int): Uri {
        val file = File(app.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun clickDescription(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun openScan(freeScans: Int = AppViewModel.FREE_SCANS, via: String = "Scan") {
        // Stores the flag and the scan count before launch, with commit so they are written
        // synchronously; freeScans lets a case start with none left.
        prefs.edit().putBoolean("has_seen_edit_tutorial", true).putInt("free_scans_left", freeScans).commit()
        launchSignedIn()
        click(via)
        // The picker option shows that the scan screen is open.
        waitForText("Image / PDF")
    }

    /** Picks one image through "Image / PDF", as the document picker would return it. */
    private fun pickImage(uri: Uri) {
        click("Image / PDF")
        val started = shadowActivity().nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Answers the ACTION_OPEN_DOCUMENT request with the Uri as the result's data, as a single
        // pick returns it.
        answer(started, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun scannedPrescriptionIsAnalysedSavedAndTurnedIntoReminders() {
        // One answer is given, so it serves every request.
        val ai = ScriptedAiServer(ScriptedAiServer.Answer(prescription))
        useAiServer(ai.server)
        openScan()
        click("Prescription")
        clickDescription("Capture")
        compose.waitForIdle()
        // Robolectric records the scanner's IntentSender request (and sends it: the picker intent
        // is started); its result goes back through the activity's result registry.
        val request = shadowActivity().lastIntentSenderRequest
        // Robolectric also starts the scanner's fallback picker intent; it is consumed here so
        // later checks of started activities see only new ones.
        val picker = shadowActivity().nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", picker.action to picker.type)
        // Two pages of different sizes (60×80 and 90×40), carried as ClipData items the way a
        // multi-page result returns them.
        val pages = Intent().apply {
            clipData = ClipData.newRawUri("pages", jpeg("page1.jpg", 60, 80)).apply { addItem(ClipData.Item(jpeg("page2.jpg", 90, 40))) }
        }
        // The result is sent to the launcher registered under the recorded request code, as the
        // system would do after the scan.
        scenario.onActivity { it.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, pages) }
        // The first page is shown with a count of the rest: two pages give "+1 more".
        waitForText("+1 more")
        click("Analyze Report")
        waitForText("Patient: Kiran Rao")
        waitForText("- Amoxyclav 625")
        compose.onNodeWithText("- Pantocid 40").assertExists()
        compose.onNodeWithText("INR 575").assertExists()
        // The JSON block must not reach the screen, only the readable sections.
        assertTrue(compose.onAllNodes(hasText("estimated_cost_inr", substring = true)).fetchSemanticsNodes().isEmpty())
        // single() proves one request was made; two inline_data parts prove both pages went into
        // it.
        assertEquals(2, Regex("\"inline_data\"").findAll(ai.bodies.single()).count())
        assertTrue(ai.bodies.single().contains("MEDICINES PRESCRIBED"))

        val vm = viewModel()
        val saved = vm.history.value.single()
        // The saved title is built from the PATIENT_NAME line.
        assertEquals("Analyst Prescription of Kiran Rao", saved.title)
        assertEquals(2, saved.imagePaths.size)
        assertTrue(saved.imagePaths.all { File(it).length() > 0 })
        // A normal analysis uses one free scan.
        assertEquals(AppViewModel.FREE_SCANS - 1, vm.freeScansLeft.value)
        assertEquals(
            listOf(Medicine("Amoxyclav 625", "Morning/Night", AppViewModel.TAG_AI), Medicine("Pantocid 40", "Morning (Empty Stomach)", AppViewModel.TAG_AI)),
            vm.reminders.value
        )
    }

    /** A PDF in the app's FileProvider folder, one page of [width] x [height] points per colour. */
    private fun pdf(name: String, width: Int, height: Int, vararg colours: Int): Uri {
        // The file sits in the cache's pdfs folder because getUriForFile throws for paths the
        // provider's configuration does not cover.
        val file = File(app.cacheDir, "pdfs/$name").apply { parentFile!!.mkdirs() }
        PdfDocument().apply {
            colours.forEachIndexed { i, colour ->
                val page = startPage(PdfDocument.PageInfo.Builder(width, height, i + 1).create())
                page.canvas.drawColor(colour)
                finishPage(page)
            }
            file.outputStream().use { writeTo(it) }
            close()
        }
        return FileProvider.getUriForFile(app, "com.fennorio.fileprovider", file)
    }

    @Test
    fun aPickedTwoPagePdfIsRenderedIntoTwoScannedPages() {
        val ai = ScriptedAiServer(ScriptedAiServer.Answer("PATIENT_NAME: Unknown\nTwo pages."))
        useAiServer(ai.server)
        openScan()
        // A damaged file gives a message instead of closing the app
        pickImage(Uri.fromFile(File(app.cacheDir, "damaged.jpg").apply { writeText("not an image") }))
        assertEquals("Could not open the selected file.", ShadowToast.getTextOfLatestToast())
        pickImage(pdf("two_pages.pdf", 72, 108, Color.BLACK, Color.WHITE))
        waitForText("+1 more")
        click("Analyze Report")
        waitForText("Patient: Unknown")
        // Digs the pages out of the request body: contents[0].parts, keeping only parts with
        // inline_data, whose base64 data is decoded back to bitmaps.
        val pages = JsonParser.parseString(ai.bodies.single()).asJsonObject.getAsJsonArray("contents")[0].asJsonObject
            .getAsJsonArray("parts").mapNotNull { it.asJsonObject.getAsJsonObject("inline_data")?.get("data")?.asString }
            .map { Base64.getDecoder().decode(it).let { jpeg -> BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) } }
        // At 160 dpi a point is 160/72 px, so 72 × 108 pt becomes 160 × 240 px.
        assertEquals(2, pages.size)
        // 72 x 108 points at the test screen's density (160 dpi)
        assertEquals(160 to 240, pages[0].width to pages[0].height)
        // The centre pixel (80, 120) of the black page must be dark and that of the white page
        // light; the margins allow for JPEG artefacts.
        assertTrue(Color.red(pages[0].getPixel(80, 120)) < 40)
        assertTrue(Color.red(pages[1].getPixel(80, 120)) > 215)
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    fun anA4PdfOnADenseScreenBecomesAPageOfAtMost2048Px() {
        // At xxxhdpi (640 dpi) an A4 page of 595 × 842 pt would be about 5289 × 7484 px at screen
        // density, so the app must scale its longer side down to the range checked below.
        openScan()
        pickImage(pdf("a4.pdf", 595, 842, Color.WHITE))
        click("Analyze Report")
        waitForText("Patient: Unknown")
        val page = viewModel().currentScannedImages.value.single()
        // The message shows the actual size if the check fails.
        assertTrue("${page.width} x ${page.height}", maxOf(page.width, page.height) in 2000..2048)
    }

    @Test
    fun withoutFreeScansOrPremiumAnalyzeGoesToPayment() {
        // Zero free scans, reached through the other scan entry point.
        openScan(freeScans = 0, via = "Scan New Report")
        pickImage(jpeg("page.jpg", 40, 40))
        click("Analyze Report")
        waitForText("Select an Unlimited Plan")
        assertEquals("Premium Expired! Please renew.", ShadowToast.getTextOfLatestToast())
        val vm = viewModel()
        assertNull(vm.analysisResult.value)
        // Nothing was analysed, saved or counted.
        assertTrue(vm.history.value.isEmpty() && vm.freeScansLeft.value == 0)
    }

    @Test
    fun firstCtScanIsFreeThenUpiPaymentIsAskedAndACancelRunsNothing() {
        openScan()
        pickImage(jpeg("ct.jpg", 50, 50))
        // The voice button overlaps this control on the 320 dp test screen, so it is clicked by its action.
        compose.onNodeWithText("CT/MRI/X-Ray").performSemanticsAction(SemanticsActions.OnClick)
        click("Enable Premium Mode")
        click("Analyze 1st Scan (Free)")
        waitForText("Patient: Unknown")
        val vm = viewModel()
        assertEquals("CT Scan Report of Unknown", vm.history.value.single().title)
        // The free CT scan does not use up a general free scan.
        assertEquals(AppViewModel.FREE_SCANS, vm.freeScansLeft.value)
        assertTrue(vm.hasUsedFreeCtScan.value)

        clickDescription("Back")
        pickImage(jpeg("ct2.jpg", 50, 50))
        // Once the free CT scan is used, the next one asks for payment first.
        click("Pay ₹21 & Analyze")
        val upi = shadowActivity().nextStartedActivityForResult
        assertTrue(upi.intent.dataString!!.startsWith("upi://pay"))
        answer(upi, Activity.RESULT_CANCELED, null)
        assertEquals("Payment was not successful or was cancelled.", ShadowToast.getTextOfLatestToast())
        assertTrue(vm.transactions.value.isEmpty())
        // The cancelled payment added no second history entry.
        assertEquals(1, vm.history.value.size)
        compose.onNodeWithText("Pay ₹21 & Analyze").assertExists()
    }

    @Test
    fun resultsSwitchToHindiReadAloudShowThePageAndShareAsPdf() {
        openScan()
        pickImage(jpeg("report.jpg", 64, 48))
        click("Analyze Report")
        // No scripted server is set here; whatever result contains this phrase is kept to compare
        // with the spoken text later.
        waitForText("no medical analysis was made", substring = true)
        val english = viewModel().analysisResult.value!!

        click("EN/HI")
        waitForText("HI/EN")
        // U+0915 is a Devanagari letter, so its appearance shows that the Hindi text is on screen.
        compose.waitUntil { compose.onAllNodes(hasText("\u0915", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("no medical analysis", substring = true)).fetchSemanticsNodes().isEmpty())
        click("HI/EN")
        waitForText("no medical analysis was made", substring = true)
        // Toggled to Hindi and straight back before that translation ends, the text stays English
        val toggle = compose.onNodeWithText("EN/HI").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.mainClock.autoAdvance = false
        // With the clock paused, each toggle is applied and given one frame, so the second lands
        // before the first translation finishes.
        repeat(2) { toggle(); Snapshot.sendApplyNotifications(); compose.mainClock.advanceTimeByFrame() }
        compose.mainClock.autoAdvance = true
        waitForText("EN/HI")
        // No Devanagari text may appear once the late translation ends.
        assertTrue(compose.onAllNodes(hasText("\u0915", substring = true)).fetchSemanticsNodes().isEmpty())

        clickDescription("Play/Stop Audio")
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Read-aloud speaks the English result while the English text is shown.
        assertEquals(english, shadowOf(tts).lastSpokenText)

        click("View Scanned Report")
        // The viewer's first page image shows that the scanned pages are displayed.
        compose.waitUntil { compose.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
        clickDescription("Close")

        clickDescription("Share")
        val pdf = File(app.cacheDir, "pdfs/Doctor_Reports_Analysis.pdf")
        // A file that starts with the "%PDF" header shows a PDF was written; the toast is included
        // in the message because a failure is reported that way.
        assertTrue("toast: ${ShadowToast.getTextOfLatestToast()}", pdf.length() > 0 && pdf.readBytes().decodeToString(endIndex = 4) == "%PDF")
        val chooser = shadowActivity().nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is shared as a content Uri of the app's FileProvider, not as a file path.
        assertEquals("content" to "com.fennorio.fileprovider", stream.scheme to stream.authority)
    }
}
