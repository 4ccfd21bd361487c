package com.altatix.slack.inbox

/**
 * Filtering runs inside the source block, so only DMs passing isDmMentionMine are returned.
 */
suspend fun InboxReader.readDms(): List<Conversation> =
    source("DMs", emptyList()) { dmsSince().filter(::isDmMentionMine) }
