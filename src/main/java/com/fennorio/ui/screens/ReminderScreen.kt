/*
 * Lists the reminders from AppViewModel in a lazy column and lets the user add a reminder, rename
 * one, or act on each card through medicineItemContent. Item content, icons and labels are
 * top-level composable lambdas defined once and passed by reference into slots. Add-dialog state
 * is local and delegated, while edit-dialog state is kept as MutableState objects handed to
 * medicineItemContent, so the item content can fill them and open the edit dialog drawn here.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennorio.ui.AppViewModel

/**
 * Each of these is a top-level value, so every call site gets the same lambda instance on each
 * recomposition instead of a newly built one.
 */
internal val titleText: @Composable () -> Unit = {
            Text(
                "Medicine Reminders",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

/**
 * The white tint matches the red top bar this icon sits on.
 */
private val backIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }

/**
 * No tint is given, so the icon takes the content color its container provides.
 */
internal val addMedicineIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, contentDescription = "Add Medicine") }

/**
 * The first argument of Color.copy is alpha, so the hint draws onBackground at 70% opacity; the 16
 * dp spacer is part of the same item and goes with it.
 */
internal val scheduleHintItem: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Manage your medicine schedule below.",
                            color = MaterialTheme.colorScheme.onBackground.copy(0.7f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

/**
 * The LazyItemScope receiver means this can only be item content in a lazy list; it adds 100 dp of
 * blank space at that position.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
                        Spacer(modifier = Modifier.height(100.dp))
                    }

/**
 * The RowScope receiver fits a button's content slot and can't be passed where a plain () -> Unit
 * is expected.
 */
internal val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save", fontWeight = FontWeight.Bold) }

/**
 * Used as the add dialog's dismiss button.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * The title color is set to onSurface explicitly rather than taken from the dialog.
 */
internal val addNewMedicineTitle: @Composable () -> Unit = { Text("Add New Medicine", color = MaterialTheme.colorScheme.onSurface) }

internal val medicineNameLabel: @Composable () -> Unit = { Text("Medicine Name") }

/**
 * The hint in the label is only an example; the field accepts any text.
 */
internal val timeLabel: @Composable () -> Unit = { Text("Time (e.g. Morning)") }

/**
 * Label of the edit dialog's confirm button.
 */
internal val updateButtonText: @Composable RowScope.() -> Unit = { Text("Update", fontWeight = FontWeight.Bold) }

/**
 * Same content as cancelButtonText but a separate value, so editing one leaves the other
 * unchanged.
 */
internal val cancelEditButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val editMedicineNameTitle: @Composable () -> Unit = { Text("Edit Medicine Name", color = MaterialTheme.colorScheme.onSurface) }

internal val newMedicineNameLabel: @Composable () -> Unit = { Text("New Medicine Name") }

/**
 * At 16 dp this is smaller than the 20 dp row icons, but its contentDescription still gets it
 * announced.
 */
internal val infoIcon: @Composable () -> Unit = {
                                                        Icon(
                                                            Icons.Filled.Info,
                                                            contentDescription = "Info",
                                                            modifier = Modifier.size(16.dp),
                                                            tint = Color.Gray
                                                        )
                                                    }

/**
 * The auto and manual alarm icons share glyph and size and differ only in tint and
 * contentDescription, so the description alone tells them apart for screen-reader users.
 */
internal val autoAlarmIcon: @Composable () -> Unit = {
                                                Icon(
                                                    Icons.Filled.Notifications,
                                                    contentDescription = "Auto Set Alarm",
                                                    modifier = Modifier.size(20.dp),
                                                    tint = Color(0xFF4CAF50)
                                                )
                                            }

/**
 * Shown for every tag other than AppViewModel.TAG_AI; see MedicineCard.
 */
internal val manualAlarmIcon: @Composable () -> Unit = {
                                                Icon(
                                                    Icons.Filled.Notifications,
                                                    contentDescription = "Manual Alarm",
                                                    modifier = Modifier.size(20.dp),
                                                    tint = Color(0xFFFFB300)
                                                )
                                            }

/**
 * Edit and delete icons share size and gray tint, so their descriptions are what tell them apart
 * for screen readers.
 */
private val editIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = "Edit",
                                modifier = Modifier.size(20.dp),
                                tint = Color.Gray
                            )
                        }

private val deleteIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "Delete",
                                modifier = Modifier.size(20.dp),
                                tint = Color.Gray
                            )
                        }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    // Reading .value here makes this function recompose whenever the reminder list changes.
    val reminders = viewModel.reminders.collectAsState().value
    // Kept as a State object, not read here, and handed to medicineItemContent as it is.
    val currentPatientName = viewModel.currentPatientName.collectAsState()
    // These four are passed as MutableState to medicineItemContent; the edit dialog below reads
    // the old name and time for renameReminder, edits the new name in its field, and opens while
    // showEditDialog is true.
    val editMedOldName = remember { mutableStateOf("") }
    val editMedNewName = remember { mutableStateOf("") }
    val editMedTime = remember { mutableStateOf("") }
    val showEditDialog = remember { mutableStateOf(false) }
    // Add-dialog state, cleared by closeAddDialog on every close.
    var showAddDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newTime by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = titleText,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFC62828))
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddDialog = true },
                containerColor = Color(0xFFC62828),
                contentColor = Color.White,
                content = addMedicineIcon
            )
        },
        // The app's voice button sits at the bottom end on this route, so this one goes to the start.
        floatingActionButtonPosition = FabPosition.Start,
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp)
        ) {
            // Hint first, then the placeholder or the reminder rows, then the bottom spacer, so
            // the spacer always comes last.
            item(content = scheduleHintItem)
            // The placeholder is added only for an empty list, where items with a count of zero
            // adds nothing.
            if (reminders.isEmpty()) {
                item { Text("No reminders yet.", color = MaterialTheme.colorScheme.onBackground) }
            }
            // Each element is cast to Medicine and keyed as name, time and tag joined by "|", so a
            // reminder with name "A", time "Morning" and tag "T" gets the key "A|Morning|T".
            items(
                count = reminders.size,
                key = ItemKeyOf({ (it as Medicine).let { m -> m.name + "|" + m.time + "|" + m.tag } }, reminders),
                contentType = ItemContentTypeOf(NullContentType, reminders),
                itemContent = medicineItemContent(
                    reminders,
                    viewModel,
                    currentPatientName,
                    editMedOldName,
                    editMedNewName,
                    editMedTime,
                    showEditDialog
                )
            )
            // Keeps the last card clear of the floating buttons when scrolled to the end.
            item(content = bottomSpacerItem)
        }
    }

    if (showAddDialog) {
        // Shared by the dismiss request, the cancel button and the save button, so the fields are
        // cleared on every way out and the next open starts empty.
        val closeAddDialog = {
            showAddDialog = false
            newName = ""
            newTime = ""
        }
        AlertDialog(
            onDismissRequest = closeAddDialog,
            title = addNewMedicineTitle,
            text = {
                Column {
                    // The name field; its text is trimmed only when Save is pressed.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = medicineNameLabel,
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newTime,
                        onValueChange = { newTime = it },
                        label = timeLabel,
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // A blank name is ignored by the view model; the dialog closes either way.
                        viewModel.addReminder(newName.trim(), newTime.trim())
                        closeAddDialog()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White),
                    content = saveButtonText
                )
            },
            dismissButton = { TextButton(onClick = closeAddDialog, content = cancelButtonText) }
        )
    }

    // Unlike the add dialog, closing here leaves the stored names and time in place.
    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = editMedicineNameTitle,
            text = {
                OutlinedTextField(
                    value = editMedNewName.value,
                    onValueChange = { editMedNewName.value = it },
                    label = newMedicineNameLabel,
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val newMedName = editMedNewName.value.trim()
                        if (newMedName.isNotBlank()) {
                            // The old name and time are the values stored in the state given to
                            // medicineItemContent; a new name that is blank after trimming skips
                            // this call, though the dialog still closes.
                            viewModel.renameReminder(editMedOldName.value, editMedTime.value, newMedName)
                        }
                        showEditDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White),
                    content = updateButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }, content = cancelEditButtonText) }
        )
    }
}

/**
 * Draws one reminder row; it holds no state and leaves edit and delete to the callbacks.
 */
@Composable
fun MedicineCard(
    name: String,
    time: String,
    tag: String,
    patientName: String,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any tag other than TAG_AI, including an empty one, gets the manual icon here and the
            // "Added manually" text below.
            if (tag == AppViewModel.TAG_AI) autoAlarmIcon() else manualAlarmIcon()
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the remaining width, so the two action buttons stay at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // patientName is shown as given, after a fixed "For: " prefix.
                Text("For: $patientName", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    infoIcon()
                    Text(
                        if (tag == AppViewModel.TAG_AI) "Auto-added by AI" else "Added manually",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            // The buttons only call the given callbacks; this card makes no change itself.
            IconButton(onClick = onEdit, content = editIcon)
            IconButton(onClick = onDelete, content = deleteIcon)
        }
    }
}
