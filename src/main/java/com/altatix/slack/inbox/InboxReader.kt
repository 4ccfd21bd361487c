package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackChannelResponse
import com.altatix.client.response.slack.SlackConversationResponse
import com.altatix.slack.SlackException
import com.altatix.slack.api.SlackApi
import com.altatix.slack.api.SlackCallFailure
import com.altatix.slack.api.SlackJson
import com.altatix.slack.cache.SlackCache
import com.altatix.slack.store.StoredSlack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tools.jackson.databind.JsonNode
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Reads a person's Slack for messages that may need their answer: direct messages, replies in
 * threads they wrote in, mentions and the channels they chose.
 */
class InboxReader(
    internal val api: SlackApi,
    private val connection: StoredSlack,
    private val since: Long,
    readBudget: Duration = 12.seconds,
    internal val cache: SlackCache = SlackCache(),
) {
    internal val team = connection.connectionId
    internal val token = connection.token
    internal val me = connection.userId
    private val oldest = SlackTime.ts(since)

    /** At most [PARALLEL] Slack requests run at once. */
    private val gate = Semaphore(PARALLEL)

    /** The moment the whole read has to be done by. */
    private val deadline = TimeSource.Monotonic.markNow() + readBudget

    /** Methods Slack rate limited during this read, with the failure they gave. */
    private val limited = ConcurrentHashMap<String, SlackCallFailure>()

    /** What could not be read, in words for the person reading. */
    internal val notes = Collections.synchronizedSet(LinkedHashSet<String>())

    internal suspend fun read(channels: List<SlackChannelResponse>, keywords: List<String>): Gathered =
        withContext(Dispatchers.IO) {
            // Every part runs at once in this scope, all sharing the gate of PARALLEL requests and
            // the one deadline.
            InboxGather(channels, keywords, this@InboxReader).gather(this)
        }

    suspend fun conversation(channelId: String, cursor: String, thread: String): SlackConversationResponse =
        ConversationLoad(this, thread, channelId, cursor)()

    suspend fun channels(): List<SlackChannelResponse> = ChannelsLoad(this)()

    internal suspend fun dms(): List<Conversation> {
        val open = call("users.conversations") {
            api.pages(
                it, token, "channels",
                mapOf("types" to "im,mpim", "exclude_archived" to true, "limit" to 200)
            )
        }.filterNot { SlackJson.flag(it, "is_user_deleted") }

        return dmConversations(this, open)
    }

    internal suspend fun dm(channel: JsonNode): Conversation? {
        val id = SlackJson.text(channel, "id") ?: return null
        val kind = if (SlackJson.flag(channel, "is_mpim")) "mpim" else "im"
        // Only group DMs keep a name.
        val name = SlackJson.text(channel, "name").takeIf { kind == "mpim" }

        val history = call("conversations.history") {
            api.call(it, token, mapOf("channel" to id, "oldest" to oldest, "limit" to 200))
        }
        val messages = history.body["messages"]?.filter(::spoken).orEmpty()
        // Conversations with nothing said since `oldest` are left out.
        if (messages.isEmpty()) return null

        // Oldest first; what you wrote yourself is not waiting on you.
        val theirs = messages.filter { SlackJson.text(it, "user") != me }
            .reversed()
            .map { found(it, id, kind, name, null, emptySet()) }
        // A conversation where only you wrote since `oldest` is not waiting on you.
        if (theirs.isEmpty()) return null

        return Conversation(
            "dm",
            id,
            kind,
            name,
            null,
            SlackJson.text(channel, "user"),
            theirs,
            // Slack returns the newest message first: whether it is yours.
            SlackJson.text(messages.first(), "user") == me,
        )
    }

    /** Messages that mention a user group you are in. */
    internal suspend fun groupMentions(): List<Found> {
        // The group list is cached per team and user, so repeated reads may skip usergroups.list.
        val groups = cache.list(team, "groups of $me") {
            call("usergroups.list") { api.call(it, token, mapOf("include_users" to true)) }
                .body["usergroups"]
                ?.filter { group -> group["users"]?.any { it.isString && it.asString() == me } == true }
                .orEmpty()
        }

        return groupFounds(this, groups)
    }

    internal suspend fun search(query: String, reason: String, from: Long = since): List<Found> {
        val mentions = mutableListOf<Found>()
        var page = 1
        // At most SEARCH_PAGES pages of 100 are read, which is 300 matches per query.
        while (page <= SEARCH_PAGES) {
            val loaded = call("search.messages") {
                // Slack's search dates are whole days, so the day before is searched and each match
                // is checked against the exact time below.
                api.call(
                    it, token, mapOf(
                        "query" to "$query after:${SlackTime.dayBefore(from)}",
                        "sort" to "timestamp",
                        "sort_dir" to "desc",
                        "count" to 100,
                        "page" to page,
                    )
                )
            }

            val results = loaded.body["messages"]

            results?.get("matches")?.forEach { node ->
                val at = SlackJson.text(node, "ts") ?: return@forEach
                // The search matched on whole days, so messages at or before `from` are dropped
                // here. A message exactly at `from` does not count.
                if (SlackTime.millis(at) <= from) return@forEach

                val place = node["channel"]
                val channelId = SlackJson.text(place, "id") ?: return@forEach
                val type = when {
                    SlackJson.flag(place, "is_im") -> "im"
                    SlackJson.flag(place, "is_mpim") -> "mpim"
                    else -> "channel"
                }
                val permalink = SlackJson.text(node, "permalink")

                mentions += Found(
                    channelId,
                    type,
                    SlackJson.text(place, "name").takeIf { type != "im" },
                    at,
                    permalink?.let(::threadOf),
                    SlackJson.text(node, "user"),
                    SlackJson.text(node, "username"),
                    SlackJson.text(node, "text").orEmpty(),
                    permalink,
                    setOf(reason),
                )
            }

            // When paging is missing or not a number, the result counts as a single page.
            val pages = results?.get("paging")?.get("pages")?.takeIf { it.isNumber }?.intValue() ?: 1
            if (page >= pages) break
            page++
        }

        // The page count only passes SEARCH_PAGES when the last allowed page still reported more
        // pages. For example, with 5 pages page ends at 4 and this note is added, while with
        // exactly 3 pages the loop breaks at 3 and no note is added.
        if (page > SEARCH_PAGES) {
            notes += "More than ${SEARCH_PAGES * 100} messages matched $query; the newest " +
                "${SEARCH_PAGES * 100} were read."
        }

        // Your own messages only count when looking for what you wrote.
        return mentions.filterNot { reason != "mine" && it.userId == me }
    }

    /** Threads and conversations you wrote in, with the replies others gave since. */
    internal suspend fun threads(): List<Conversation> {
        // Your own messages are searched a week further back than the read itself.
        val mine = search("from:<@$me>", "mine", since - WEEK)

        // The root is the thread a message sits in, or the message itself when it is not a reply.
        // Several messages in one thread collapse into one replies request.
        val roots = mine
            .map { it to (it.threadTs ?: it.ts) }
            .distinctBy { (message, root) -> "${message.channelId}:$root" }

        // Search results come newest first and distinctBy keeps the first copy, so take(THREADS)
        // keeps the newest places.
        if (roots.size > THREADS) {
            notes += "You wrote in ${roots.size} places this week; replies in the newest $THREADS were read."
        }

        return threads(roots)
    }

    internal suspend fun thread(mine: Found, root: String): Conversation? {
        val loaded = call("conversations.replies") {
            api.call(
                it,
                token,
                mapOf("channel" to mine.channelId, "ts" to root, "oldest" to oldest, "limit" to 200)
            )
        }
        // This keeps only replies newer than `since`, leaving out the root message itself.
        val replies = loaded.body["messages"]
            ?.filter { entry ->
                spoken(entry)
                    && SlackJson.text(entry, "ts") != root && SlackTime.millis(SlackJson.text(entry, "ts") ?: "") > since }
            .orEmpty()

        val waiting = replies.filter { SlackJson.text(it, "user") != me }
        if (waiting.isEmpty()) return null

        // The newest reply is taken over all replies, yours included, to tell whether you answered
        // last. `replies` is never empty here because `waiting` is drawn from it.
        val newest = replies.maxWith(InboxThreadComparator())
        return Conversation(
            "thread",
            mine.channelId,
            mine.channelKind,
            mine.channelName,
            root,
            null,
            waiting.sortedWith(InboxThreadComparator())
                .map { found(it, mine.channelId, mine.channelKind, mine.channelName, root, emptySet()) },
            SlackJson.text(newest, "user") == me,
        )
    }

    internal suspend fun channel(channel: SlackChannelResponse): List<Found> {
        val loaded = call("conversations.history") {
            api.call(it, token, mapOf("channel" to channel.id, "oldest" to oldest, "limit" to 100))
        }
        // This reads one page of up to 100 messages and leaves out the ones you wrote.
        return loaded.body["messages"]
            ?.filter { spoken(it) && SlackJson.text(it, "user") != me }
            ?.map {
                found(it, channel.id, "channel", channel.name, SlackJson.text(it, "thread_ts"), setOf("channel"))
            }
            .orEmpty()
    }

    internal suspend fun profiles(people: Set<String>): Map<String, SlackPerson> = profilesOf(this, people)

    private fun found(
        message: JsonNode,
        channelId: String,
        kind: String,
        channelName: String?,
        threadTs: String?,
        reasons: Set<String>,
    ): Found {
        return Found(
            channelId, kind, channelName,
            SlackJson.text(message, "ts").orEmpty(),
            threadTs ?: SlackJson.text(message, "thread_ts"),
            SlackJson.text(message, "user"),
            // Bots carry their name in bot_profile.
            SlackJson.text(message, "username") ?: SlackJson.text(message["bot_profile"], "name"),
            SlackJson.text(message, "text").orEmpty(),
            null,
            reasons,
        )
    }

    /**
     * A message counts only if it has no subtype or a subtype in SPOKEN, and its text is not
     * blank.
     */
    private fun spoken(message: JsonNode): Boolean =
        SlackJson.text(message, "subtype").let { it == null || it in SPOKEN } &&
            !SlackJson.text(message, "text").isNullOrBlank()

    /**
     * This returns null when the permalink has no thread_ts, meaning the match is not a reply.
     */
    private fun threadOf(permalink: String): String? =
        Regex("[?&]thread_ts=([0-9.]+)").find(permalink)?.groupValues?.get(1)

    /**
     * One Slack request, held to the gate and to what is left of the read's deadline.
     */
    internal suspend fun <T> call(method: String, block: (String) -> T): T {
        // The deadline mark lies in the future, so elapsedNow() is negative until it passes and
        // its negation is the time left: with a 12 second budget and 5 seconds gone, elapsedNow()
        // is -7s and 7s remain. Once the deadline has passed, the timeout is zero or less and the
        // call gives up at once.
        val remaining = -deadline.elapsedNow()
        // The timeout also covers the wait for a permit, so a request queued behind four others
        // still counts against the deadline.
        val result = withTimeoutOrNull(remaining) {
            gate.withPermit {
                // A method Slack rate limited once fails straight away for the rest of this read.
                limited[method]?.let { throw it }

                try {
                    // runInterruptible lets the timeout interrupt a blocking Slack request instead
                    // of waiting for it to return.
                    runInterruptible(Dispatchers.IO) { block(method) }
                } catch (error: SlackCallFailure) {
                    // putIfAbsent keeps the first rate-limit failure, and every later call to that
                    // method rethrows it.
                    if (error.error == "ratelimited") limited.putIfAbsent(method, error)
                    throw error
                }
            }
        }

        // A null here means the time ran out. Inside a source, this failure becomes a note with
        // this message.
        return result ?: throw SlackCallFailure(
            "read_deadline",
            "The Slack read timed out. Refresh to try again.",
        )
    }

    /**
     * Runs one part of a read; a Slack failure becomes a note and the fallback, except a refused
     * token, which stops the whole read.
     */
    internal suspend fun <T> source(what: String, fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (error: SlackCallFailure) {
            if (error.error in AUTH) throw refusal()
            notes += when (error.error) {
                "missing_scope" -> "$what were not read: the token lacks ${error.needed ?: "a scope it needs"}."
                "not_in_channel", "channel_not_found" -> "$what was not read: you are no longer in it."
                else -> "$what could not be read: ${error.message}"
            }
            fallback
        }

    /**
     * Status 401 tells the caller the token itself was refused.
     */
    internal fun refusal(): SlackException =
        SlackException(401, "Slack no longer accepts this token. Update your token in Settings \u2192 Slack.")

    companion object {
        const val PARALLEL = 4
        const val SEARCH_PAGES = 3
        const val THREADS = 40

        private const val WEEK = 604800000L

        /** Message subtypes that still count as someone saying something. */
        private val SPOKEN = setOf("bot_message", "thread_broadcast", "file_share", "me_message")

        /** Errors that mean Slack no longer accepts the token. */
        val AUTH = setOf(
            "invalid_auth", "not_authed", "token_revoked", "token_expired", "account_inactive",
        )
    }
}

// MARK: - Threads

internal suspend fun InboxReader.threads(roots: List<Pair<Found, String>>): List<Conversation> =
    coroutineScope {
        // At most the first THREADS roots are read, in parallel; null results are dropped.
        roots
            .take(InboxReader.THREADS)
            .map { (message, root) -> async { source("A thread", null) { thread(message, root) } } }
            .awaitAll()
            .filterNotNull()
    }
