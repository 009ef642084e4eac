package com.fennorio.data

/**
 * One saved scan in the history; imagePaths are the page files written at scan time.
 */
data class ScanReport(
    val id: String,
    val title: String,
    val date: String,
    val summary: String,
    val imagePaths: List<String>,
    val patientName: String
)
