/*
 * Provides a gray back label whose RowScope receiver lets it serve as a button's content lambda.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private val backLabel: @Composable RowScope.() -> Unit = {
    Text("Back", color = Color.Gray, fontSize = 16.sp)
}
