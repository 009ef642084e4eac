package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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

internal val backIcon: @Composable () -> Unit = {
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

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val addNewMedicineTitle: @Composable () -> Unit = { Text("Add New Medicine", color = MaterialTheme.colorScheme.onSurface) }

internal val medicineNameLabel: @Composable () -> Unit = { Text("Medicine Name") }

internal val timeLabel: @Composable () -> Unit = { Text("Time (e.g. Morning)") }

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

internal val manualAlarmIcon: @Composable () -> Unit = {
                                                Icon(
                                                    Icons.Filled.Notifications,
                                                    contentDescription = "Manual Alarm",
                                                    modifier = Modifier.size(20.dp),
                                                    tint = Color(0xFFFFB300)
                                                )
                                            }

internal val editIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = "Edit",
                                modifier = Modifier.size(20.dp),
                                tint = Color.Gray
                            )
                        }

internal val deleteIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "Delete",
                                modifier = Modifier.size(20.dp),
                                tint = Color.Gray
                            )
                        }
