/*
 * Orders scan reports by id, highest first, by swapping the compared arguments.
 */
package com.fennorio.ui

import com.fennorio.data.ScanReport

internal class ScanReportIdComparator : Comparator<ScanReport> {
    override fun compare(a: ScanReport, b: ScanReport): Int = compareValues(b.id, a.id)
}
