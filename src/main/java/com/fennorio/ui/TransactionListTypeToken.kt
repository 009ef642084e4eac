/*
 * Keeps the generic type List<Transaction> at runtime for Gson deserialization.
 */
package com.fennorio.ui

import com.google.gson.reflect.TypeToken
import com.fennorio.data.Transaction

class TransactionListTypeToken : TypeToken<List<Transaction>>()
