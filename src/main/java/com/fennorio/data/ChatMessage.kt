/*
 * Holds one chat message's text and whether the user sent it.
 */
package com.fennorio.data

data class ChatMessage(val text: String, val isUser: Boolean)
