package com.fennorio

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Plays the AI service on loopback with scripted answers, in the REST form the app's client
 * speaks. Answers are used in turn; the last one repeats. It records each request's key and body.
 * A streamed answer ends with a chunk that carries only a finish reason; one with null text streams no chunk.
 */
class ScriptedAiServer(vararg answers: Answer) {
    class Answer(val text: String? = "", val status: Int = 200, val errorStatus: String = "", val blockReason: String? = null)

    private val queue = ArrayDeque(answers.toList())
    val keys = mutableListOf<String>()
    val bodies = mutableListOf<String>()

    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val answer = synchronized(queue) {
                bodies += exchange.requestBody.readBytes().decodeToString()
                keys += exchange.requestHeaders.getFirst("x-goog-api-key") ?: ""
                if (queue.size > 1) queue.removeFirst() else queue.first()
            }
            val json = Gson().toJson(
                if (answer.status != 200) mapOf("error" to mapOf("code" to answer.status, "message" to "scripted failure", "status" to answer.errorStatus))
                else mapOf(
                    "candidates" to listOf(mapOf("content" to mapOf("parts" to listOf(mapOf("text" to answer.text))))),
                    "promptFeedback" to answer.blockReason?.let { mapOf("blockReason" to it) }
                )
            )
            val streamed = exchange.requestURI.path.contains("stream") && answer.status == 200
            val finish = if (answer.blockReason == null) "data: {\"candidates\": [{\"finishReason\": \"STOP\"}]}\r\n\r\n" else ""
            val bytes = (if (!streamed) json else if (answer.text == null) "" else "data: $json\r\n\r\n$finish").toByteArray()
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}
