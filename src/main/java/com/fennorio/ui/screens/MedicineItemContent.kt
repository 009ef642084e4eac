/*
 * Builds the lazy-list row lambda for the medicine list. Each index looks up its Medicine, takes
 * the current patient name, and renders a MedicineCard. The card's edit callback fills the
 * caller's shared dialog state, and its delete callback passes the name and time to the view
 * model. Both callbacks are remembered per medicine.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.fennorio.ui.AppViewModel

// Content of one row in the medicine list: a MedicineCard with edit and delete callbacks.
fun medicineItemContent(
    items: List<Medicine>,
    viewModel: AppViewModel,
    currentPatientName: State<String?>,
    editMedOldName: MutableState<String>,
    editMedNewName: MutableState<String>,
    editMedTime: MutableState<String>,
    showEditDialog: MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val medicine = items[index]
    val patientName = currentPatientName.value ?: "Aap"
    // Opens the edit dialog prefilled with this medicine's values
    val onEdit: () -> Unit = remember(medicine) {
        {
            // Both name states start equal, so editMedOldName keeps the name this card showed when
            // editing began.
            editMedOldName.value = medicine.name
            editMedNewName.value = medicine.name
            editMedTime.value = medicine.time
            // Dialog visibility is state owned by the caller.
            showEditDialog.value = true
        }
    }
    val onDelete: () -> Unit = remember(viewModel, medicine) {
        { viewModel.deleteMedicine(medicine.name, medicine.time) }
    }
    MedicineCard(
        medicine.name,
        medicine.time,
        medicine.tag,
        patientName,
        onEdit,
        onDelete
    )
}
