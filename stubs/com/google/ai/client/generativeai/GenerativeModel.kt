// Stand-in for the generative AI client, used because no registry serves the SDK; it speaks the
// model service's REST form to the URL in system property fennorio.ai.baseUrl / env FENNORIO_AI_BASE_URL.
package com.google.ai.client.generativeai

import android.graphics.Bitmap
import com.google.ai.client.generativeai.type.BlockReason
import com.google.ai.client.generativeai.type.Candidate
import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.ImagePart
import com.google.ai.client.generativeai.type.PromptFeedback
import com.google.ai.client.generativeai.type.ServerException
import com.google.ai.client.generativeai.type.TextPart
import com.google.ai.client.generativeai.type.content
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Each call opens its own connection and nothing is shared between calls; when both settings are
 * blank, the base URL falls back to a local loopback address rather than the public service that
 * the SDK calls.
 */
class GenerativeModel(val modelName: String, val apiKey: String) {

    suspend fun generateContent(prompt: String): GenerateContentResponse =
        generateContent(content { text(prompt) })

    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse =
        withContext(Dispatchers.IO) {
            val connection = post("generateContent", prompt)
            try {
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                parseResponse(body)
            } finally {
                connection.disconnect()
            }
        }

    /** Emits each server-sent event ("data: {json}") as one response chunk, as it arrives. */
    fun generateContentStream(vararg prompt: Content): Flow<GenerateContentResponse> = flow {
        val connection = post("streamGenerateContent?alt=sse", prompt)
        try {
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("data:")) {
                        val data = line.removePrefix("data:").trim()
                        if (data.isNotEmpty()) emit(parseResponse(data))
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }.flowOn(Dispatchers.IO)

    private fun post(method: String, contents: Array<out Content>): HttpURLConnection {
        val model = modelName.removePrefix("models/")
        val connection = URL("${baseUrl()}/v1beta/models/$model:$method").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 15_000
        connection.readTimeout = 120_000
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("x-goog-api-key", apiKey)
        connection.outputStream.use { it.write(requestJson(contents).toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        if (status >= 400) {
            val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // Every status of 400 or more becomes a ServerException here, whereas the SDK raises
            // narrower exception types for some failures, such as an invalid API key.
            throw ServerException(errorMessage(status, errorBody))
        }
        return connection
    }

    private fun requestJson(contents: Array<out Content>): String {
        val array = JsonArray()
        for (content in contents) {
            val parts = JsonArray()
            for (part in content.parts) {
                val json = JsonObject()
                when (part) {
                    is TextPart -> json.addProperty("text", part.text)
                    is ImagePart -> json.add("inline_data", JsonObject().apply {
                        addProperty("mime_type", "image/jpeg")
                        addProperty("data", jpegBase64(part.image))
                    })
                }
                parts.add(json)
            }
            array.add(JsonObject().apply {
                content.role?.let { addProperty("role", it) }
                add("parts", parts)
            })
        }
        return JsonObject().apply { add("contents", array) }.toString()
    }

    private fun jpegBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun parseResponse(json: String): GenerateContentResponse {
        val root = JsonParser.parseString(json).asJsonObject
        // Only text parts are read back. Finish reasons, safety ratings and other candidate fields
        // that the SDK exposes are dropped, and a candidate without content is skipped.
        val candidates = root.getAsJsonArray("candidates")?.mapNotNull { element ->
            val content = element.asJsonObject.getAsJsonObject("content") ?: return@mapNotNull null
            val parts = content.getAsJsonArray("parts")?.mapNotNull { part ->
                part.asJsonObject.get("text")?.asString?.let { TextPart(it) }
            }.orEmpty()
            Candidate(Content(content.get("role")?.asString ?: "model", parts))
        }.orEmpty()
        val feedback = root.getAsJsonObject("promptFeedback")?.let { feedback ->
            val reason = feedback.get("blockReason")?.asString?.let { name ->
                BlockReason.entries.firstOrNull { it.name == name } ?: BlockReason.UNKNOWN
            }
            PromptFeedback(reason)
        }
        return GenerateContentResponse(candidates, feedback)
    }

    private fun errorMessage(status: Int, body: String): String {
        val error = runCatching { JsonParser.parseString(body).asJsonObject.getAsJsonObject("error") }.getOrNull()
            ?: return "HTTP $status: ${body.ifBlank { "no error details" }}"
        val serviceStatus = error.get("status")?.asString?.takeIf { it.isNotBlank() }
        val message = error.get("message")?.asString.orEmpty()
        return listOfNotNull("HTTP $status", serviceStatus).joinToString(" ") + ": " + message
    }

    private fun baseUrl(): String =
        (System.getProperty("fennorio.ai.baseUrl")?.takeIf { it.isNotBlank() }
            ?: System.getenv("FENNORIO_AI_BASE_URL")?.takeIf { it.isNotBlank() }
            ?: "http://127.0.0.1:8765").trimEnd('/')
}
