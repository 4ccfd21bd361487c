/*
 * Builds the ranked inbox list from gathered conversations and single found messages. A single
 * whose key is already in a gathered conversation only adds its reasons to that conversation.
 * Other singles are merged by key into standalone items. Each conversation or standalone message
 * becomes one response through item, which picks a section, formats the location through channel
 * and falls back to permalink for links. The combined list is then sorted with SECTIONS giving the
 * primary order.
 */
package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackItemResponse

/** Turns gathered mentions/DMs/threads into ranked inbox items. */
object InboxRanking {
    internal fun items(gathered: Gathered, teamUrl: String): List<SlackItemResponse> {
        val name: (String) -> String? = { userId -> gathered.people[userId]?.name }

        // Maps each message key to the id of the conversation holding it. If a key appears in
        // several conversations, toMap keeps the last one.
        val memberOfConversation: Map<String, String> =
            gathered.conversations
                .flatMap { c -> c.messages.map { it.key to c.id } }
                .toMap()

        // swept holds the extra reasons for each conversation id. lone holds singles outside any
        // conversation, one per key.
        val swept = mutableMapOf<String, MutableSet<String>>()
        val lone = mutableMapOf<String, Found>()
        for (found in gathered.singles) {
            val conversationId = memberOfConversation[found.key]
            if (conversationId != null) {
                swept.getOrPut(conversationId) { mutableSetOf() }.addAll(found.reasons)
            } else {
                // Duplicate keys are merged by combining their reasons and keeping the first
                // non-null permalink and threadTs. For example, a message found both as a mention
                // and as a keyword becomes one item with both reasons.
                lone.merge(found.key, found) { a, b ->
                    a.copy(
                        reasons = a.reasons + b.reasons,
                        permalink = a.permalink ?: b.permalink,
                        threadTs = a.threadTs ?: b.threadTs
                    )
                }
            }
        }

        // Only the first conversation with a given id is kept. Each conversation needs at least
        // one message, because last() throws on an empty list, and its last message is treated as
        // the newest. The conversation's own threadTs replaces the one item derives.
        val combined = gathered.conversations.distinctBy { it.id }.map { c ->
            val newest = c.messages.last()
            item(
                id = c.id,
                reasons = setOf(c.kind) + (swept[c.id] ?: emptySet()),
                messages = c.messages,
                newest = newest,
                channel = channel(c.channelKind, c.channelName, c.partner, name),
                answered = c.answered,
                teamUrl = teamUrl,
                people = gathered.people
            ).copy(threadTs = c.threadTs)
        } + lone.values.map { found ->
            item(
                id = found.key,
                reasons = found.reasons,
                messages = listOf(found),
                newest = found,
                channel = channel(found.channelKind, found.channelName, found.userId, name),
                answered = false,
                teamUrl = teamUrl,
                people = gathered.people
            )
        }

        // Items are ordered by their index in SECTIONS. Within a section, answered=false sorts
        // before true, items with a dm, mention or group reason come next, and the larger at value
        // comes first.
        return combined.sortedWith(
            // Section order, then unanswered first, then direct asks, then newest first.
            compareBy<SlackItemResponse> { SECTIONS.indexOf(it.section) }
                .thenBy { it.answered }
                .thenBy { if (it.reasons.contains("dm") || it.reasons.contains("mention") || it.reasons.contains("group")) 0 else 1 }
                .thenByDescending { it.at }
        )
    }

    private fun item(
        id: String,
        reasons: Set<String>,
        messages: List<Found>,
        newest: Found,
        channel: String,
        answered: Boolean,
        teamUrl: String,
        people: Map<String, SlackPerson>
    ): SlackItemResponse {
        val bodies = messages.map { it.text }
        // Pull links are de-duplicated by url across all the messages, and trace is true if any
        // single body matches.
        val pulls = bodies.flatMap { CodeAsks.pulls(it) }.distinctBy { it.url }
        val trace = bodies.any { CodeAsks.trace(it) }

        // The code section wins over reasons, so a DM carrying a pull link lands in "code", not
        // "you".
        val section = when {
            pulls.isNotEmpty() || trace -> "code"
            reasons.contains("dm") || reasons.contains("mention") || reasons.contains("group") -> "you"
            reasons.contains("thread") -> "threads"
            else -> "channels"
        }

        val author = people[newest.userId]
        // Reasons are filtered and ordered by REASONS, which drops any kind missing from that
        // list. The author falls back from display name to username, then userId, then "Someone".
        // threadTs is cleared when it equals ts, so a thread root shows no parent.
        return SlackItemResponse(
            id = id,
            section = section,
            reasons = REASONS.filter { reasons.contains(it) },
            channelId = newest.channelId,
            channel = channel,
            userId = newest.userId,
            author = author?.name ?: newest.username ?: newest.userId ?: "Someone",
            at = SlackTime.millis(newest.ts),
            ts = newest.ts,
            threadTs = newest.threadTs?.takeIf { it != newest.ts },
            text = SlackText.plain(newest.text) { userId -> people[userId]?.name },
            permalink = newest.permalink ?: permalink(teamUrl, newest),
            messageCount = messages.size,
            answered = answered,
            pulls = pulls,
            trace = trace,
            paths = bodies.flatMap { CodeAsks.paths(it) }.distinct(),
            avatarUrl = author?.avatarUrl
        )
    }

    /** How a message kind and channel read, as a "where" string. */
    private fun channel(kind: String, slackName: String?, partner: String?, name: (String) -> String?): String =
        when {
            // Uses the partner's display name, else the raw partner id, else "someone".
            kind == "im" -> "@${partner?.let { name(it) } ?: partner ?: "someone"}"
            // Strips the "mpdm-" prefix and the part after the last '-', then turns "--"
            // separators into commas: "mpdm-ann--bob-1" becomes "ann, bob".
            kind == "mpim" -> slackName?.removePrefix("mpdm-")?.substringBeforeLast('-')
                ?.split("--")?.joinToString(", ") ?: "Group DM"
            else -> "#${slackName ?: "channel"}"
        }

    /** Builds an archive link for a message, or null when the team URL or timestamp is blank. */
    internal fun permalink(teamUrl: String, found: Found): String? {
        if (teamUrl.isBlank() || found.ts.isBlank()) return null
        // The dot is removed from the timestamp, so "12.34" becomes "p1234".
        val base = "${teamUrl.trimEnd('/')}/archives/${found.channelId}/p${found.ts.replace(".", "")}"
        // The thread query is added only for replies, where threadTs differs from ts.
        return if (found.threadTs != null && found.threadTs != found.ts) {
            "$base?thread_ts=${found.threadTs}&cid=${found.channelId}"
        } else base
    }

    /**
     * The index in this list sets the primary sort order.
     */
    val SECTIONS = listOf("code", "you", "threads", "channels")
    /**
     * Sets which reasons are exposed and in what order.
     */
    private val REASONS = listOf("dm", "mention", "group", "thread", "channel", "keyword")
}
