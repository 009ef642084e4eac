/*
 * Keeps the support screen's fixed title, icons and placeholder as private no-argument composable
 * lambdas, ready to pass into slots that take such content.
 */
package com.fennorio.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

private val supportTitle = @Composable { Text("Customer Support", color = Color.White, fontWeight = FontWeight.Bold) }
/**
 * The second argument is the content description that accessibility services read aloud.
 */
private val backIcon = @Composable { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }
private val inputPlaceholder = @Composable { Text("Type your issue...", color = Color.Gray) }
private val sendIcon = @Composable { Icon(Icons.Default.Send, "Send", tint = Color.White) }
