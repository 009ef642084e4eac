package com.fennorio.data

/**
 * One payment; the id is its time in milliseconds, so a higher id is a newer payment.
 */
data class Transaction(val id: Long, val amount: String, val description: String, val date: String)
