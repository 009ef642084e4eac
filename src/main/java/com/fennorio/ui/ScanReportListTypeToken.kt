/*
 * Keeps the generic type List<ScanReport> at runtime for Gson deserialization.
 */
package com.fennorio.ui

import com.google.gson.reflect.TypeToken
import com.fennorio.data.ScanReport

class ScanReportListTypeToken : TypeToken<List<ScanReport>>()
