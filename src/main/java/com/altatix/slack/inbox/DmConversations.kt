package com.altatix.slack.inbox

import tools.jackson.databind.JsonNode

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Reads each open direct-message channel concurrently, dropping those that yield no conversation. */
internal suspend fun dmConversations(
    reader: InboxReader,
    open: List<JsonNode>
): List<Conversation> = coroutineScope {
    // awaitAll keeps the order of open; one failing read cancels the others and is rethrown.
    open.map { c -> async { dmConversation(reader, c) } }.awaitAll().filterNotNull()
}
