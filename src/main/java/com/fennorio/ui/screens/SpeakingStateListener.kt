/*
 * Clears a shared speaking flag when a text-to-speech utterance finishes or fails. Starting an
 * utterance leaves the flag as it is, so something else must set it to true.
 */
package com.fennorio.ui.screens

import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

class SpeakingStateListener(private val isSpeaking: MutableState<Boolean>) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    override fun onDone(utteranceId: String?) { isSpeaking.value = false }
    override fun onError(utteranceId: String?) { isSpeaking.value = false }
}
