/*
 * Keeps the chat screen's unchanging Compose pieces as top-level lambdas with no parameters, so
 * each one is created once. They are then passed to the title, navigation icon, input placeholder
 * and trailing icon slots instead of being rebuilt at each call site.
 */
package com.fennorio.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val chatTitle: @Composable () -> Unit = {
    Text("Ask AI Doctor", color = Color.White, fontWeight = FontWeight.Bold)
}

internal val chatBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}

internal val chatInputPlaceholder: @Composable () -> Unit = {
    Text(text = "Ask your health question...", color = Color.Gray)
}

/**
 * The content description gives screen readers a spoken label for this icon, which shows no text
 * of its own.
 */
internal val micIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Mic, contentDescription = "Speak", tint = Color(0xFFC62828))
}
