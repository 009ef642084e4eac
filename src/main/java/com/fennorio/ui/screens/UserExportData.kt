/*
 * Plain record of one user's identifiers, contact fields and two counts.
 */
package com.fennorio.ui.screens

data class UserExportData(
    val uid: String,
    val phone: String,
    val email: String,
    val name: String,
    val scansCount: Int,
    val txCount: Int
)
