/*
 * Collects page bitmaps for analysis, either from the ML Kit document scanner or from images and
 * PDFs the user picks, shows the first page as a preview, and on Analyze hands the list to the
 * view model before calling onScanComplete. The scan mode lives in the view model, and three
 * toggles plus a confirmation dialog change it; with no model, local flows with fixed defaults
 * stand in and the toggles do nothing. In "CT/MRI Premium" mode the first analysis is free, and
 * later ones open a UPI payment intent whose result, read by isUpiPaymentSuccessful, decides
 * whether analysis starts. Every other mode is gated by the premium flag and the free scan count.
 */
package com.fennorio.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.fennorio.ui.AppViewModel

/**
 * Stateless apart from the picked pages and the dialog flag; navigation is left to the caller
 * through onBack, onScanComplete and onUpgrade, and all persistent state goes through model when
 * one is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onScanComplete: () -> Unit,
    onUpgrade: () -> Unit = {},
    model: AppViewModel? = null,
    hideBars: Boolean
) {
    val context = LocalContext.current
    // Holds the pages currently chosen. Each successful scan or pick replaces the list instead of
    // adding to it, and because it uses remember rather than saved state, it resets if this screen
    // leaves composition.
    var bitmaps by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    
    // Fall back to local flows when no view model is given
    val freeScans = model?.freeScansLeft?.collectAsState() ?: remember { kotlinx.coroutines.flow.MutableStateFlow(0) }.collectAsState()
    // With no model, this stays false and freeScans stays 0, so Analyze in a normal mode always
    // takes the "Premium Expired" path and calls onUpgrade.
    val isPremium = model?.isPremium?.collectAsState() ?: remember { kotlinx.coroutines.flow.MutableStateFlow(false) }.collectAsState()

    // Helper to launch scanner
    fun launchScanner(context: android.content.Context, launcher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>) {
        // Full scanner mode with gallery import, up to 10 pages, returned as JPEG page URIs that
        // the result callback below decodes.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(10)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        val scanner = GmsDocumentScanning.getClient(options)
        // The cast requires the composition's context to be an Activity; any other context throws
        // ClassCastException here, before the task is even created.
        scanner.getStartScanIntent(context as Activity)
            .addOnSuccessListener { intentSender -> launcher.launch(IntentSenderRequest.Builder(intentSender).build()) }
            .addOnFailureListener { Toast.makeText(context, "Scanner failed to open", Toast.LENGTH_SHORT).show() }
    }

    val scannerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult(),
        onResult = { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A null result or null pages leaves the current selection untouched.
                GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages?.let { pages ->
                    val loadedBitmaps = pages.mapNotNull { page ->
                        try {
                            // ImageDecoder exists from API 28; older devices fall back to the
                            // deprecated MediaStore loader.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                val source = android.graphics.ImageDecoder.createSource(context.contentResolver, page.imageUri)
                                android.graphics.ImageDecoder.decodeBitmap(source)
                            } else {
                                @Suppress("DEPRECATION")
                                android.provider.MediaStore.Images.Media.getBitmap(context.contentResolver, page.imageUri)
                            }
                        } catch (e: Exception) { e.printStackTrace(); null }
                    }
                    // Pages that fail to decode are dropped by mapNotNull. If every page fails,
                    // the previous selection is kept rather than cleared.
                    if (loadedBitmaps.isNotEmpty()) bitmaps = loadedBitmaps
                }
            }
        }
    )

    // Despite its name, this launcher accepts both images and PDFs; the MIME type the resolver
    // reports for each URI picks the branch.
    val pdfLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            val loadedBitmaps = mutableListOf<Bitmap>()
            for (uri in uris) {
                // A null or non-PDF type goes to the image branch, so anything the picker returns
                // that is not a PDF is tried as an image.
                val type = context.contentResolver.getType(uri)
                if (type == "application/pdf") {
                    try {
                        // Nested use blocks close the page, the renderer and the descriptor in
                        // reverse order, even if rendering throws.
                        context.contentResolver.openFileDescriptor(uri, "r")?.use { parcelFileDescriptor ->
                            android.graphics.pdf.PdfRenderer(parcelFileDescriptor).use { renderer ->
                                for (i in 0 until renderer.pageCount) {
                                    // PdfRenderer allows only one open page at a time, so each
                                    // page is closed before the next is opened. Width and height
                                    // are in points, 72 per inch.
                                    renderer.openPage(i).use { page ->
                                        // Render each page at the screen density, but at most 2048 px on its longer side
                                        val dpi = minOf(context.resources.displayMetrics.densityDpi, 2048 * 72 / maxOf(page.width, page.height))
                                        // Worked example for an A4 page of 595 by 842 points on a
                                        // 440 dpi screen: 2048 * 72 / 842 = 175, min(440, 175) =
                                        // 175, giving 595 * 175 / 72 = 1446 by 842 * 175 / 72 =
                                        // 2046 pixels.
                                        val bitmap = android.graphics.Bitmap.createBitmap(
                                            page.width * dpi / 72, 
                                            page.height * dpi / 72, 
                                            android.graphics.Bitmap.Config.ARGB_8888
                                        )
                                        val canvas = android.graphics.Canvas(bitmap)
                                        // A new ARGB_8888 bitmap is transparent and render draws
                                        // only page content, so the white fill keeps page
                                        // backgrounds from showing as transparent in the preview
                                        // and the analysis.
                                        canvas.drawColor(android.graphics.Color.WHITE)
                                        // Null clip and null transform make the renderer scale the
                                        // whole page to fill the bitmap.
                                        page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                        loadedBitmaps.add(bitmap)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception stops the rest of this PDF but keeps the pages already
                        // added, and the loop goes on to the next URI.
                        Toast.makeText(context, "Could not open the selected file.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    try {
                        val bitmap = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            val source = android.graphics.ImageDecoder.createSource(context.contentResolver, uri)
                            android.graphics.ImageDecoder.decodeBitmap(source)
                        } else {
                            @Suppress("DEPRECATION")
                            android.provider.MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                        }
                        loadedBitmaps.add(bitmap)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Could not open the selected file.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Only a non-empty result replaces the selection, so picking files that all fail
            // leaves the old pages in place.
            if (loadedBitmaps.isNotEmpty()) bitmaps = loadedBitmaps
        }
    }

    // The result handler reads bitmaps when the payment app returns, so it uses the pages selected
    // before payment started.
    val upiLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (isUpiPaymentSuccessful(result)) {
            Toast.makeText(context, "Payment Successful!", Toast.LENGTH_SHORT).show()
            // The transaction is recorded as soon as the result counts as paid, before checking
            // that pages exist, so a paid result with no pages is recorded but not analyzed.
            model?.addTransaction("21", "CT/MRI Premium Scan")
            if (bitmaps.isNotEmpty()) {
                model?.analyzeReport(bitmaps)
                onScanComplete()
            }
        } else {
            Toast.makeText(context, "Payment was not successful or was cancelled.", Toast.LENGTH_SHORT).show()
        }
    }

    // Builds a UPI deep link from fixed payee, name and amount values and sends it to one specific
    // payment app rather than showing a chooser.
    fun initiateUniversalUPIPayment(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>, context: android.content.Context) {
        val amount = "21.00"
        val upiId = "payee@example"
        val name = "ExampleMerchant"

        // Only the note (tn) is percent-encoded here; the payee and name values go into the query
        // string exactly as written above.
        val uriStr = "upi://pay?pa=$upiId&pn=$name&am=$amount&cu=INR&tn=CT%20MRI%20Premium%20Scan"
        
        val uri = android.net.Uri.parse(uriStr)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Pinning the package means the launch throws ActivityNotFoundException when that app
            // is missing, which is how the catch below detects it.
            setPackage("com.dreamplug.androidapp") // CRED package name
        }
        
        try {
            launcher.launch(intent)
            // This toast appears only if launch did not throw; the payment outcome arrives later
            // in upiLauncher.
            Toast.makeText(context, "Opening CRED...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // If CRED is not installed, route them to Play Store to install it
            Toast.makeText(context, "Redirecting to install CRED...", Toast.LENGTH_LONG).show()
            try {
                // The market scheme needs an installed store app. Without one, this throws and the
                // web store URL is tried. That second attempt is not caught.
                context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.dreamplug.androidapp")))
            } catch (e2: Exception) {
                context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.dreamplug.androidapp")))
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan", color = Color.White) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        var showPremiumDialog by remember { mutableStateOf(false) }
        // Persistent Scan Mode in ViewModel
        val persistentMode = model?.scanMode?.collectAsState() ?: remember { kotlinx.coroutines.flow.MutableStateFlow("Document Report") }.collectAsState()
        // Read when Analyze is pressed and when the label is built, so once the view model marks
        // the free scan used, both switch to the paid path.
        val hasUsedFreeCt = model?.hasUsedFreeCtScan?.collectAsState() ?: remember { kotlinx.coroutines.flow.MutableStateFlow(false) }.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Mode Toggle Section
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .background(Color(0xFF333333), RoundedCornerShape(24.dp)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each toggle is highlighted by comparing the mode string exactly. In "CT/MRI
                // Premium" mode, none of the three is highlighted.
                Box(modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { model?.setScanMode("Document Report") }
                    .background(if (persistentMode.value == "Document Report") Color(0xFF00C853) else Color.Transparent)
                    .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center) {
                    Text("Report", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                Box(modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { model?.setScanMode("Analyst Prescription") }
                    .background(if (persistentMode.value == "Analyst Prescription") Color(0xFF00C853) else Color.Transparent)
                    .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center) {
                    Text("Prescription", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                Box(modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { model?.setScanMode("Medicine Info") }
                    .background(if (persistentMode.value == "Medicine Info") Color(0xFF00C853) else Color.Transparent)
                    .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center) {
                    Text("Medicine", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Camera Viewfinder
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Only the first page is previewed, cropped to fill; the others are shown as a
                // count.
                if (bitmaps.isNotEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Image(
                            bitmap = bitmaps.first().asImageBitmap(),
                            contentDescription = "Selected Report",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        if (bitmaps.size > 1) {
                            Box(modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(16.dp)
                                .background(Color(0x88000000), CircleShape)
                                .padding(8.dp)) {
                                // For example, three pages show "+2 more".
                                Text("+${bitmaps.size - 1} more", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                } else {
                    // The empty-state frame shown before any page is chosen.
                    Box(modifier = Modifier.fillMaxSize().padding(16.dp).border(2.dp, Color.LightGray, RoundedCornerShape(16.dp)))
                }
                
                // Analyze button
                Button(
                    onClick = {
                        if (persistentMode.value == "CT/MRI Premium") {
                            // The free path needs pages: the free use is marked, then analysis
                            // starts, then navigation. No payment is involved.
                            if (!hasUsedFreeCt.value) {
                                // First CT/MRI Scan is FREE!
                                if (bitmaps.isNotEmpty()) {
                                    model?.markFreeCtScanUsed()
                                    model?.analyzeReport(bitmaps)
                                    onScanComplete()
                                }
                            } else {
                                // Charge ₹21
                                initiateUniversalUPIPayment(upiLauncher, context)
                            }
                        } else {
                            // The expiry check runs first, and isPremium is then read straight
                            // from the model's flow instead of the collected state, so the result
                            // of that check is seen in this same click.
                            model?.checkPremiumExpiry()
                            val isPrem = model?.isPremium?.value ?: false
                            val freeCount = freeScans.value
                            
                            // Example: not premium with 0 free scans left shows the toast and
                            // calls onUpgrade; not premium with 1 left, or premium with any count,
                            // analyzes.
                            if (!isPrem && freeCount <= 0) {
                                Toast.makeText(context, "Premium Expired! Please renew.", Toast.LENGTH_LONG).show()
                                onUpgrade()
                            } else {
                                if (bitmaps.isNotEmpty()) {
                                    model?.analyzeReport(bitmaps)
                                    onScanComplete()
                                }
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp).height(56.dp),
                    enabled = bitmaps.isNotEmpty(),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (persistentMode.value == "CT/MRI Premium") Color(0xFFD50000) else Color(0xFF2E7D32)
                    )
                ) { 
                    // The label follows the same branches as onClick, so the button text always
                    // matches the path a click takes.
                    val btnText = if (persistentMode.value == "CT/MRI Premium") {
                        if (!hasUsedFreeCt.value) "Analyze 1st Scan (Free)" else "Pay ₹21 & Analyze"
                    } else {
                        "Analyze Report"
                    }
                    // The paid label is longer, so it uses a smaller font.
                    Text(btnText, fontWeight = FontWeight.Bold, fontSize = if (persistentMode.value == "CT/MRI Premium" && hasUsedFreeCt.value) 14.sp else 16.sp, color = Color.White) 
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Bottom Controls Row
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Gallery Button
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Column(
                        modifier = Modifier.clickable { 
                            // The two MIME filters let the picker offer both images and PDFs,
                            // which the callback above splits by resolved type.
                            pdfLauncher.launch(arrayOf("image/*", "application/pdf")) 
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "Gallery", modifier = Modifier.size(32.dp), tint = Color.White)
                        Spacer(Modifier.height(4.dp))
                        Text("Image / PDF", color = Color.LightGray, fontSize = 12.sp)
                    }
                }
                
                // Shutter/Capture Button
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .border(4.dp, Color.White, CircleShape)
                        .padding(8.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // Reuses the launcher created above; a failure to open the scanner
                            // shows only a toast.
                            launchScanner(context, scannerLauncher)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(android.R.drawable.ic_menu_camera), "Capture", tint = Color.Black)
                }
                
                // CT/MRI Premium Button
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // This button only opens the dialog; it changes no mode and takes no payment
                    // itself.
                    Column(
                        modifier = Modifier.clickable { showPremiumDialog = true },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(Icons.Filled.Star, contentDescription = "CT/MRI Premium", modifier = Modifier.size(32.dp), tint = Color(0xFFD50000))
                        Spacer(Modifier.height(4.dp))
                        Text("CT/MRI/X-Ray", color = Color(0xFFD50000), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Confirming only sets the mode to "CT/MRI Premium". Any charge happens later, when
        // Analyze is pressed on the paid path.
        if (showPremiumDialog) {
            AlertDialog(
                onDismissRequest = { showPremiumDialog = false },
                title = { Text("Legacy CT and MRI Premium Unlock") },
                text = { Text("Pay ₹199/- to unlock Premium CT and MRI analysis. Only this feature will be available after payment.") },
                confirmButton = {
                    TextButton(onClick = {
                        model?.setScanMode("CT/MRI Premium")
                        showPremiumDialog = false
                    }) { Text("Enable Premium Mode") }
                },
                dismissButton = { TextButton(onClick = { showPremiumDialog = false }) { Text("Cancel") } }
            )
        }
    }
}

/**
 * Reads a UPI app's answer; the Payment screen uses the same rule. The joined response has two
 * spaces even when the app sent no data, so a blank answer is not counted as paid.
 */
internal fun isUpiPaymentSuccessful(result: ActivityResult): Boolean {
        // Gathers everything the payment app returned, namely a "response" extra, the data URI and
        // all extras, into one lowercase string so keyword matches ignore case and where in the
        // intent they appear.
        val data = result.data
        val responseStr = data?.getStringExtra("response") ?: ""
        val dataStr = data?.dataString ?: ""
        // Extras are joined as key=value with the default ", " separator. Example: extras
        // status=SUCCESS and txnId=1 give "status=SUCCESS, txnId=1", which matches "success" and
        // "txn" after lowercasing.
        val extrasStr = data?.extras?.keySet()?.joinToString { "$it=${data.extras?.get(it)}" } ?: ""
        // Example: RESULT_CANCELED with response "Status=FAILURE" matches no success keyword and,
        // although not blank, contains "fail", so it returns false.
        val fullResponse = "$responseStr $dataStr $extrasStr".lowercase()
        
        // Success on RESULT_OK, result code 11 or a success keyword in the response
        return result.resultCode == Activity.RESULT_OK || 
                        result.resultCode == 11 ||
                        fullResponse.contains("success") || 
                        fullResponse.contains("txn") ||
                        fullResponse.contains("submitted") ||
                        (result.resultCode == Activity.RESULT_CANCELED && fullResponse.isNotBlank() && !fullResponse.contains("fail") && !fullResponse.contains("cancel")) ||
                        (result.resultCode == Activity.RESULT_CANCELED && fullResponse.contains("txn"))
}
