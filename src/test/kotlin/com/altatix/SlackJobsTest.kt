package com.altatix

import com.altatix.client.Json
import com.altatix.slack.store.SlackStore
import com.altatix.slack.store.StoredSlack
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ChatModelStub
import stubs.SlackStub
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** Each job through the back end's routes, as main starts it, against the stand-ins of stubs/. */
class SlackJobsTest {
    @TempDir lateinit var data: Path
    private lateinit var server: HttpServer

    @BeforeEach
    fun startBackEnd() {
        server = start(mapOf("PORT" to "0", "SLACK_DATA" to "$data", "SLACK_API" to slack.url, "MODEL_URL" to model.url))
    }

    @AfterEach
    fun stopBackEnd() = server.stop(0)

    private fun call(path: String, body: Any? = null): Pair<Int, JsonNode> {
        val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:${server.address.port}/slack$path"))
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to Json.mapper.readTree(response.body())
    }

    private fun ok(path: String, body: Any? = null): JsonNode = call(path, body).also { assertEquals(200, it.first, "${it.second}") }.second

    private fun connect(token: String = "xoxp-stub-ann") = ok("/connect", mapOf("token" to token))

    private fun JsonNode.texts(field: String) = this[field].values().map { it.asString() }

    @Test
    fun `start serves on loopback and answers an unknown route 404`() {
        assertTrue(server.address.address.isLoopbackAddress)
        assertEquals(false, ok("/status")["connected"].asBoolean())
        assertEquals(404, call("/nothing").first)
    }

    @Test
    fun `status shows the connection, the scopes it lacks, the manifest, the settings and the saved inbox`() {
        connect("xoxp-stub-ann-limited")
        ok("/watch", mapOf("channels" to emptyList<String>(), "keywords" to listOf("deploy")))
        val inbox = ok("/inbox")
        val status = ok("/status")
        assertEquals(listOf("Acme", "ann", "U01ANN", "…ited"), listOf("team", "user", "userId", "tokenHint").map { status[it].asString() })
        assertEquals(listOf("groups:history", "groups:read", "emoji:read", "usergroups:read"), status.texts("missingScopes"))
        assertTrue(status["manifest"].asString().contains("      - usergroups:read\n"))
        assertEquals(listOf("deploy"), status["settings"].texts("keywords"))
        assertEquals(inbox, status["inbox"])
    }

    @Test
    fun `connect checks the token and refuses what is no person's user token`() {
        val status = connect()
        assertEquals(listOf(true, "Acme", "https://acme.slack.com/"), listOf(status["connected"].asBoolean(), status["team"].asString(), status["teamUrl"].asString()))
        for (token in listOf("xoxb-stub-ann", "xoxp-unknown", "xoxp-stub-bot")) {
            assertEquals(400, call("/connect", mapOf("token" to token)).first, token)
        }
        assertEquals("U01ANN", ok("/status")["userId"].asString())
    }

    @Test
    fun `the same person keeps the settings and a new person starts from empty ones`() {
        connect()
        ok("/watch", mapOf("channels" to listOf("C02OPS"), "keywords" to listOf("deploy")))
        assertEquals(listOf("deploy"), connect()["settings"].texts("keywords"))
        val bob = connect("xoxp-stub-bob")
        assertEquals("U02BOB", bob["userId"].asString())
        assertEquals(emptyList<String>(), bob["settings"].texts("keywords"))
        assertEquals(0, bob["settings"]["channels"].size())
    }

    @Test
    fun `disconnect forgets the connection, the settings and the saved reads`() {
        connect()
        ok("/watch", mapOf("channels" to emptyList<String>(), "keywords" to listOf("deploy")))
        ok("/conversation?channel=C01ENG")
        assertEquals(false, ok("/disconnect", emptyMap<String, Any>())["connected"].asBoolean())
        assertEquals(0, Files.walk(data).filter(Files::isRegularFile).count())
        assertEquals(409, call("/inbox").first)
        assertEquals(emptyList<String>(), connect()["settings"].texts("keywords"))
        assertEquals(404, call("/conversation/saved?channel=C01ENG").first)
    }

    @Test
    fun `emoji are the workspace's custom ones, none without emoji read`() {
        connect()
        assertEquals(setOf("shipit", "party"), ok("/emoji").propertyNames().toSet())
        connect("xoxp-stub-ann-limited")
        assertEquals(0, ok("/emoji").size())
    }

    @Test
    fun `channels are the ones the person is in, sorted, with the private flag`() {
        connect()
        val channels = ok("/channels").values()
        assertEquals(listOf("eng" to false, "ops" to false, "secret" to true), channels.map { it["name"].asString() to it["isPrivate"].asBoolean() })
    }

    @Test
    fun `watch saves known channels and trimmed keywords, at most ten`() {
        connect()
        val settings = ok("/watch", mapOf("channels" to listOf("C03SEC", "C99GONE"), "keywords" to listOf(" deploy ", "", "deploy", "oncall")))["settings"]
        assertEquals(listOf("C03SEC"), settings["channels"].values().map { it["id"].asString() })
        assertEquals(listOf("deploy", "oncall"), settings.texts("keywords"))
        assertEquals(400, call("/watch", mapOf("channels" to emptyList<String>(), "keywords" to (1..11).map { "word$it" })).first)
    }

    @Test
    fun `inbox ranks DMs, threads, mentions, group mentions, keywords and watched channels`() {
        connect()
        ok("/watch", mapOf("channels" to listOf("C02OPS", "C03SEC"), "keywords" to listOf("deploy")))
        val inbox = ok("/inbox")
        assertEquals(
            listOf(
                "code #secret Cat Diaz [group, channel]",
                "code #ops Bob [channel]",
                "you @Bob Bob [dm, mention]",
                "you #eng Cat Diaz [mention, thread]",
                "you ann, bob, cat Cat Diaz [dm]",
                "channels #ops Deploy Bot [channel, keyword]",
            ),
            inbox["items"].values().map { "${it["section"].asString()} ${it["channel"].asString()} ${it["author"].asString()} ${it.texts("reasons")}" },
        )
        assertEquals(emptyList<String>(), inbox.texts("notes"))
        assertEquals(inbox["readAt"], ok("/inbox")["readAt"])
        assertTrue(ok("/inbox?refresh=true")["readAt"].asLong() > inbox["readAt"].asLong())
    }

    @Test
    fun `a part the token may not read becomes a note and the rest is read`() {
        connect("xoxp-stub-ann-limited")
        val inbox = ok("/inbox")
        assertEquals(listOf("Group mentions were not read: the token lacks usergroups:read."), inbox.texts("notes"))
        assertEquals(listOf("@Bob", "#eng", "ann, bob, cat"), inbox["items"].values().map { it["channel"].asString() })
    }

    @Test
    fun `a refused stored token answers 401 and a missing scope 403`() {
        connect("xoxp-stub-ann-limited")
        assertEquals(403, call("/channels").first)
        SlackStore(data).saveConnection(StoredSlack(token = "xoxp-revoked", userId = "U01ANN", teamId = "T01ACME"))
        assertEquals(401, call("/channels").first)
        assertEquals(401, call("/inbox").first)
    }

    @Test
    fun `seen moves the start of the next inbox and must lie between zero and now`() {
        connect()
        val readAt = ok("/inbox")["readAt"].asLong()
        ok("/seen", mapOf("at" to readAt))
        val next = ok("/inbox")
        assertEquals(readAt, next["since"].asLong())
        assertEquals(0, next["items"].size())
        assertEquals(400, call("/seen", mapOf("at" to 0)).first)
        assertEquals(400, call("/seen", mapOf("at" to System.currentTimeMillis() + 60_000)).first)
    }

    @Test
    fun `brief cites only items of the inbox read at readAt, 409 for another`() {
        connect()
        val inbox = ok("/inbox")
        val ids = inbox["items"].values().map { it["id"].asString() }
        val all = ok("/brief", mapOf("readAt" to inbox["readAt"], "items" to emptyList<String>()))
        assertEquals(ids.toSet(), all["lines"].values().flatMap { it.texts("items") }.toSet())
        val one = ok("/brief", mapOf("readAt" to inbox["readAt"], "items" to listOf(ids[1], "dm:NOPE")))
        assertEquals(listOf(ids[1]), one["lines"].values().flatMap { it.texts("items") })
        assertEquals(409, call("/brief", mapOf("readAt" to 1, "items" to emptyList<String>())).first)
    }

    @Test
    fun `conversation reads a page of a channel or a thread with people, files, attachments and reactions`() {
        connect()
        val page = ok("/conversation?channel=C01ENG")
        val (root, notes) = page["messages"].values().toList()
        assertEquals(listOf("Ann", "Bob"), listOf(root, notes).map { it["speaker"].asString() })
        assertEquals("Design notes are up\nDesign notes\nRoadmap\nQ3 roadmap by @Cat Diaz", notes["body"].asString())
        assertEquals("Docs", notes["rows"][0]["service"].asString())
        assertEquals("shipit", root["reactions"][0]["name"].asString())
        val thread = ok("/conversation?channel=C01ENG&thread=${root["threadTs"].asString()}")
        assertEquals(true, thread["thread"].asBoolean())
        assertEquals(listOf("Ann", "Bob", "Cat Diaz"), thread["messages"].values().map { it["speaker"].asString() })
        assertEquals(400, call("/conversation?channel=c01eng").first)
        assertEquals(400, call("/conversation?channel=C01ENG&thread=yesterday").first)
    }

    @Test
    fun `saved conversation is the first page read, none before`() {
        connect()
        assertEquals(404, call("/conversation/saved?channel=C01ENG").first)
        val page = ok("/conversation?channel=C01ENG")
        assertEquals(page, ok("/conversation/saved?channel=C01ENG"))
    }

    @Test
    fun `conversation brief cites the ts values of the messages sent`() {
        connect()
        val messages = ok("/conversation?channel=C01ENG")["messages"]
        val brief = ok("/conversation/brief", mapOf("channel" to "C01ENG", "messages" to messages, "hasMore" to false, "readAt" to 7))
        assertEquals(7, brief["readAt"].asLong())
        assertEquals(messages.values().map { it["ts"].asString() }.toSet(), brief["lines"].values().flatMap { it.texts("items") }.toSet())
        assertEquals(400, call("/conversation/brief", mapOf("channel" to "C01ENG", "messages" to emptyList<Any>())).first)
    }

    companion object {
        private val http = HttpClient.newHttpClient()
        private lateinit var slack: SlackStub
        private lateinit var model: ChatModelStub

        @BeforeAll
        @JvmStatic
        fun startStandIns() {
            slack = SlackStub()
            model = ChatModelStub()
        }

        @AfterAll
        @JvmStatic
        fun stopStandIns() {
            slack.stop()
            model.stop()
        }
    }
}
