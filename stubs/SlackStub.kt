// Stand-in for Slack's Web API, which can't be reached from here: a small working replacement that
// serves the methods the back end calls from a workspace data file (stubs/workspace.json), with
// real filtering, paging, scopes and errors. Message times in the file are minutes before start.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Serves a handful of Slack Web API methods on loopback from a JSON workspace file. The
 * constructor loads channels, flattens each channel's messages and replies into one list with
 * generated ts values, and starts the server, so url works once construction returns. Requests are
 * checked by bearer token in answer, dispatched by the last path segment in call, and answered
 * with ok true or with a Refused error.
 */
class SlackStub(data: Path = Path.of("stubs/workspace.json"), port: Int = 0) {
    private class Channel(val id: String, val name: String?, val kind: String, val partner: String?, val members: List<String>, val archived: Boolean)

    private class Message(val channel: Channel, val ts: String, val micros: Long, val node: JsonNode, val threadTs: String?, val replies: Int) {
        val user: String? get() = node.get("user")?.takeIf { it.isString }?.asString()
        val text: String get() = node.get("text")?.asString().orEmpty()
    }

    private class Refused(val error: String, val needed: String? = null) : RuntimeException(error)

    private val mapper = JsonMapper.builder().build()
    private val workspace = mapper.readTree(data.toFile())
    private val team = workspace["team"]
    private val started = System.currentTimeMillis() / 1000
    private val channels = workspace["channels"].values().map { c ->
        Channel(c["id"].asString(), c["name"]?.asString(), c["kind"].asString(), c["user"]?.asString(), c["members"].values().map { it.asString() }, c["archived"]?.asBoolean() ?: false)
    }
    private val messages = mutableListOf<Message>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        // Each message gets a unique ts: whole seconds from its age, the sequence number as micros.
        var sequence = 0
        fun add(channel: Channel, node: JsonNode, root: String?): String {
            val seconds = started - node["ago"].asLong() * 60
            val ts = "$seconds.%06d".format(++sequence)
            val replies = node["replies"]?.toList().orEmpty()
            messages += Message(channel, ts, seconds * 1_000_000 + sequence, node, root ?: ts.takeIf { replies.isNotEmpty() }, replies.size)
            replies.forEach { add(channel, it, ts) }
            return ts
        }
        workspace["channels"].forEachIndexed { i, c -> c["messages"].forEach { add(channels[i], it, null) } }
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    /** The endpoint to hand to SlackApi. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestBody.readAllBytes().decodeToString().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val grant = workspace["tokens"].firstOrNull { it["token"].asString() == token }
        val scopes = grant?.get("scopes")?.values()?.map { it.asString() }.orEmpty()
        val body = try {
            if (token.isNullOrEmpty()) throw Refused("not_authed")
            if (grant == null) throw Refused("invalid_auth")
            val me = grant["user"]?.takeIf { it.isString }?.asString()
            mapOf("ok" to true) + call(exchange.requestURI.path.substringAfterLast('/'), params, me, scopes)
        } catch (refused: Refused) {
            mapOf("ok" to false, "error" to refused.error) + (refused.needed?.let { mapOf("needed" to it) } ?: emptyMap())
        }
        if (body["ok"] == true) exchange.responseHeaders.add("x-oauth-scopes", scopes.joinToString(","))
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val bytes = mapper.writeValueAsBytes(body)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun call(method: String, params: Map<String, String>, me: String?, scopes: List<String>): Map<String, Any?> {
        fun need(scope: String) {
            if (scope !in scopes) throw Refused("missing_scope", scope)
        }
        if (method == "auth.test") {
            // A token without a user gets a fixed bot_id and no user_id in this stub, whereas
            // Slack's auth.test also returns the bot's user_id.
            val who = if (me == null) mapOf("bot_id" to "B01BOT") else mapOf("user_id" to me, "user" to user(me)["name"].asString())
            return who + mapOf("team_id" to team["id"].asString(), "team" to team["name"].asString(), "url" to team["url"].asString())
        }
        // Every other method reads as a person.
        val person = me ?: throw Refused("not_allowed_token_type")
        // A method not listed makes error throw out of the handler, whereas Slack answers ok false
        // with unknown_method.
        return when (method) {
            "users.conversations" -> {
                val types = (params["types"] ?: "public_channel").split(',')
                types.forEach { need(SCOPES.getValue(it).first) }
                val picked = channels.filter { it.kind in types && person in it.members && !(it.archived && params["exclude_archived"] == "true") }
                page(picked.map(::describe), params, "channels")
            }
            "conversations.history", "conversations.replies" -> {
                val channel = readable(params["channel"], person, ::need)
                val oldest = micros(params["oldest"])
                val thread = params["ts"]
                val listed = if (method == "conversations.history") {
                    messages.filter { it.channel == channel && (it.threadTs == null || it.threadTs == it.ts) }.sortedByDescending { it.micros }
                } else {
                    messages.filter { it.channel == channel && (it.ts == thread || it.threadTs == thread) }.sortedBy { it.micros }
                        .ifEmpty { throw Refused("thread_not_found") }
                }
                // Only oldest is applied, always exclusively; latest and inclusive are ignored,
                // whereas Slack honours both.
                page(listed.filter { it.micros > oldest }.map(::describe), params, "messages")
            }
            "search.messages" -> {
                need("search:read")
                val words = Regex("\"[^\"]*\"|\\S+").findAll(params["query"].orEmpty()).map { it.value }.toList()
                val found = messages.filter { m -> person in m.channel.members && words.all { matches(m, it) } }.sortedByDescending(Message::micros)
                val count = params["count"]?.toInt() ?: 20
                val number = params["page"]?.toInt() ?: 1
                val pages = (found.size + count - 1) / count
                val matches = found.drop((number - 1) * count).take(count).map { m ->
                    val link = "${team["url"].asString()}archives/${m.channel.id}/p${m.ts.replace(".", "")}" +
                        (if (m.threadTs != null && m.threadTs != m.ts) "?thread_ts=${m.threadTs}&cid=${m.channel.id}" else "")
                    describe(m) + mapOf("username" to (m.user?.let { user(it)["name"].asString() } ?: m.node["bot"]?.asString()), "permalink" to link, "channel" to describe(m.channel))
                }
                // paging carries only pages here, whereas Slack also returns count, total and
                // page.
                mapOf("messages" to mapOf("matches" to matches, "paging" to mapOf("pages" to pages)))
            }
            "users.info" -> {
                need("users:read")
                val id = params["user"] ?: throw Refused("user_not_found")
                val user = workspace["users"].firstOrNull { it["id"].asString() == id } ?: throw Refused("user_not_found")
                mapOf("user" to mapOf(
                    "name" to user["name"].asString(),
                    "profile" to mapOf("display_name" to user["display_name"]?.asString().orEmpty(), "real_name" to user["real_name"]?.asString(), "image_72" to user["image"]?.asString()),
                ))
            }
            "usergroups.list" -> {
                need("usergroups:read")
                mapOf("usergroups" to workspace["usergroups"].values().map { g ->
                    mapOf("id" to g["id"].asString(), "handle" to g["handle"].asString(), "name" to g["name"].asString()) +
                        (if (params["include_users"] == "true") mapOf("users" to g["users"].values().map { it.asString() }) else emptyMap())
                })
            }
            "emoji.list" -> {
                need("emoji:read")
                mapOf("emoji" to workspace["emoji"])
            }
            else -> error("The stand-in does not serve $method")
        }
    }

    /** A channel the person may read with these scopes, or Slack's refusal. */
    private fun readable(id: String?, person: String, need: (String) -> Unit): Channel {
        val channel = channels.firstOrNull { it.id == id } ?: throw Refused("channel_not_found")
        need(SCOPES.getValue(channel.kind).second)
        if (person !in channel.members) throw Refused("not_in_channel")
        return channel
    }

    private fun matches(message: Message, word: String): Boolean =
        when {
            word.startsWith("after:") -> message.micros >= LocalDate.parse(word.removePrefix("after:")).plusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond() * 1_000_000
            word.startsWith("from:<@") -> message.user == word.removePrefix("from:<@").removeSuffix(">")
            word.startsWith("<") -> message.text.contains(word.removeSuffix(">"))
            else -> message.text.contains(word.trim('"'), ignoreCase = true)
        }

    private fun <T> page(all: List<T>, params: Map<String, String>, field: String): Map<String, Any?> {
        val from = params["cursor"]?.let { it.removePrefix("next:").toIntOrNull() ?: throw Refused("invalid_cursor") } ?: 0
        val limit = params["limit"]?.toInt() ?: 100
        val next = if (from + limit < all.size) "next:${from + limit}" else ""
        return mapOf(field to all.drop(from).take(limit), "response_metadata" to mapOf("next_cursor" to next))
    }

    private fun describe(channel: Channel): Map<String, Any?> =
        mapOf(
            "id" to channel.id,
            "name" to (channel.name ?: channel.partner),
            "is_private" to (channel.kind != "public_channel"),
            "is_im" to (channel.kind == "im"),
            "is_mpim" to (channel.kind == "mpim"),
            "user" to channel.partner,
            "is_user_deleted" to channel.partner?.let { user(it)["deleted"]?.asBoolean() ?: false },
        ).filterValues { it != null }

    private fun describe(message: Message): Map<String, Any?> {
        val node = message.node
        val bot = node["bot"]?.asString()
        // edited.ts repeats the message's own ts in this stub, whereas Slack gives the time of the
        // edit.
        return mapOf(
            "ts" to message.ts,
            "user" to message.user,
            "text" to message.text,
            "subtype" to (node["subtype"]?.asString() ?: bot?.let { "bot_message" }),
            "username" to bot,
            "bot_profile" to bot?.let { mapOf("name" to it) },
            "thread_ts" to message.threadTs,
            "reply_count" to message.replies.takeIf { it > 0 },
            "edited" to (if (node["edited"]?.asBoolean() == true) mapOf("user" to message.user, "ts" to message.ts) else null),
            "files" to node["files"],
            "attachments" to node["attachments"],
            "reactions" to node["reactions"],
        ).filterValues { it != null }
    }

    private fun user(id: String): JsonNode = workspace["users"].first { it["id"].asString() == id }

    private fun micros(ts: String?): Long {
        if (ts.isNullOrEmpty()) return 0
        return ts.substringBefore('.').toLong() * 1_000_000 + ts.substringAfter('.', "0").padEnd(6, '0').take(6).toLong()
    }

    companion object {
        /** The scopes a user token needs to list, and to read, each kind of conversation. */
        private val SCOPES =
            mapOf(
                "public_channel" to ("channels:read" to "channels:history"),
                "private_channel" to ("groups:read" to "groups:history"),
                "im" to ("im:read" to "im:history"),
                "mpim" to ("mpim:read" to "mpim:history"),
            )
    }
}
