// Stand-in for the on-device translation client, used because no registry serves an offline translator;
// it maps Latin letters to Devanagari ones (and back) letter for letter with one fixed table.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TranslateLanguage {
    const val ENGLISH = "en"
    const val HINDI = "hi"
}

class TranslatorOptions private constructor(internal val sourceLanguage: String, internal val targetLanguage: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH

        fun setSourceLanguage(language: String): Builder = apply { source = language }

        fun setTargetLanguage(language: String): Builder = apply { target = language }

        fun build(): TranslatorOptions = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {
    fun downloadModelIfNeeded(): Task<Void> = Tasks.forResult<Void>(null)

    fun translate(text: String): Task<String> {
        val table = when (options.sourceLanguage to options.targetLanguage) {
            TranslateLanguage.ENGLISH to TranslateLanguage.HINDI -> LATIN_TO_DEVANAGARI
            TranslateLanguage.HINDI to TranslateLanguage.ENGLISH -> DEVANAGARI_TO_LATIN
            else -> emptyMap()
        }
        return Tasks.forResult(text.map { table[it] ?: it }.joinToString(""))
    }

    private companion object {
        // a-z -> consonants U+0915..U+092E; A-Z -> vowels U+0905..U+0914, then U+092F..U+0938.
        val LATIN_TO_DEVANAGARI: Map<Char, Char> =
            (('a'..'z') + ('A'..'Z')).zip(('\u0915'..'\u092E') + ('\u0905'..'\u0914') + ('\u092F'..'\u0938')).toMap()
        val DEVANAGARI_TO_LATIN: Map<Char, Char> = LATIN_TO_DEVANAGARI.entries.associate { (k, v) -> v to k }
    }
}
