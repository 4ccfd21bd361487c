/*
 * Searches each group's subteam mention concurrently and merges all hits into one list, keeping
 * group order.
 */
package com.altatix.slack.inbox

import com.altatix.slack.api.SlackJson

import tools.jackson.databind.JsonNode

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Group mentions, one search per group handle, run concurrently. */
internal suspend fun groupFounds(
    reader: InboxReader,
    groups: List<JsonNode>
): List<Found> = coroutineScope {
    // Entries with no id are skipped; if any search throws, coroutineScope cancels the rest and
    // rethrows.
    groups.mapNotNull { SlackJson.text(it, "id") }
        .map { id -> async { reader.search("<!subteam^$id>", "group") } }
        .awaitAll().flatten()
}
