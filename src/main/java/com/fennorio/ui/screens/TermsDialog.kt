/*
 * Defines bold button labels for a terms dialog as private composables with a RowScope receiver,
 * matching the content slot of material3 buttons.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Gray text sets this label apart from the white accept label.
 */
private val declineExitLabel: @Composable RowScope.() -> Unit = {
    Text("Decline & Exit", color = Color.Gray, fontWeight = FontWeight.Bold)
}

private val acceptLabel: @Composable RowScope.() -> Unit = {
    Text("I Accept", color = Color.White, fontWeight = FontWeight.Bold)
}

private val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = Color.White, fontWeight = FontWeight.Bold)
}
