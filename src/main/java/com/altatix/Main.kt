package com.altatix

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskSpace
import com.altatix.client.Json
import com.altatix.client.request.slack.SlackConversationBriefRequest
import com.altatix.slack.DefaultSlackManager
import com.altatix.slack.SlackException
import com.altatix.slack.api.SlackApi
import com.altatix.slack.cache.SlackCache
import com.altatix.slack.store.SlackStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.util.concurrent.Executors
import tools.jackson.databind.JsonNode

/**
 * Starts the back end with settings from the environment:
 * PORT (8787), SLACK_DATA (the folder for the connection, settings and snapshots), SLACK_API
 * (Slack's Web API endpoint), MODEL_URL, MODEL_NAME and MODEL_KEY (an OpenAI-compatible chat model).
 */
fun main() {
    val server = start(System.getenv())
    println("Slack back end on http://127.0.0.1:${server.address.port}/slack/")
}

/** Creates the back end's parts and serves each SlackManager call over HTTP on 127.0.0.1. */
fun start(settings: Map<String, String>): HttpServer {
    val folder = Path.of(settings["SLACK_DATA"] ?: "${System.getProperty("user.home")}/.altatix/slack")
    val cache = SlackCache()
    cache.register(CacheRegistry())
    val model =
        OpenAiChatModel
            .builder()
            .baseUrl(settings["MODEL_URL"])
            .modelName(settings["MODEL_NAME"] ?: "gpt-4o-mini")
            .apiKey(settings["MODEL_KEY"] ?: "none")
            .build()
    val slack =
        DefaultSlackManager(
            store = SlackStore(folder),
            models = AiModels(model),
            api = SlackApi(settings["SLACK_API"] ?: SlackApi.SLACK),
            cache = cache,
            snapshots = DiskSpace(folder.resolve("snapshots")),
        )
    val routes: Map<String, suspend (Request) -> Any?> =
        mapOf(
            "GET /slack/status" to { slack.status() },
            "POST /slack/connect" to { slack.connect(it.text("token")) },
            "POST /slack/disconnect" to { slack.disconnect() },
            "GET /slack/emoji" to { slack.emoji() },
            "GET /slack/channels" to { slack.channels() },
            "POST /slack/watch" to { slack.watch(it.texts("channels"), it.texts("keywords")) },
            "GET /slack/inbox" to { slack.inbox(it.query["refresh"] == "true") },
            "POST /slack/seen" to { slack.seen(it.body["at"]?.asLong() ?: 0) },
            "POST /slack/brief" to { slack.brief(it.body["readAt"]?.asLong() ?: 0, it.texts("items")) },
            "GET /slack/conversation" to {
                slack.conversation(it.query["channel"].orEmpty(), it.query["cursor"].orEmpty(), it.query["thread"].orEmpty(), it.query["refresh"] == "true")
            },
            "GET /slack/conversation/saved" to {
                slack.savedConversation(it.query["channel"].orEmpty(), it.query["thread"].orEmpty())
                    ?: throw SlackException(404, "Nothing was saved for this conversation.")
            },
            "POST /slack/conversation/brief" to {
                slack.conversationBrief(Json.mapper.treeToValue(it.body, SlackConversationBriefRequest::class.java))
            },
        )
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), settings["PORT"]?.toInt() ?: 8787), 0)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
        val (status, answer) =
            try {
                val route = routes["${exchange.requestMethod} ${exchange.requestURI.path.trimEnd('/')}"] ?: throw SlackException(404, "No such route.")
                200 to runBlocking { route(Request(exchange)) }
            } catch (e: SlackException) {
                e.status to mapOf("error" to e.message)
            } catch (e: Exception) {
                500 to mapOf("error" to (e.message ?: e::class.simpleName))
            }
        val bytes = Json.mapper.writeValueAsBytes(answer)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

/** One call: its query parameters and its JSON body (an empty object when none is sent). */
private class Request(exchange: HttpExchange) {
    val query: Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    val body: JsonNode =
        exchange.requestBody.readAllBytes().let { if (it.isEmpty()) Json.mapper.createObjectNode() else Json.mapper.readTree(it) }

    fun text(field: String): String = body[field]?.asString().orEmpty()

    fun texts(field: String): List<String> = body[field]?.values()?.map { it.asString() }.orEmpty()
}
