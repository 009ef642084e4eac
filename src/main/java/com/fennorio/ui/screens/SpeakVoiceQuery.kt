/*
 * Answers a spoken query with Gemini and reads the answer aloud unless muted. It checks the view
 * model's API key and builds a context from up to three history reports. It then sends one prompt
 * and stores the reply in voiceResponse. Any exception becomes an error message, and
 * isProcessingVoice is cleared on every exit.
 */
package com.fennorio.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.google.ai.client.generativeai.GenerativeModel
import com.fennorio.data.ScanReport
import com.fennorio.ui.AppViewModel

internal suspend fun speakVoiceQuery(
    viewModel: AppViewModel,
    spokenText: String,
    historyList: State<List<ScanReport>>,
    voiceResponse: MutableState<String?>,
    isVoiceMuted: State<Boolean>,
    tts: MutableState<TextToSpeech?>,
    isProcessingVoice: MutableState<Boolean>
) {
    try {
        val apiKey = viewModel.apiKey.value
        // A blank key returns early, and the finally block still clears the processing flag.
        if (apiKey.isBlank()) {
            voiceResponse.value = "Error: Please enter a API Key in the Profile Screen."
            return
        }

        val currentHistory = historyList.value
        val context = buildString {
            if (currentHistory.isEmpty()) {
                append("If the user asks about any old files, past reports, or previous scans, you MUST reply with 'File not found' or 'Aapki koi purani report nahi mili'.")
            } else {
                append("The user has the following past reports in their history:\n")
                // Lists only the first three reports, with each summary cut to 100 characters.
                currentHistory.take(3).forEach { 
                    append("Title: ${it.title}, Date: ${it.date}, Summary: ${it.summary.take(100)}\n") 
                }
                append("If they ask about a past report, refer to this.")
            }
        }

        val generativeModel = GenerativeModel(
            modelName = "gemini-3.5-flash", apiKey = apiKey
        )
        
        val prompt = "You are Analysteports AI Document assistant. Answer concisely in Hindi/English.\n\nContext:\n" +
            context + "\n\nUser query: " + spokenText
        
        val response = generativeModel.generateContent(prompt)
        // response.text may be null; voiceResponse then holds null and nothing is spoken.
        voiceResponse.value = response.text
        response.text?.let { msg ->
            if (!isVoiceMuted.value) {
                // Strips markdown markers before speaking, so '**Hi**' becomes 'Hi'.
                val cleanMsg = msg.replace(Regex("[*#_]"), "")
                // QUEUE_FLUSH drops any speech still queued.
                tts.value?.speak(cleanMsg, TextToSpeech.QUEUE_FLUSH, null, null)
            }
        }
    } catch (e: Exception) {
        voiceResponse.value = "Server Error: ${e.message}"
    } finally {
        isProcessingVoice.value = false
    }
}
