package com.fennorio

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fennorio.data.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J12 Chat with the AI doctor, opened from the bottom bar. */
class ChatTest : AppTestBase() {
    /**
     * The chat screen's only editable field, found by its set-text action instead of a label.
     */
    private val question get() = compose.onNode(hasSetTextAction())

    private fun openChat(apiKey: String = "test-key") {
        launchSignedIn(apiKey = apiKey)
        click("Chat")
        waitForText("Ask AI Doctor")
    }

    private fun ask(text: String) {
        // Replacement, not appending, so text left in the field never joins the next question.
        question.performTextReplacement(text)
        compose.onNodeWithContentDescription("Send message").performClick()
        compose.waitForIdle()
    }

    private fun messages(): List<ChatMessage> = viewModel().chatMessages.value

    @Test
    fun aQuestionGetsTheStreamedReplyInOneMessage() {
        openChat()
        // Surrounding spaces are trimmed before the question is stored and shown.
        ask("  Is 38.5 C a fever?  ")
        // The stand-in server streams its answer in three chunks; they join into one reply.
        waitForText("This is the local AI stand-in; no medical analysis was made.", substring = true)
        compose.onNodeWithText("Is 38.5 C a fever?").assertExists()
        val (asked, reply) = messages()
        assertEquals(ChatMessage("Is 38.5 C a fever?", true), asked)
        assertTrue(reply.text, Regex("PATIENT_NAME: Unknown\n\nYou asked: User question: Is 38\\.5 C a fever\\?\nThis is the local AI stand-in; no medical analysis was made\\.")
            .matches(reply.text) && !reply.isUser)
        // The three streamed chunks add no extra messages: one question, one reply.
        assertEquals(2, messages().size)
    }

    @Test
    fun aBlankQuestionIsNotSentAndTheMicFillsTheField() {
        openChat()
        // A whitespace-only question adds nothing to the message list.
        ask("   ")
        assertEquals(emptyList<ChatMessage>(), messages())

        compose.onNodeWithContentDescription("Speak").performClick()
        val started = shadowActivity().nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // Recognition returns two candidates; only the first fills the field.
        answer(started, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Can I take paracetamol?", "can I take")))
        question.assert(hasText("Can I take paracetamol?"))
    }

    @Test
    fun withoutAKeyTheAnswerAsksForOne() {
        openChat(apiKey = "")
        ask("What is HbA1c?")
        waitForText("Error: Please enter a API Key in the Profile Screen.")
        // Without a key the error is stored as a non-user reply after the question.
        assertEquals(listOf(ChatMessage("What is HbA1c?", true), ChatMessage("Error: Please enter a API Key in the Profile Screen.", false)), messages())
    }
}
