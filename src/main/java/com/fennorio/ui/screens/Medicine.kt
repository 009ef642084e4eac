/*
 * Holds one medicine's name, dose time and tag as plain strings.
 */
package com.fennorio.ui.screens

data class Medicine(val name: String, val time: String, val tag: String)
