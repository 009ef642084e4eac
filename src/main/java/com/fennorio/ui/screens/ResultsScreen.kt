/*
 * Renders the analysis result screen. It collects the view model's result, analysis flag,
 * language, patient name, cost lists and scanned images as state, then shows either a progress
 * spinner or a scrollable report card. A LaunchedEffect keyed on the shown language and the result
 * translates the text between English and Hindi with on-device ML Kit Translation and writes it
 * into translatedResult. That value feeds the share action, text-to-speech and the
 * header-formatted summary. Edits to the patient name and to medicine names go back through the
 * view model, and a full-screen dialog shows the scanned pages with pinch zoom.
 */
package com.fennorio.ui.screens

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.fennorio.R
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.translate

import kotlin.text.Regex

/**
 * Composes the whole results screen from the view model's state flows. onShare receives whatever
 * text is currently held in translatedResult, translated or not, and onBack is wired only to the
 * top bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsScreen(viewModel: AppViewModel, onBack: () -> Unit, onShare: (String) -> Unit, hideBars: Boolean) {
    // Each collectAsState call recomposes the screen when its flow emits. result is null until an
    // analysis text exists, and a new value both resets translatedResult and restarts the
    // translation effect.
    val result by viewModel.analysisResult.collectAsState()
    val isAnalyzing by viewModel.isAnalyzing.collectAsState()
    val userName by viewModel.userName.collectAsState()
    // currentLang is also the remember key for localDisplayLang, so a change of app language
    // discards the on-screen toggle and starts again from the new app language.
    val currentLang by viewModel.selectedLanguage.collectAsState()
    // Language shown on this screen; starts from the app language and can be toggled in the top bar
    var localDisplayLang by remember(currentLang) { mutableStateOf(currentLang) }

    // Keyed on result, so each new result resets the shown text to that result before the effect
    // below runs. While result is null the effect returns at once, and this fixed fallback
    // sentence stays on screen.
    var translatedResult by remember(result) { mutableStateOf(result ?: "Consult Specialist Recommended based on the detected anomalies.") }
    // True while a translation is in flight. It swaps the summary for a progress message and keeps
    // the play button from starting speech.
    var isTranslating by remember { mutableStateOf(false) }

    // Restarts whenever the user toggles the language or a new result arrives. The work runs in
    // Task callbacks rather than suspend calls, so the effect body returns right after starting
    // them. Their outcome lands later, when the callbacks write translatedResult and
    // isTranslating.
    LaunchedEffect(localDisplayLang, result) {
        val currentResult = result ?: return@LaunchedEffect
        
        // Treat the text as Hindi when more than 10% of its characters are Devanagari
        val isHindi = currentResult.count { it.code in 0x0900..0x097F } > currentResult.length * 0.1
        
        // Translates only when the wanted language and the detected script differ: Hindi wanted on
        // text that is not Hindi here, or English wanted on Hindi text in the next branch. Every
        // other pairing shows the result as it is.
        if (localDisplayLang == "Hindi" && !isHindi) {
            isTranslating = true
            try {
                // Builds an English-to-Hindi client. downloadModelIfNeeded fetches the language
                // pack on first use, which is why the placeholder text mentions a download.
                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.ENGLISH)
                    .setTargetLanguage(TranslateLanguage.HINDI)
                    .build()
                // A fresh client for this language pair is obtained on every effect run.
                val translator = Translation.getClient(options)
                translator.downloadModelIfNeeded()
                    .addOnSuccessListener {
                        // chunked splits by character count alone, so a boundary may fall inside a
                        // word or sentence. A 7000-character result gives chunks of 3000, 3000 and
                        // 1000, which are rejoined with no separator.
                        val chunks = currentResult.chunked(3000)
                        val translatedChunks = mutableListOf<String>()
                        var hasError = false
                        var errorMsg = ""
                        
                        // Chunks are translated one after another, each started from the previous
                        // chunk's callback, so translatedChunks always stays in source order. A
                        // failed chunk keeps its source text in place, and errorMsg keeps only the
                        // last failure's message. The result is published only after the last
                        // index, and a run whose language has since been toggled away stops
                        // without publishing.
                        fun translateChunk(index: Int) {
                            if (localDisplayLang != "Hindi") return
                            if (index >= chunks.size) {
                                // Worked case: with three chunks where only the second fails, the
                                // shown text is translated chunk one, untranslated chunk two and
                                // translated chunk three, followed by the partial-failure note.
                                translatedResult = if (hasError) translatedChunks.joinToString("") + "\n\n[Translation partially failed: $errorMsg]"
                                                   else translatedChunks.joinToString("")
                                isTranslating = false
                                return
                            }
                            translator.translate(chunks[index])
                                .addOnSuccessListener {
                                    translatedChunks.add(it)
                                    translateChunk(index + 1)
                                }
                                .addOnFailureListener {
                                    hasError = true
                                    errorMsg = it.message ?: "Unknown error"
                                    translatedChunks.add(chunks[index])
                                    translateChunk(index + 1)
                                }
                        }
                        translateChunk(0)
                    }
                    .addOnFailureListener { e ->
                        translatedResult = "$currentResult\n\n[Translation Engine Error: ${e.message}]"
                        // If the language pack cannot be downloaded, the untranslated result is
                        // shown with the engine's error message appended, and the placeholder is
                        // cleared.
                        isTranslating = false
                    }
            } catch (e: Exception) {
                // Catches only exceptions thrown synchronously while building the client or
                // starting the download. Failures inside the asynchronous tasks arrive through the
                // failure listeners above instead.
                translatedResult = "$currentResult\n\n[Translation Error: Failed to initialize translation module (${e.message})]"
                isTranslating = false
            }
        } else if (localDisplayLang == "English" && isHindi) {
            // Mirrors the Hindi branch with source and target swapped. Hindi text is translated to
            // English using the same 3000-character chunking, the same ordered callback chain and
            // the same error notes.
            isTranslating = true
            try {
                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.HINDI)
                    .setTargetLanguage(TranslateLanguage.ENGLISH)
                    .build()
                val translator = Translation.getClient(options)
                translator.downloadModelIfNeeded()
                    .addOnSuccessListener {
                        val chunks = currentResult.chunked(3000)
                        val translatedChunks = mutableListOf<String>()
                        var hasError = false
                        var errorMsg = ""
                        
                        fun translateChunk(index: Int) {
                            // In this chain the guard is English, so a toggle to Hindi while
                            // chunks are pending ends this run.
                            if (localDisplayLang != "English") return
                            if (index >= chunks.size) {
                                translatedResult = if (hasError) translatedChunks.joinToString("") + "\n\n[Translation partially failed: $errorMsg]"
                                                   else translatedChunks.joinToString("")
                                isTranslating = false
                                return
                            }
                            translator.translate(chunks[index])
                                .addOnSuccessListener {
                                    translatedChunks.add(it)
                                    translateChunk(index + 1)
                                }
                                .addOnFailureListener {
                                    hasError = true
                                    errorMsg = it.message ?: "Unknown error"
                                    translatedChunks.add(chunks[index])
                                    translateChunk(index + 1)
                                }
                        }
                        translateChunk(0)
                    }
                    .addOnFailureListener { e ->
                        translatedResult = "$currentResult\n\n[Translation Engine Error: ${e.message}]"
                        isTranslating = false
                    }
            } catch (e: Exception) {
                translatedResult = "$currentResult\n\n[Translation Error: Failed to initialize translation module (${e.message})]"
                isTranslating = false
            }
        } else {
            // No translation is needed, so the result is shown as it came. This also clears any
            // translation error text or placeholder left over from an earlier run.
            translatedResult = currentResult
            isTranslating = false
        }
    }

    // The top bar holds the logo title, the language toggle, the back arrow and the share action.
    // The body below depends on isAnalyzing.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { 
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(id = R.drawable.app_logo),
                                contentDescription = "Logo",
                                modifier = Modifier.size(24.dp).clip(CircleShape)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "DOCTOREPORTS", 
                                color = Color.White, 
                                fontSize = 16.sp, 
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // Flips the shown language between English and Hindi only. Any other
                        // starting language becomes English on the first tap, and each flip
                        // restarts the translation effect.
                        TextButton(
                            onClick = { localDisplayLang = if (localDisplayLang == "English") "Hindi" else "English" },
                            modifier = Modifier.height(24.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            // The label puts the current language first: EN/HI while English is
                            // shown, HI/EN otherwise.
                            Text(
                                text = if (localDisplayLang == "English") "EN/HI" else "HI/EN",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                navigationIcon = { 
                    IconButton(onClick = onBack) { 
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) 
                    } 
                },
                actions = {
                    IconButton(onClick = { onShare(translatedResult) }) { Icon(Icons.Default.Share, "Share", tint = Color.White) }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        val context = LocalContext.current
        // Controls the one-time tip dialog and is set from the saved preference in the effect
        // below.
        var showEditTutorial by remember { mutableStateOf(false) }

        // Text-to-speech engine and playback state for reading the summary aloud
        val ttsInstance = remember { mutableStateOf<TextToSpeech?>(null) }
        // Drives the play/stop icon. It is set true when speech is requested and back to false by
        // the stop tap or by the utterance listener.
        val isPlaying = remember { mutableStateOf(false) }

        // Keyed on Unit, so one engine is created when this content enters composition and is
        // stopped and shut down when it leaves. A new composition after that builds a new engine.
        DisposableEffect(Unit) {
            val tts = TextToSpeech(context) { }
            // onDone and onError reset isPlaying, so the icon returns to play when the summary
            // finishes or speech fails. onStart does nothing because isPlaying is already set when
            // speak is requested.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                override fun onDone(utteranceId: String?) {
                    isPlaying.value = false
                }

                override fun onError(utteranceId: String?) {
                    isPlaying.value = false
                }
            })
            // Held in state so the play button's click handler reaches this same engine instance.
            ttsInstance.value = tts
            onDispose {
                tts.stop()
                tts.shutdown()
            }
        }

        // Runs once on entry and opens the tip only if the has_seen_edit_tutorial flag has never
        // been written.
        LaunchedEffect(Unit) {
            val prefs = context.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("has_seen_edit_tutorial", false)) {
                showEditTutorial = true
            }
        }

        if (showEditTutorial) {
            // Tapping outside only hides the dialog for now. Only the Got it button writes the
            // flag, so a tip dismissed that way shows again the next time this screen is composed.
            AlertDialog(
                onDismissRequest = { showEditTutorial = false },
                confirmButton = {
                    TextButton(onClick = {
                        context.getSharedPreferences("fennorio_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_seen_edit_tutorial", true).apply()
                        showEditTutorial = false
                    }) {
                        Text("Got it")
                    }
                },
                title = { Text("Quick Tip", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) },
                text = { Text("If OCR made a mistake, click the pencil ✏️ next to the Patient Name to correct it quickly.") }
            )
        }

        // While analysis runs, a spinner replaces the whole report, so none of the report state
        // below is composed.
        if (isAnalyzing) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("AI is analyzing the report...", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // Scrollable report body. One white card holds the name, summary, costs and image
            // button, followed by a bottom spacer.
            Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
                Card(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                        Text("DOCTOREPORTS", color = Color(0xFF222222), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(modifier = Modifier.height(8.dp))
                        Divider(color = Color.LightGray)
                        Spacer(modifier = Modifier.height(16.dp))
                        
                        // tempPatientName is a draft copied from the current name when the pencil
                        // is tapped. The stored name changes only when the check icon is pressed.
                        val currentPatientName by viewModel.currentPatientName.collectAsState()
                        var isEditingPatientName by remember { mutableStateOf(false) }
                        var tempPatientName by remember { mutableStateOf("") }
                        // Text starting with Error: hides the name row and its spacing entirely.
                        if (!translatedResult.startsWith("Error:")) {
                            if (isEditingPatientName) {
                                // On save, a blank draft becomes Patient. The name is written both
                                // to the view model's patient name and to the current report
                                // through updateCurrentReport before edit mode is left.
                                OutlinedTextField(
                                    value = tempPatientName,
                                    onValueChange = { tempPatientName = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Patient Name") },
                                    trailingIcon = {
                                        IconButton(onClick = {
                                            val finalName = tempPatientName.ifBlank { "Patient" }
                                            viewModel.setPatientName(finalName)
                                            viewModel.updateCurrentReport(nameCorrected = finalName)
                                            isEditingPatientName = false
                                        }) {
                                            Icon(Icons.Default.Check, "Save", tint = MaterialTheme.colorScheme.primary)
                                        }
                                    },
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = Color(0xFF222222),
                                        unfocusedTextColor = Color(0xFF222222),
                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                        unfocusedBorderColor = Color.Gray,
                                        focusedLabelColor = MaterialTheme.colorScheme.primary,
                                        unfocusedLabelColor = Color.Gray
                                    )
                                )
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    // A null name is shown as Unknown.
                                    Text(
                                        "Patient: ${currentPatientName ?: "Unknown"}",
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    IconButton(onClick = { 
                                        tempPatientName = currentPatientName ?: ""
                                        isEditingPatientName = true
                                    }, modifier = Modifier.size(24.dp)) {
                                        Icon(Icons.Default.Edit, "Edit", tint = Color.Gray)
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                        }

                        Spacer(modifier = Modifier.height(16.dp))
                        
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = "SUMMARY:", 
                                color = Color(0xFF222222), 
                                fontSize = 16.sp, 
                                fontWeight = FontWeight.Bold
                            )
                            // Toggles speech. A tap while playing stops the engine. Otherwise it
                            // speaks only when there is non-blank text and no translation is
                            // pending, so older text is not read while a new translation runs.
                            IconButton(onClick = {
                                if (isPlaying.value) {
                                    ttsInstance.value?.stop()
                                    isPlaying.value = false
                                } else {
                                    if (translatedResult.isNotBlank() && !isTranslating) {
                                        // Strip out headers so it doesn't read "EXPLANATION:" out loud
                                        var textToSpeak = translatedResult
                                        // When a known heading is present, only its main section
                                        // is spoken. substringAfter keeps what follows the
                                        // heading, and each substringBefore cuts at a later
                                        // heading, returning the text unchanged when that heading
                                        // is absent. Example: EXPLANATION: A DIET & TIPS: B
                                        // becomes A with its surrounding spaces. Text with none of
                                        // the three headings is read whole.
                                        if (textToSpeak.contains("EXPLANATION:")) textToSpeak = textToSpeak.substringAfter("EXPLANATION:").substringBefore("DIET & CARE TIPS").substringBefore("DIET & TIPS").substringBefore("DISCLAIMER")
                                        else if (textToSpeak.contains("WHAT IT IS:")) textToSpeak = textToSpeak.substringAfter("WHAT IT IS:").substringBefore("ESTIMATED PRICE").substringBefore("DISCLAIMER")
                                        else if (textToSpeak.contains("SIMPLIFIED BREAKDOWN:")) textToSpeak = textToSpeak.substringAfter("SIMPLIFIED BREAKDOWN:").substringBefore("IMMEDIATE RECOMMENDATIONS").substringBefore("DISCLAIMER")
                                        // Chooses the speech locale by substring match on the
                                        // shown language name. Anything unmatched, English
                                        // included, uses en-IN.
                                        val locale = when {
                                            localDisplayLang.contains("Hindi") -> java.util.Locale("hi", "IN")
                                            localDisplayLang.contains("French") -> java.util.Locale("fr", "FR")
                                            localDisplayLang.contains("Arabic") -> java.util.Locale("ar")
                                            localDisplayLang.contains("Chinese") -> java.util.Locale("zh", "CN")
                                            else -> java.util.Locale("en", "IN")
                                        }
                                        // QUEUE_FLUSH replaces whatever the engine is still
                                        // speaking. The utterance id is passed back to the
                                        // progress listener, which does not use it.
                                        ttsInstance.value?.setLanguage(locale)
                                        ttsInstance.value?.speak(textToSpeak, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "summary_audio")
                                        // Set right after the request. The listener clears it on
                                        // completion or error.
                                        isPlaying.value = true
                                    }
                                }
                            }, modifier = Modifier.size(42.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), CircleShape)) {
                                Icon(
                                    imageVector = if (isPlaying.value) Icons.Default.Close else Icons.Default.PlayArrow,
                                    contentDescription = "Play/Stop Audio",
                                    modifier = Modifier.size(28.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Reflows the summary for display in four steps. It inserts line breaks
                        // before known English and Devanagari headings, turns every hyphen-space
                        // into a bullet on a new line, collapses runs of three or more newlines to
                        // two, and trims. Example: a blank line already before DISCLAIMER: gains
                        // two more newlines, giving four, which the regex folds back to two.
                        // BENEFITS: - a - b becomes a heading line followed by two bullet lines.
                        val formattedResult = translatedResult
                            .replace("चिकित्सा का नाम:", "\n\nचिकित्सा का नाम:")
                            .replace("यह क्या है:", "\nयह क्या है:")
                            .replace("लाभ:", "\nलाभ:")
                            .replace("विकल्प:", "\nविकल्प:")
                            .replace("अनुमानित मूल्य:", "\nअनुमानित मूल्य:")
                            .replace("साइड इफेक्ट्स", "\nसाइड इफेक्ट्स")
                            .replace("कैसे उपयोग करें:", "\nकैसे उपयोग करें:")
                            .replace("अस्वीकरण:", "\n\nअस्वीकरण:")
                            .replace("MEDICINE NAME:", "\n\nMEDICINE NAME:")
                            .replace("WHAT IT IS:", "\nWHAT IT IS:")
                            .replace("BENEFITS:", "\nBENEFITS:")
                            .replace("SUBSTITUTES:", "\nSUBSTITUTES:")
                            .replace("ESTIMATED PRICE:", "\nESTIMATED PRICE:")
                            .replace("SIDE EFFECTS", "\nSIDE EFFECTS")
                            .replace("HOW TO USE:", "\nHOW TO USE:")
                            .replace("DISCLAIMER:", "\n\nDISCLAIMER:")
                            .replace("EXPLANATION:", "\n\nEXPLANATION:")
                            .replace("DIET & TIPS:", "\n\nDIET & TIPS:")
                            .replace("MEDICINES PRESCRIBED:", "\n\nMEDICINES PRESCRIBED:")
                            .replace("LAB TESTS PRESCRIBED:", "\n\nLAB TESTS PRESCRIBED:")
                            .replace("TOTAL ESTIMATED COST:", "\n\nTOTAL ESTIMATED COST:")
                            .replace("- ", "\n• ")
                            .replace(Regex("\n{3,}"), "\n\n")
                            .trim()

                        // While a translation is pending, a fixed progress message replaces the
                        // summary.
                        Text(
                            text = if (isTranslating) "Translating... (Downloading language pack if first time)" else formattedResult, 
                            color = Color(0xFF333333), 
                            fontSize = 14.sp, 
                            lineHeight = 22.sp
                        )

                        Spacer(modifier = Modifier.height(32.dp))
                        
                        // INTERACTIVE PRICING CARD
                        val labTests by viewModel.labTests.collectAsState()
                        val medicines by viewModel.medicines.collectAsState()
                        
                        // Holds the name, not the index, of the medicine being edited; null means
                        // no row is in edit mode. If two medicines share a name, both rows show
                        // the editor at once.
                        var editingMedicine by remember { mutableStateOf<String?>(null) }
                        var tempMedicineName by remember { mutableStateOf("") }

                        // Totals are recomputed from the lists on every recomposition, and the
                        // grand total below is their sum. Example: lab costs of 200 and 0 plus one
                        // medicine at 50 give labTotal 200, medicineTotal 50 and a shown total of
                        // INR 250.
                        val labTotal = labTests.sumOf { it.estimatedCost }
                        val medicineTotal = medicines.sumOf { it.estimatedCost }

                        // The card appears when either total is positive or any medicine exists. A
                        // medicine list whose costs are all zero still shows for editing, while
                        // lab tests costing nothing do not show the card on their own.
                        if (labTotal > 0 || medicineTotal > 0 || medicines.isNotEmpty()) {
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF9C4)),
                                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                            ) {
                                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                                    Text("ESTIMATED COSTS & MEDICINES", color = Color(0xFF222222), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                    Spacer(modifier = Modifier.height(12.dp))

                                    if (labTotal > 0) {
                                        Text("LAB TESTS:", color = Color.DarkGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        // Only lab tests with a positive cost are listed, although
                                        // labTotal already counts every test.
                                        labTests.filter { it.estimatedCost > 0 }.forEach { test ->
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                Text("- ${test.name}", color = Color.DarkGray, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(end = 8.dp))
                                                Text("INR ${test.estimatedCost}", color = Color.DarkGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                        Spacer(modifier = Modifier.height(8.dp))
                                    }

                                    if (medicines.isNotEmpty()) {
                                        Text("MEDICINES (Editable):", color = Color.DarkGray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        medicines.forEach { med ->
                                            if (editingMedicine == med.name) {
                                                // On save, a blank draft keeps the old name. The
                                                // first entry with a matching name is replaced by a
                                                // new Medicine at the same cost. The names then go
                                                // to updateCurrentReport joined by newline-dash (A
                                                // and B give A, newline, -B, with no dash before the
                                                // first), the new list goes to updateMedicines, and
                                                // edit mode is left.
                                                OutlinedTextField(
                                                    value = tempMedicineName,
                                                    onValueChange = { tempMedicineName = it },
                                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                                    textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFF222222)),
                                                    trailingIcon = {
                                                        IconButton(onClick = {
                                                            val newName = tempMedicineName.ifBlank { med.name }
                                                            val newList = medicines.toMutableList().apply {
                                                                set(indexOfFirst { it.name == med.name }, AppViewModel.Medicine(newName, med.estimatedCost))
                                                            }
                                                            viewModel.updateCurrentReport(medicinesCorrectedText = newList.joinToString("\n-") { it.name })
                                                            viewModel.updateMedicines(newList)
                                                            editingMedicine = null
                                                        }) {
                                                            Icon(Icons.Default.Check, contentDescription = "Save", tint = Color.Black)
                                                        }
                                                    },
                                                    singleLine = true
                                                )
                                            } else {
                                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                                    // Starting an edit seeds the draft with the
                                                    // medicine's current name.
                                                    IconButton(onClick = { editingMedicine = med.name; tempMedicineName = med.name }, modifier = Modifier.size(20.dp)) {
                                                        Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.Gray, modifier = Modifier.size(16.dp))
                                                    }
                                                    Spacer(modifier = Modifier.width(8.dp))
                                                    Text("- ${med.name}", color = Color.DarkGray, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(end = 8.dp))
                                                    Text("INR ${med.estimatedCost}", color = Color.DarkGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                                }
                                            }
                                        }
                                    }

                                    Divider(modifier = Modifier.padding(vertical = 8.dp), color = Color.Gray)

                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("Total Estimated Cost:", color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        Text(
                                            "INR ${labTotal + medicineTotal}", 
                                            color = MaterialTheme.colorScheme.primary, 
                                            fontSize = 18.sp, 
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "* These are AI estimated costs. Actual costs may vary depending on the pharmacy or diagnostic center.", 
                                color = Color.Gray, 
                                fontSize = 10.sp, 
                                lineHeight = 12.sp
                            )
                            Spacer(modifier = Modifier.height(32.dp))
                        }

                        var showFullImage by remember { mutableStateOf(false) }
                        
                        // Opens the full-screen page viewer. The button label is passed through
                        // translate with the shown language.
                        Button(
                            onClick = { showFullImage = true },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                        ) {
                            Text("View Scanned Report".translate(localDisplayLang), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }

                        // Image state is collected only while the viewer is open. In-memory
                        // scanned bitmaps take priority over saved image URLs. When both lists are
                        // empty, the viewer falls back to the last scanned bitmap, and then to a
                        // message.
                        if (showFullImage) {
                            val images by viewModel.currentScannedImages.collectAsState()
                            val savedReportImages by viewModel.currentReportImageUrls.collectAsState()
                            // With usePlatformDefaultWidth set to false, the dialog can fill the
                            // whole screen.
                            Dialog(
                                onDismissRequest = { showFullImage = false },
                                properties = DialogProperties(usePlatformDefaultWidth = false)
                            ) {
                                Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.onBackground), contentAlignment = Alignment.Center) {
                                    if (images.isNotEmpty() || savedReportImages.isNotEmpty()) {
                                        // The page count follows whichever source is used: three
                                        // bitmaps and five URLs give three pages, all drawn from
                                        // the bitmaps.
                                        val pageCount = if (images.isNotEmpty()) images.size else savedReportImages.size
                                        androidx.compose.foundation.lazy.LazyColumn(
                                            modifier = Modifier.fillMaxSize()
                                        ) {
                                            // Each item remembers its own zoom and pan state, so
                                            // zooming one page leaves the others unchanged.
                                            items(pageCount) { index ->
                                                if (images.isNotEmpty()) {
                                                    var scale by remember { mutableFloatStateOf(1f) }
                                                    var offset by remember { mutableStateOf(Offset.Zero) }
                                                    // A single page fills the list's height. When there
                                                    // are several pages, each is 600 to 800 dp tall so
                                                    // the list scrolls.
                                                    Image(
                                                        bitmap = images[index].asImageBitmap(),
                                                        contentDescription = "Page ${index + 1}",
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .then(if (pageCount == 1) Modifier.fillParentMaxHeight() else Modifier.heightIn(min = 600.dp, max = 800.dp))
                                                            .pointerInput(Unit) {
                                                                // Zoom is clamped to 1 to 5 times, and pan is
                                                                // multiplied by the current zoom. Each offset axis
                                                                // has only a lower bound of -300 times (scale - 1),
                                                                // so at scale 1 it cannot go below 0 and at scale 3
                                                                // not below -600.
                                                                detectTransformGestures { _, pan, zoom, _ ->
                                                                    scale = (scale * zoom).coerceIn(1f, 5f)
                                                                    offset = Offset(
                                                                        (offset.x + pan.x * scale).coerceAtLeast(-300f * (scale - 1)),
                                                                        (offset.y + pan.y * scale).coerceAtLeast(-300f * (scale - 1))
                                                                    )
                                                                }
                                                            }
                                                            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
                                                        contentScale = ContentScale.Fit
                                                    )
                                                } else {
                                                    // Saved pages are loaded by Coil from their URLs.
                                                    // With several pages, each is at least 600 dp tall,
                                                    // with no upper limit.
                                                    coil.compose.AsyncImage(
                                                        model = savedReportImages[index],
                                                        contentDescription = "Historical Page ${index + 1}",
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .then(if (pageCount == 1) Modifier.fillParentMaxHeight() else Modifier.heightIn(min = 600.dp)),
                                                        contentScale = ContentScale.Fit
                                                    )
                                                }
                                                Spacer(modifier = Modifier.height(16.dp))
                                            }
                                        }
                                    } else {
                                        // Falls back to the single last scanned bitmap, with the
                                        // same zoom clamp as the pages but a pan bound of -500
                                        // times (scale - 1). A null bitmap shows the text message
                                        // instead.
                                        val lastImg by viewModel.lastScannedImage.collectAsState()
                                        lastImg?.let { bitmap ->
                                            var scale by remember { mutableFloatStateOf(1f) }
                                            var offset by remember { mutableStateOf(Offset.Zero) }
                                            Image(
                                                bitmap = bitmap.asImageBitmap(),
                                                contentDescription = "Original Report",
                                                modifier = Modifier.fillMaxSize()
                                                    .pointerInput(Unit) {
                                                        detectTransformGestures { _, pan, zoom, _ ->
                                                            scale = (scale * zoom).coerceIn(1f, 5f)
                                                            offset = Offset(
                                                                (offset.x + pan.x * scale).coerceAtLeast(-500f * (scale - 1)),
                                                                (offset.y + pan.y * scale).coerceAtLeast(-500f * (scale - 1))
                                                            )
                                                        }
                                                    }
                                                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
                                            )
                                        } ?: Text("No image available for this report.", color = Color.White)
                                    }
                                    
                                    // Declared after the content, so it is drawn over the image in
                                    // the top-right corner.
                                    IconButton(onClick = { showFullImage = false }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).background(Color(0x88000000), CircleShape)) {
                                        Icon(Icons.Default.Close, "Close", tint = Color.White)
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(100.dp))
            }
        }
    }
}

/**
 * Draws the page at index, taken from the bitmap list when that list has entries and from the URL
 * list otherwise. A divider is added below every page except the last. pageCount only decides the
 * divider: with 3 pages, indexes 0 and 1 get one. The index must be valid for whichever list is
 * used.
 */
@androidx.compose.runtime.Composable
fun ReportPageItem(
    pageCount: Int,
    bitmaps: State<List<android.graphics.Bitmap>>,
    urls: State<List<String>>,
    index: Int
) {
    // Zoom and pan state for this page, kept across recompositions. Unlike the dialog viewer,
    // scale and offset here have no bounds.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Each page is between 400 and 800 dp tall, whichever source draws it.
    val minHeightDp = 400.dp
    val maxHeightDp = 800.dp
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = minHeightDp, max = maxHeightDp)
        // Pinch to zoom and drag to pan the page
        .pointerInput(Unit) {
            // Each gesture multiplies scale by the zoom factor and adds the raw pan, so two
            // pinches of 1.5 give scale 2.25.
            detectTransformGestures { _, pan, zoom, _ ->
                scale.floatValue = scale.floatValue * zoom
                offset.value = offset.value + pan
            }
        }
        .then(Modifier.graphicsLayer(
            scaleX = scale.value,
            scaleY = scale.value,
            translationX = offset.value.x,
            translationY = offset.value.y
        ))

    // Bitmaps take priority whenever their list is non-empty, as in the dialog viewer.
    if (bitmaps.value.isNotEmpty()) {
        Image(
            bitmap = bitmaps.value[index].asImageBitmap(),
            contentDescription = "Report Page ${index + 1}",
            modifier = modifier
        )
    } else {
        AsyncImage(
            model = urls.value[index],
            contentDescription = "Report Page ${index + 1}",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
    if (index < pageCount - 1) {
        Divider(
            modifier = Modifier.padding(vertical = 16.dp),
            thickness = 2.dp,
            color = Color.Gray
        )
    }
}
