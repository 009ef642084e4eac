/*
 * Immutable record of one tutorial page's title, description and icon text.
 */
package com.fennorio.ui.screens

data class TutorialPage(
    val title: String,
    val description: String,
    val icon: String
)
