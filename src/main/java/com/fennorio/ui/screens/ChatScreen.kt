/*
 * Shows the chat with the assistant: messages come from the view model's chatMessages flow and are
 * drawn as bubbles in a scrolling list, with a text field and a send button below. Sending hands
 * the trimmed text to sendChatMessage, which appends the question to that flow, so the screen
 * itself holds only the unsent input. A microphone button in the field starts the platform speech
 * recognizer and puts its first result into the field.
 */
package com.fennorio.ui.screens

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.fennorio.data.ChatMessage
import com.fennorio.ui.AppViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val messages by viewModel.chatMessages.collectAsState()
    // remember keeps the unsent text across recompositions.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    val speechLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used, and it replaces the field's text; a
            // cancelled recognition leaves the text unchanged.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { input = it }
        }
    }

    // Keep the newest message in view, including while a reply streams in
    LaunchedEffect(messages) {
        // The effect restarts whenever a new list is emitted, which the view model does on every
        // appended message. messages.size - 1 is the last index, and an empty list is skipped
        // because -1 is not a valid index.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = chatTitle,
                navigationIcon = { IconButton(onClick = onBack, content = chatBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFC62828))
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // weight(1f) gives the list all the height the input row does not use, which keeps the
            // row at the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(messages) { message -> ChatBubble(message) }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = chatInputPlaceholder,
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                }
                                try {
                                    // launch throws when no app on the device handles speech
                                    // recognition; the exception becomes a short toast.
                                    speechLauncher.launch(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Voice input not supported on this device.", Toast.LENGTH_SHORT).show()
                                }
                            },
                            content = micIcon
                        )
                    },
                    modifier = Modifier.weight(1f)
                )
                // Blank input is neither sent nor cleared. Sent text is trimmed, and the field
                // empties only after the message is handed over.
                IconButton(onClick = {
                    if (input.isNotBlank()) {
                        viewModel.sendChatMessage(input.trim())
                        input = ""
                    }
                }) {
                    Icon(Icons.Default.Send, contentDescription = "Send message", tint = Color(0xFFC62828))
                }
            }
        }
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    // User messages sit on the right in red; replies sit on the left in the theme's surface
    // variant colours.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start
    ) {
        // clip comes before background so the fill follows the rounded corners, and padding after
        // it insets the text within a bubble at most 280 dp wide.
        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.isUser) Color(0xFFC62828) else MaterialTheme.colorScheme.surfaceVariant)
                .padding(12.dp)
        ) {
            Text(
                message.text,
                color = if (message.isUser) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
