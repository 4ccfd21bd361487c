/*
 * Manages a user's Slack connection: it checks and stores a user token, lists emoji and channels,
 * saves the watch list, reads and ranks the inbox, pages through conversations, and asks the AI
 * models for briefs. Most calls first load the stored connection through connected(). All store
 * access and the shared last field go through io, which runs one block at a time on the store's
 * monitor. Reads are cached in SlackCache under the connection id. A fresh read is written to
 * DiskSpace only while it still matches the cache, the stored connection and the settings, and
 * status and savedConversation read those saved copies back.
 */
package com.altatix.slack

import com.altatix.ai.AiModels
import com.altatix.cache.DiskSpace
import com.altatix.client.Json
import com.altatix.client.request.slack.SlackConversationBriefRequest
import com.altatix.client.response.slack.SlackBriefResponse
import com.altatix.client.response.slack.SlackChannelResponse
import com.altatix.client.response.slack.SlackConversationResponse
import com.altatix.client.response.slack.SlackInboxResponse
import com.altatix.client.response.slack.SlackSettingsResponse
import com.altatix.client.response.slack.SlackStatusResponse
import com.altatix.slack.api.SlackApi
import com.altatix.slack.api.SlackCallFailure
import com.altatix.slack.api.SlackJson
import com.altatix.slack.brief.InboxBriefer
import com.altatix.slack.cache.InboxKey
import com.altatix.slack.cache.PageKey
import com.altatix.slack.cache.SlackCache
import com.altatix.slack.inbox.InboxRanking
import com.altatix.slack.inbox.InboxReader
import com.altatix.slack.store.SlackSettings
import com.altatix.slack.store.SlackStore
import com.altatix.slack.store.StoredSlack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.UUID

/**
 * Wires the persisted Slack connection, the [SlackCache] and the on-disk snapshots into
 * [SlackManager]. Blocking store and Slack calls run on [Dispatchers.IO].
 */
class DefaultSlackManager(
    private val store: SlackStore,
    private val models: AiModels,
    private val api: SlackApi = SlackApi(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val cache: SlackCache = SlackCache(),
    private val snapshots: DiskSpace? = null,
) : SlackManager {
    /** The inbox last saved to disk; only read and written inside [io]. */
    private var last: SlackInboxResponse? = null

    /**
     * Runs inside io because status(connection) also reads the settings and the saved inbox from
     * disk.
     */
    override suspend fun status(): SlackStatusResponse = io { status(store.connection()) }

    override suspend fun connect(token: String): SlackStatusResponse {
        val trimmed = token.trim()
        // The prefix check turns away a bot or misplaced token before any network call is made.
        if (!trimmed.startsWith("xoxp-")) {
            throw SlackException(400, "Paste the User OAuth Token (it starts with xoxp-), from your Slack app's OAuth & Permissions page.")
        }
        val answer = try {
            // Runs outside io, so a slow Slack answer does not hold the store lock;
            // runInterruptible lets cancellation interrupt the blocking call.
            runInterruptible(Dispatchers.IO) { api.call("auth.test", trimmed) }
        } catch (e: SlackCallFailure) {
            // An auth error is reported as 400 because the user has just pasted this token; any
            // other failure becomes 502 with Slack's own message.
            throw if (e.error in InboxReader.AUTH) {
                SlackException(400, "Slack does not accept this token. Copy it again from OAuth & Permissions.")
            } else {
                SlackException(502, e.message)
            }
        }
        val body = answer.body
        // A missing field becomes an empty string through orEmpty, so a missing user_id is caught
        // by the blank check below.
        val connection =
            StoredSlack(
                token = trimmed,
                userId = SlackJson.text(body, "user_id").orEmpty(),
                user = SlackJson.text(body, "user").orEmpty(),
                teamId = SlackJson.text(body, "team_id").orEmpty(),
                team = SlackJson.text(body, "team").orEmpty(),
                url = SlackJson.text(body, "url").orEmpty(),
                scopes = answer.scopes,
                connectionId = UUID.randomUUID().toString(),
            )
        // Without a user id the token is not a user token, so nothing is saved.
        if (connection.userId.isBlank()) {
            throw SlackException(400, "This token does not belong to a person. Paste the User OAuth Token, not the Bot one.")
        }
        return io {
            val previous = store.connection()
            // Settings are reset only when the team or the user changes, so reconnecting the same
            // person keeps their channels, keywords and seenAt.
            if (previous == null || previous.teamId != connection.teamId || previous.userId != connection.userId) {
                // A different person or team starts from empty settings.
                store.saveSettings(SlackSettings())
            }
            store.saveConnection(connection)
            // Snapshots of the old connection are dropped.
            snapshots?.clearAll()
            // Clearing last means brief cannot accept an inbox that was read under the old
            // connection.
            last = null
            // Cache keys use connectionId, which is new on every connect, so clearing here only
            // frees entries that could never match again.
            cache.clear()
            status(connection)
        }
    }

    /**
     * Clears what connect clears and removes the stored connection, so every later call except
     * status fails with 409 until connect runs again.
     */
    override suspend fun disconnect(): SlackStatusResponse =
        io {
            snapshots?.clearAll()
            store.remove()
            last = null
            cache.clear()
            status(null)
        }

    override suspend fun emoji(): Map<String, String> {
        val connection = connected()
        // Without the emoji:read scope there is nothing to ask Slack for.
        if (connection.scopes.isNotEmpty() && "emoji:read" !in connection.scopes) return emptyMap()
        val entries =
            cache.list(connection.connectionId, "emoji") {
                runInterruptible(Dispatchers.IO) {
                    try {
                        listOf(api.call("emoji.list", connection.token).body.path("emoji"))
                    } catch (e: SlackCallFailure) {
                        throw refusal(e)
                    }
                }
            }
        // Each property of the emoji object becomes a name-to-string pair; a property wave with a
        // string value maps to wave and that string.
        return entries.single().properties().associate { (name, value) -> name to value.asString() }
    }

    override suspend fun channels(): List<SlackChannelResponse> {
        val connection = connected()
        return try {
            InboxReader(api, connection, clock(), cache = cache).channels()
        } catch (e: SlackCallFailure) {
            throw refusal(e)
        }
    }

    override suspend fun watch(
        channels: List<String>,
        keywords: List<String>,
    ): SlackStatusResponse {
        val connection = connected()
        val wanted = channels.toSet()
        // Ask Slack for the channel list only when some id is not among the saved channels.
        val known = io { store.settings().channels }.filter { it.id in wanted }
        // Sizes match only when every requested id is among the saved channels. With wanted {C1,
        // C2} and only C1 saved, it is 1 against 2, so the list is fetched. Ids that Slack does
        // not list are dropped without an error.
        val picked = if (known.size == wanted.size) known else this.channels().filter { it.id in wanted }
        // Trimming, dropping blanks and removing duplicates come before the limit check, so " a ",
        // "a" and "" count as one keyword.
        val words = keywords.map { it.trim() }.filter(String::isNotEmpty).distinct()
        if (words.size > MAX_KEYWORDS) {
            throw SlackException(400, "Watch at most $MAX_KEYWORDS keywords: each is a search of its own.")
        }
        if (picked.size > MAX_CHANNELS) {
            throw SlackException(400, "Watch at most $MAX_CHANNELS channels: each is read every morning.")
        }
        return io {
            // Settings are read again inside io, so a seenAt written since the check above is
            // kept.
            store.saveSettings(store.settings().copy(channels = picked, keywords = words))
            status(connection)
        }
    }

    override suspend fun inbox(refresh: Boolean): SlackInboxResponse {
        val connection = connected()
        val settings = io { store.settings() }
        // seenAt is part of the key, so after seen() the next inbox call misses the cache and
        // reads Slack again.
        val key = InboxKey(connection.connectionId, connection.userId, settings.channels.map(SlackChannelResponse::id), settings.keywords, settings.seenAt)
        val answer =
            cache.inbox(key, refresh) {
                val readAt = clock()
                // First read: the last day; afterwards everything since the inbox was last seen,
                // but never more than a week back.
                val since = maxOf(settings.seenAt ?: (readAt - DAY), readAt - WEEK)
                val catchUp = InboxReader(api, connection, since, cache = cache).read(settings.channels, settings.keywords)
                val response = SlackInboxResponse(since = since, readAt = readAt, items = InboxRanking.items(catchUp, connection.url), notes = catchUp.notes)
                // An empty read with notes fails instead of replacing a saved read that had items.
                if (response.items.isEmpty() && catchUp.notes.isNotEmpty() && io { savedInbox(connection, settings)?.items?.isNotEmpty() == true }) {
                    throw SlackException(502, catchUp.notes.joinToString(" "))
                }
                response
            }
        io {
            // Saved only while the read still matches the cache, the connection and the settings.
            if (last !== answer && cache.current(key, answer) && store.connection() == connection && store.settings() == settings) {
                last = answer
                saveRead(connection, inboxKey(settings), answer)
            }
        }
        return answer
    }

    override suspend fun conversation(
        channel: String,
        cursor: String,
        thread: String,
        refresh: Boolean,
    ): SlackConversationResponse {
        val connection = connected()
        // These patterns limit channel and thread to the shape of Slack ids, such as C012AB, and
        // message timestamps, such as 1700000000.000100, before they go into cache and snapshot
        // keys.
        if (!CHANNEL_ID.matches(channel)) throw SlackException(400, "Say which Slack conversation to read.")
        if (thread.isNotEmpty() && !MESSAGE_TS.matches(thread)) throw SlackException(400, "Invalid Slack thread timestamp.")
        return try {
            val key = PageKey(connection.connectionId, channel, thread, cursor)
            val answer =
                cache.page(key, refresh) {
                    InboxReader(api, connection, clock(), cache = cache).conversation(channel, cursor, thread)
                }
            // Only the first page is saved for [savedConversation].
            if (cursor.isEmpty() && snapshots != null) {
                io {
                    if (cache.current(key, answer) && store.connection() == connection) {
                        // A top-level conversation has an empty thread, so its key ends in a
                        // slash, as in page/C012AB/.
                        saveRead(connection, "page/$channel/$thread", answer)
                    }
                }
            }
            answer
        } catch (e: SlackCallFailure) {
            throw refusal(e)
        }
    }

    override suspend fun savedConversation(
        channel: String,
        thread: String,
    ): SlackConversationResponse? =
        io {
            // Looks up under the currently stored connection's id, so pages saved under an earlier
            // connection are not found; with no connection the result is null.
            store.connection()?.let { savedRead<SlackConversationResponse>(it, "page/$channel/$thread") }
        }

    /**
     * reified T lets Jackson be given the target class; any read or parse error yields null.
     */
    private inline fun <reified T : Any> savedRead(connection: StoredSlack, key: String): T? =
        try {
            snapshots?.get(connection.connectionId, key)?.let { Json.mapper.readValue(it, T::class.java) }
        } catch (e: Exception) {
            // A missing or unreadable snapshot counts as none.
            null
        }

    private fun saveRead(
        connection: StoredSlack,
        key: String,
        answer: Any,
    ) {
        try {
            // Jackson serializes the object as it is, whether it is an inbox or a conversation
            // page.
            snapshots?.put(connection.connectionId, key, Json.mapper.writeValueAsBytes(answer))
        } catch (problem: Exception) {
            // Saving is best effort.
            System.err.println("Could not save the Slack preview (${problem::class.simpleName}).")
        }
    }

    /** What is being read, so a different watch list is a miss, not a guess. */
    private fun inboxKey(settings: SlackSettings): String = "inbox/${Json.write(settings)}"

    /**
     * Must be given the same settings the inbox was saved with, because the whole settings JSON is
     * part of the key.
     */
    private fun savedInbox(
        connection: StoredSlack,
        settings: SlackSettings,
    ): SlackInboxResponse? = savedRead(connection, inboxKey(settings))

    /**
     * Only a stored connection is required; the messages come from the request, not from Slack.
     */
    override suspend fun conversationBrief(request: SlackConversationBriefRequest): SlackBriefResponse {
        connected()
        // Briefs the messages sent with the request.
        if (request.messages.isEmpty()) throw SlackException(400, "Load messages before asking for a conversation brief.")
        return InboxBriefer(models).conversation(request, request.channel)
    }

    override suspend fun seen(at: Long): SlackStatusResponse {
        val connection = connected()
        // The time must be positive and no later than now by the injected clock.
        if (at <= 0L || at > clock()) throw SlackException(400, "Say when the inbox was read.")
        return io {
            store.saveSettings(store.settings().copy(seenAt = at))
            status(connection)
        }
    }

    override suspend fun brief(
        readAt: Long,
        items: List<String>,
    ): SlackBriefResponse {
        val connection = connected()
        // The inbox last shown, from memory or from disk, must be the one read at [readAt].
        val inbox =
            io { last ?: savedInbox(connection, store.settings()) }
                ?.takeIf { it.readAt == readAt } ?: throw SlackException(409, "The inbox changed. Read it again, then ask for the brief.")
        val selected = items.toSet()
        // An empty selection sends every item; ids not in the inbox are ignored.
        val sent = if (selected.isEmpty()) inbox.items else inbox.items.filter { it.id in selected }
        return InboxBriefer(models).brief(readAt, sent)
    }

    /**
     * A null connection becomes 409, which asks the user to connect first.
     */
    private suspend fun connected(): StoredSlack = io { store.connection() } ?: throw SlackException(409, "Connect Slack first.")

    /**
     * Called only inside io, because it reads the store and the snapshots.
     */
    private fun status(connection: StoredSlack?): SlackStatusResponse {
        val settings = store.settings()
        // The last saved inbox for the current watch list, if any.
        val savedInbox = connection?.let { savedInbox(it, settings) }
        return SlackStatusResponse(
            connected = connection != null,
            team = connection?.team,
            teamUrl = connection?.url,
            user = connection?.user,
            userId = connection?.userId,
            tokenHint = connection?.hint,
            scopes = SlackManifest.SCOPES.keys.toList(),
            missingScopes = connection?.let(::missing).orEmpty(),
            manifest = SlackManifest.MANIFEST,
            settings = SlackSettingsResponse(settings.channels, settings.keywords, settings.seenAt),
            connectionId = connection?.connectionId,
            inbox = savedInbox,
        )
    }

    /** With no scopes known, nothing is reported missing. */
    private fun missing(connection: StoredSlack): List<String> = if (connection.scopes.isEmpty()) emptyList() else SlackManifest.SCOPES.keys.filter { it !in connection.scopes }

    /**
     * Auth errors here mean 401, since the token worked when it was saved; a missing scope names
     * the needed one if Slack gave it.
     */
    private fun refusal(e: SlackCallFailure): SlackException =
        when (e.error) {
            in InboxReader.AUTH -> SlackException(401, "Slack no longer accepts this token. Paste a new one in Settings → Slack.")
            "missing_scope" -> SlackException(403, "Slack requires ${e.needed ?: "an additional permission"}. Open Settings → Slack to update the connection.")
            else -> SlackException(502, e.message)
        }

    /** Runs [block] on the IO dispatcher, one block at a time per store. */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { synchronized(store) { block() } }

    companion object {
        private val MESSAGE_TS = Regex("""[0-9]+[.][0-9]+""")
        private val CHANNEL_ID = Regex("""[A-Z][A-Z0-9]{2,}""")
        /**
         * DAY is 86,400,000 ms and WEEK is 604,800,000 ms, the two limits on how far back an inbox
         * read starts.
         */
        private const val DAY = 24L * 60 * 60 * 1_000
        private const val WEEK = 7 * DAY

        /** A watched channel is read every morning and a keyword is a search of its own. */
        const val MAX_CHANNELS = 30
        const val MAX_KEYWORDS = 10
    }
}
