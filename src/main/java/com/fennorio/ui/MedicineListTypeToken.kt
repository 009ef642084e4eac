/*
 * Keeps the generic type List<AppViewModel.Medicine> at runtime for Gson deserialization.
 */
package com.fennorio.ui

import com.google.gson.reflect.TypeToken

class MedicineListTypeToken : TypeToken<List<AppViewModel.Medicine>>()
