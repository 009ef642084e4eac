// Stand-in for the generative AI client's response types, used because no registry serves the SDK.
package com.google.ai.client.generativeai.type

/** One answer the model offers. */
class Candidate(val content: Content)

/** One model answer, or one chunk of a streamed answer. */
class GenerateContentResponse(
    val candidates: List<Candidate>,
    val promptFeedback: PromptFeedback?
) {
    /** The joined text parts of the first candidate, or null when there are none. */
    val text: String?
        get() = candidates.firstOrNull()?.content?.parts
            ?.filterIsInstance<TextPart>()
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString("") { it.text }
}

class PromptFeedback(val blockReason: BlockReason?)

enum class BlockReason { UNKNOWN, BLOCK_REASON_UNSPECIFIED, SAFETY, OTHER }

/** An error answer from the model service; the message carries the HTTP status and service status. */
class ServerException(message: String) : Exception(message)
