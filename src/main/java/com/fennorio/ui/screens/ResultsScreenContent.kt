package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * White back icon
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, "Back", tint = Color.White)
}

/**
 * White share icon
 */
internal val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, "Share", tint = Color.White)
}

/**
 * "Got It!" text button content
 */
internal val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text("Got It!")
}

/**
 * Bold "Did we misread the handwriting?" text
 */
internal val misreadTitleText: @Composable () -> Unit = {
    Text("Did we misread the handwriting?", fontWeight = FontWeight.Bold)
}

/**
 * Explanation of how to correct a misread document
 */
internal val misreadExplanationText: @Composable () -> Unit = {
    Text("If the AI failed to correctly read the document due to unclear handwriting, you can click the Pencil icon to edit and correct it. This will automatically update your records.")
}

/**
 * "Enter Patient Name" text
 */
internal val enterPatientNameText: @Composable () -> Unit = {
    Text("Enter Patient Name")
}

/**
 * Save icon for patient name edit
 */
internal val savePatientNameIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Check, "Save", tint = MaterialTheme.colorScheme.primary)
}

/**
 * Edit icon for patient name
 */
internal val editPatientNameIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Edit, "Edit Name", tint = Color.Gray)
}

/**
 * Save icon
 */
internal val saveIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Check, "Save", tint = MaterialTheme.colorScheme.primary)
}

/**
 * Edit icon
 */
private val editIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Edit, "Edit", tint = Color.Gray)
}

/**
 * White close icon
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close", tint = Color.White)
}
