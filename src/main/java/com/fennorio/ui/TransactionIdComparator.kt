/*
 * Orders transactions by id, highest first, by swapping the compared arguments.
 */
package com.fennorio.ui

import com.fennorio.data.Transaction

internal class TransactionIdComparator : Comparator<Transaction> {
    override fun compare(a: Transaction, b: Transaction): Int = compareValues(b.id, a.id)
}
