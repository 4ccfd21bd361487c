package com.altatix.slack.inbox

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// MARK: - Threads

internal suspend fun InboxReader.threads(roots: List<Pair<Found, String>>): List<Conversation> =
    coroutineScope {
        // At most the first 40 roots are read, in parallel; null results are dropped.
        roots
            .take(40)
            .map { (m, root) -> async { source("A thread", null) { thread(m, root) } } }
            .awaitAll()
            .filterNotNull()
    }
