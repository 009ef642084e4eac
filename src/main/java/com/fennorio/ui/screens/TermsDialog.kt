/*
 * Defines bold button labels for a terms dialog as private composables with a RowScope receiver,
 * matching the content slot of material3 buttons.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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

/**
 * Shows the Terms of Service. With viewOnly only a Close button is offered; otherwise the user
 * must accept or decline (tapping outside does nothing).
 */
@Composable
fun TermsDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    viewOnly: Boolean = false,
    onClose: () -> Unit = {}
) {
    val red = Color(0xFFC62828)
    AlertDialog(
        onDismissRequest = { if (viewOnly) onClose() },
        title = {
            Text("Terms of Service", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                item(content = ProfileScreenContent.termsText)
            }
        },
        confirmButton = {
            if (viewOnly) {
                Button(
                    onClick = onClose,
                    colors = ButtonDefaults.buttonColors(containerColor = red),
                    content = closeLabel
                )
            } else {
                Button(
                    onClick = onAccept,
                    colors = ButtonDefaults.buttonColors(containerColor = red),
                    content = acceptLabel
                )
            }
        },
        dismissButton = {
            if (!viewOnly) TextButton(onClick = onDecline, content = declineExitLabel)
        }
    )
}
