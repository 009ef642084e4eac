/*
 * Keeps the support screen's fixed title, icons and placeholder as private no-argument composable
 * lambdas, ready to pass into slots that take such content.
 */
package com.fennorio.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val supportTitle = @Composable { Text("Customer Support", color = Color.White, fontWeight = FontWeight.Bold) }
/**
 * The second argument is the content description that accessibility services read aloud.
 */
private val backIcon = @Composable { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }
private val inputPlaceholder = @Composable { Text("Type your issue...", color = Color.Gray) }
private val sendIcon = @Composable { Icon(Icons.Default.Send, "Send", tint = Color.White) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var issue by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = supportTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFC62828))
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Tell us about your issue and we'll reply by email.", color = MaterialTheme.colorScheme.onBackground)
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = issue,
                    onValueChange = { issue = it },
                    placeholder = inputPlaceholder,
                    minLines = 4,
                    modifier = Modifier.weight(1f)
                )
                IconButton(
                    onClick = {
                        if (issue.isBlank()) {
                            Toast.makeText(context, "Please describe your issue.", Toast.LENGTH_SHORT).show()
                        } else {
                            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example")).apply {
                                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@contact.example"))
                                putExtra(Intent.EXTRA_SUBJECT, "Customer Support Request")
                                putExtra(Intent.EXTRA_TEXT, issue)
                            }
                            try {
                                context.startActivity(intent)
                                // Cleared only once the email app has opened, so nothing typed is lost.
                                issue = ""
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(context, "No email app found.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    colors = IconButtonDefaults.iconButtonColors(containerColor = Color(0xFFC62828)),
                    content = sendIcon
                )
            }
        }
    }
}
