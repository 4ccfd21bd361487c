package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackChannelResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Collects an inbox's raw material from Slack in parallel: DMs, mention search, group DMs and threads
 * run concurrently, and the watched-channel scans and each keyword search fan out too. The referenced
 * users' profiles are then fetched once, and the reader's notes are attached.
 */
internal class InboxGather(
    private val channels: List<SlackChannelResponse>,
    private val keywords: List<String>,
    private val reader: InboxReader,
) {
    suspend fun gather(scope: CoroutineScope): Gathered = with(scope) {
        // Every request starts before the first await, so all sources run concurrently rather than
        // one after another.
        val dms = async { reader.readDms() }
        val mentions = async { reader.readMentions() }
        val groups = async { reader.readGroups() }
        val threads = async { reader.readThreads() }
        val channelHits = channels.map { async { reader.readWatched(it) } }
        val keywordHits = keywords.map { word ->
            async { reader.source("\u201c$word\u201d", emptyList()) { reader.keywordMentions(word) } }
        }
        // Each part runs as a source, so a part that fails leaves a note; only a refused token
        // fails the whole gather.
        val singles = mentions.await() +
            groups.await() +
            channelHits.awaitAll().flatten() +
            keywordHits.awaitAll().flatten()
        val conversations = dms.await() + threads.await()
        // A set, so a user referenced many times is fetched once; senders, DM partners and users
        // mentioned in message text all count.
        val people = buildSet {
            singles.mapNotNullTo(this) { it.userId }
            conversations.forEach {
                it.messages.mapNotNullTo(this) { m -> m.userId }
                it.partner?.let(::add)
            }
            (singles + conversations.flatMap { it.messages }).forEach { addAll(SlackText.mentioned(it.text)) }
        }
        // Notes are copied only after every source has finished.
        Gathered(
            singles,
            conversations,
            reader.profiles(people),
            reader.notes.toList(),
        )
    }
}
