/*
 * Keeps the generic type List<AppViewModel.LabTest> at runtime for Gson deserialization.
 */
package com.fennorio.ui

import com.google.gson.reflect.TypeToken

class LabTestListTypeToken : TypeToken<List<AppViewModel.LabTest>>()
