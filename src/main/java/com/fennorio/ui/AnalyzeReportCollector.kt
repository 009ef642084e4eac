/*
 * Streams model responses into the analysis result. The caller owns both refs, so the first-chunk
 * flag and the accumulated text persist between emits.
 */
package com.fennorio.ui

import com.google.ai.client.generativeai.type.GenerateContentResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class AnalyzeReportCollector(
    private val isFirstChunk: Ref.BooleanRef,
    private val viewModel: AppViewModel,
    private val currentText: Ref.ObjectRef<String>
) : FlowCollector<GenerateContentResponse> {
    override suspend fun emit(response: GenerateContentResponse) {
        // Only the first chunk ends the analyzing state and clears the previous result, so a new
        // analysis replaces the old text.
        if (isFirstChunk.element) {
            viewModel._isAnalyzing.value = false
            viewModel._analysisResult.value = ""
            isFirstChunk.element = false
        }
        // A chunk with null text appends nothing. The buffer keeps the raw text, so stripping is
        // redone on the whole string at each emit.
        currentText.element += response.text ?: ""
        // Strip out Markdown formatting characters
        viewModel._analysisResult.value = currentText.element
            .replace("*", "")
            .replace("#", "")
    }
}
