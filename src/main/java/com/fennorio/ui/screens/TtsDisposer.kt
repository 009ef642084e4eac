/*
 * Compose effect cleanup that stops current speech, then shuts down the TextToSpeech engine.
 */
package com.fennorio.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

internal class TtsDisposer(private val textToSpeech: TextToSpeech) :
    DisposableEffectResult {
    override fun dispose() {
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
