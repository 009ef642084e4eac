/*
 * Builds one chat reply from streamed model responses. The first chunk appends a ChatMessage with
 * empty text and false. Every chunk then extends the caller-owned buffer and rewrites the list's
 * last entry with the whole buffer.
 */
package com.fennorio.ui

import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.fennorio.data.ChatMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessageCollector(
    private val isFirstChunk: Ref.BooleanRef,
    private val viewModel: AppViewModel,
    private val currentText: Ref.ObjectRef<String>
) : FlowCollector<GenerateContentResponse> {
    override suspend fun emit(response: GenerateContentResponse) {
        if (isFirstChunk.element) {
            viewModel._chatMessages.value = viewModel._chatMessages.value + ChatMessage("", false)
            isFirstChunk.element = false
        }
        currentText.element += response.text ?: ""
        // copy sets only the first property to the accumulated text, and all other entries stay
        // unchanged.
        viewModel._chatMessages.value = viewModel._chatMessages.value.mapIndexed { i, msg ->
            if (i == viewModel._chatMessages.value.size - 1) msg.copy(currentText.element) else msg
        }
    }
}
