// Stand-in for a chat model server, which can't be had here: it speaks the OpenAI-compatible
// chat-completions protocol, and its answer is computed from the prompt it is sent. It does not
// understand anything: an inbox prompt gets one line a section naming the bracketed item ids, a
// conversation prompt one line a speaker citing the message ts values.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

class ChatModelStub(port: Int = 0) {
    private val mapper = JsonMapper.builder().build()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            val request = mapper.readTree(exchange.requestBody.readAllBytes())
            val prompt = request["messages"].lastOrNull { it["role"]?.asString() == "user" }?.get("content")?.let(::text).orEmpty()
            val (status, body) =
                if (exchange.requestURI.path.endsWith("/chat/completions")) {
                    200 to mapOf(
                        "id" to "chatcmpl-stub",
                        "object" to "chat.completion",
                        "created" to System.currentTimeMillis() / 1000,
                        "model" to request["model"]?.asString(),
                        "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to reply(prompt)), "finish_reason" to "stop")),
                        "usage" to mapOf("prompt_tokens" to prompt.length / 4, "completion_tokens" to 0, "total_tokens" to prompt.length / 4),
                    )
                } else {
                    404 to mapOf("error" to mapOf("message" to "Unknown path ${exchange.requestURI.path}"))
                }
            val bytes = mapper.writeValueAsBytes(body)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The base URL to hand to an OpenAI-compatible client. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    fun stop() = server.stop(0)

    /** A message's content: a plain string, or the text parts of a list. */
    private fun text(content: JsonNode): String =
        if (content.isString) content.asString() else content.joinToString("\n") { it["text"]?.asString().orEmpty() }

    private fun reply(prompt: String): String {
        val conversation = runCatching { mapper.readTree(prompt) }.getOrNull()?.get("messages")
        val lines =
            if (conversation != null) {
                conversation.groupBy { it["speaker"]?.asString() ?: "Someone" }.map { (speaker, said) ->
                    mapOf("text" to "$speaker wrote ${said.size} of these messages.", "items" to said.map { it["ts"].asString() })
                }
            } else {
                ITEM.findAll(prompt).groupBy({ it.groupValues[2] }, { it.groupValues[1] }).map { (section, ids) ->
                    mapOf("text" to "${ids.size} in $section.", "items" to ids)
                }
            }
        return mapper.writeValueAsString(mapOf("lines" to lines))
    }

    companion object {
        /** An inbox item header: "[id] section | …". */
        private val ITEM = Regex("""^\[([^\]]+)] (\w+) \|""", RegexOption.MULTILINE)
    }
}
