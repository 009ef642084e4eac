/*
 * Compose disposable-effect result that ends any speech and releases the text-to-speech engine
 * when disposed.
 */
package com.fennorio.ui.screens

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

class TextToSpeechDisposable(
    private val textToSpeech: TextToSpeech
) : DisposableEffectResult {
    override fun dispose() {
        // Stopping comes before shutdown, which releases the engine.
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
