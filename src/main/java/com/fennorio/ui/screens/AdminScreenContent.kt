/*
 * Keeps the admin dashboard's fixed Compose content as top-level lambdas that are built once and
 * then handed to screen slots: a white title, a white back arrow and a bold green export label.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val adminTitle: @Composable () -> Unit = {
    Text("Admin Dashboard", color = Color.White)
}

/**
 * The RowScope receiver lets this lambda fill a slot that takes Row content, such as a button's
 * label.
 */
internal val exportCsvLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Export CSV", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
}

internal val adminBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}
