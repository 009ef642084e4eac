/*
 * Shows and edits the user's profile and settings, reading every value from AppViewModel flows
 * through collectAsState and writing changes back only through its setter calls, so each write
 * returns as new state and recomposes the screen. Local remembered flags drive the name and email
 * edit mode and three dialogs. The dialogs are composed after the Scaffold, outside its scrolling
 * column, and each one closes by resetting its own flag. Fixed texts and labels come from
 * ProfileScreenContent, while most other strings pass through translate with the collected
 * language.
 */
package com.fennorio.ui.screens

import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import com.fennorio.ui.AppViewModel
import com.fennorio.ui.translate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each entry is both the label drawn beside a radio button and the exact value passed to
 * setLanguage, so a radio shows as selected only when the collected language equals one of these
 * strings character for character.
 */
private val profileLanguages = listOf("English", "Hindi", "French", "Arabic", "Chinese")

/**
 * Back, support and logout are callbacks, so navigation stays with the caller; this function
 * itself only flips local flags and calls view-model setters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onLogout: () -> Unit
) {
    // Held for the Toast shown after the API key is saved.
    val context = LocalContext.current
    val lang by viewModel.selectedLanguage.collectAsState()
    val userName by viewModel.userName.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    val profilePicUri by viewModel.profilePicUri.collectAsState()
    val isDarkTheme by viewModel.isDarkTheme.collectAsState()
    val apiKey by viewModel.apiKey.collectAsState()
    val isPremium by viewModel.isPremium.collectAsState()
    val premiumExpiry by viewModel.premiumExpiry.collectAsState()
    val freeScansLeft by viewModel.freeScansLeft.collectAsState()
    // Each collectAsState stays subscribed while this composable is in composition, and a new
    // value recomposes the parts that read it.
    val transactions by viewModel.transactions.collectAsState()

    // The edit fields start empty and are filled from the current name and email only when the
    // edit icon is pressed, so they never show text left over from an earlier edit.
    var isEditing by remember { mutableStateOf(false) }
    var editName by remember { mutableStateOf("") }
    var editEmail by remember { mutableStateOf("") }
    // Keyed on apiKey: when the stored key changes, the field is reset to it, and anything typed
    // but not saved is discarded.
    var apiKeyInput by remember(apiKey) { mutableStateOf(apiKey) }
    // Each flag shows one of the dialogs composed after the Scaffold and is reset by that dialog's
    // own buttons and dismiss request.
    var showTransactions by remember { mutableStateOf(false) }
    var showTerms by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }

    // GetContent opens the system content picker; a null uri means the user backed out, and then
    // the stored picture is left as it is.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setProfilePicUri(uri.toString())
    }

    // One red shared by the save buttons, the selected radio, the history button and the sign-out
    // border.
    val red = Color(0xFFC62828)

    Scaffold(
        topBar = {
            TopAppBar(
                title = ProfileScreenContent.profileTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ProfileScreenContent.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Profile picture; tapping it picks a new one
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { imagePicker.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // isNullOrBlank treats both no picture and an empty string as unset, and both fall
                // back to the person icon.
                if (!profilePicUri.isNullOrBlank()) {
                    // AsyncImage loads from the stored uri string; Crop fills the circular box and
                    // trims whatever overflows it.
                    AsyncImage(
                        model = profilePicUri,
                        contentDescription = "Profile Picture",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = "Profile Picture",
                        modifier = Modifier.size(60.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Name and email
            if (isEditing) {
                OutlinedTextField(
                    value = editName,
                    onValueChange = { editName = it },
                    label = { Text("Name".translate(lang)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = editEmail,
                    onValueChange = { editEmail = it },
                    label = { Text("Email".translate(lang)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The trimmed values are passed even when empty, since this screen makes no check
                // before setUserProfile, and edit mode ends right after the call.
                Button(
                    onClick = {
                        viewModel.setUserProfile(editName.trim(), editEmail.trim())
                        isEditing = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = red, contentColor = Color.White)
                ) {
                    Text("Save Changes".translate(lang))
                }
            } else {
                // Read-only view; weight(1f) on the column pushes the edit icon to the end of the
                // row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(userName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(userEmail, color = MaterialTheme.colorScheme.onBackground.copy(0.7f))
                    }
                    // Copies the current values into the edit fields before switching, so editing
                    // starts from what is shown.
                    IconButton(onClick = {
                        editName = userName
                        editEmail = userEmail
                        isEditing = true
                    }) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit Profile".translate(lang))
                    }
                }
            }

            // Premium status
            Text(
                if (isPremium) {
                    "Premium active until".translate(lang) + " " +
                        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(premiumExpiry))
                } else {
                    "Free Scans".translate(lang) + ": " + freeScansLeft
                },
                fontWeight = FontWeight.SemiBold
            )

            // Only opens the dialog; the list it shows is the transactions value already collected
            // above.
            Button(
                onClick = { showTransactions = true },
                colors = ButtonDefaults.buttonColors(containerColor = red, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth(),
                content = ProfileScreenContent.transactionHistoryLabel
            )

            HorizontalDivider()

            // Language
            Text("Preferred Language".translate(lang), fontWeight = FontWeight.Bold)
            profileLanguages.forEach { language ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = lang == language, onClick = { viewModel.setLanguage(language) }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the radio takes no clicks itself; the row's selectable
                    // modifier handles them, which makes the whole row one click target.
                    RadioButton(
                        selected = lang == language,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = red)
                    )
                    Text(language, modifier = Modifier.padding(start = 8.dp))
                }
            }

            // Theme
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Dark Theme".translate(lang), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The switch shows the collected value, so its position changes only once
                // setDarkTheme updates that flow.
                Switch(checked = isDarkTheme, onCheckedChange = { viewModel.setDarkTheme(it) })
            }

            HorizontalDivider()

            // API key
            Text("Backend Settings".translate(lang), fontWeight = FontWeight.Bold)
            // PasswordVisualTransformation masks only what is drawn; apiKeyInput still holds the
            // plain text.
            OutlinedTextField(
                value = apiKeyInput,
                onValueChange = { apiKeyInput = it },
                label = { Text("AI API Key".translate(lang)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The toast appears right after setApiKey returns, without any result from it; the
            // text is trimmed first, so input of only spaces is saved as an empty string.
            Button(
                onClick = {
                    viewModel.setApiKey(apiKeyInput.trim())
                    Toast.makeText(context, "API Key saved".translate(lang), Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.buttonColors(containerColor = red, contentColor = Color.White)
            ) {
                Text("Save Key".translate(lang))
            }

            HorizontalDivider()

            // The first two rows open local dialogs, while Customer Support goes straight to the
            // caller's navigation callback.
            ProfileLinkRow("Terms of Service".translate(lang)) { showTerms = true }
            ProfileLinkRow("Privacy Policy".translate(lang)) { showPrivacy = true }
            ProfileLinkRow("Customer Support".translate(lang), onNavigateToSupport)

            // Calls onLogout directly, with no confirmation step on this screen.
            OutlinedButton(
                onClick = onLogout,
                border = BorderStroke(1.dp, red),
                modifier = Modifier.fillMaxWidth(),
                content = ProfileScreenContent.signOutLabel
            )

            // Room for the app's voice button below the last item
            Spacer(Modifier.height(80.dp))
        }
    }

    // Drawn only while the flag is true; tapping outside or pressing Close sets it false and
    // removes the dialog.
    if (showTransactions) {
        AlertDialog(
            onDismissRequest = { showTransactions = false },
            title = { Text("Transaction History".translate(lang)) },
            text = {
                if (transactions.isEmpty()) {
                    Text("No transactions yet.".translate(lang))
                } else {
                    // The column scrolls on its own so a long history stays inside the dialog
                    // instead of stretching it.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        transactions.forEach { transaction ->
                            Text(transaction.description, fontWeight = FontWeight.Bold)
                            // For an amount of 250 the line reads "₹250  •  " followed by the
                            // date; both values are inserted as they are, with no formatting.
                            Text("₹${transaction.amount}  •  ${transaction.date}", fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showTransactions = false }, content = ProfileScreenContent.transactionsCloseLabel)
            }
        )
    }

    // Both buttons only close the dialog; neither records that the terms were accepted.
    if (showTerms) {
        AlertDialog(
            onDismissRequest = { showTerms = false },
            title = { Text("Terms of Service".translate(lang)) },
            text = { LazyColumn { item(content = ProfileScreenContent.termsText) } },
            confirmButton = {
                TextButton(onClick = { showTerms = false }, content = ProfileScreenContent.understandLabel)
            },
            dismissButton = {
                TextButton(onClick = { showTerms = false }, content = ProfileScreenContent.termsCloseLabel)
            }
        )
    }

    // No title is set here; the policy text starts with its own heading line.
    if (showPrivacy) {
        AlertDialog(
            onDismissRequest = { showPrivacy = false },
            text = { LazyColumn { item(content = ProfileScreenContent.privacyPolicyText) } },
            confirmButton = {
                TextButton(onClick = { showPrivacy = false }, content = ProfileScreenContent.privacyCloseLabel)
            }
        )
    }
}

/**
 * A full-width row that acts as one click target; the arrow has a null description, so screen
 * readers announce only the text.
 */
@Composable
private fun ProfileLinkRow(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, modifier = Modifier.weight(1f))
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
    }
}
