/*
 * Holds fixed Compose content for the profile and settings screen: its title, a back arrow, two
 * long legal texts and several button labels. Each value is a lambda built once when the object is
 * first used, and it reads MaterialTheme colors only when invoked, so it must be called inside a
 * composition under a MaterialTheme. The receiver types set where each piece fits: the legal texts
 * need a LazyItemScope (a lazy list item), and the labels need a RowScope, such as a button's
 * content slot.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable content used by the profile screen: top bar title and back icon,
 * the terms and privacy texts, and the labels of its dialog and action buttons.
 */
object ProfileScreenContent {

    /**
     * Kept as a lambda rather than a function so it can be passed straight into a slot parameter,
     * such as a top bar title.
     */
    internal val profileTitle: @Composable () -> Unit = {
        Text(
            "Profile & Settings",
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Accessibility services announce the contentDescription "Back" for this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * The LazyItemScope receiver limits this to lazy list items, where the long text can scroll;
     * the double line breaks render as blank lines between the numbered sections.
     */
    internal val termsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Welcome to Analysteports!\n\n1. Acceptance of Terms\nBy accessing or using our app, you agree to be bound by these Terms of Service.\n\n2. Document Disclaimer\nAnalysteports provides AI-generated interpretations of Document reports and answers document queries via chatbot. This is NOT professional Document advice, diagnosis, or treatment. Always seek the advice of your certified professional.\n\n3. Privacy Policy\nYour data privacy is important to us. We securely process your reports and voice inputs, and do not share them with unauthorized third parties.\n\n4. User Responsibilities\nYou are responsible for ensuring the accuracy of the documents and information you provide.\n\n5. Modifications\nWe reserve the right to modify these terms at any time.",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp
        )
    }

    internal val understandLabel: @Composable RowScope.() -> Unit = {
        Text("I Understand", color = MaterialTheme.colorScheme.onBackground)
    }

    /**
     * Uses the same onSurface color and 14sp size as the terms text, so both dialogs look alike.
     */
    internal val privacyPolicyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Privacy Policy\n\n1. Data Collection\nWe collect minimal data necessary for core features, including email for accounts and uploaded images for AI analysis.\n\n2. Data Security\nYour Document reports are processed securely. We do not sell your personal or Document data to third parties.\n\n3. Third Party Services\nWe use Google Firebase for authentication and secure cloud services for AI processing.\n\n4. Data Deletion\nYou may request deletion of your account and associated data by contacting support@contact.example.\n\nBy using the app, you consent to these practices.",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp
        )
    }

    /**
     * This label and the two other Close labels are identical but separate, so changing one leaves
     * the others unchanged.
     */
    internal val transactionsCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = MaterialTheme.colorScheme.onBackground)
    }

    /**
     * No color is given, so the text takes the content color of its enclosing button or row.
     */
    internal val transactionHistoryLabel: @Composable RowScope.() -> Unit = {
        Text("View Transaction History", fontWeight = FontWeight.Bold)
    }

    internal val termsCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = MaterialTheme.colorScheme.onBackground)
    }

    internal val privacyCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = MaterialTheme.colorScheme.onBackground)
    }

    /**
     * Uses a larger, bold style than the other labels, so it stands out among the actions.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Sign Out",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
