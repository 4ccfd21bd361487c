package com.altatix.slack.inbox

/**
 * Filtering runs inside the source block, so only DMs passing isDmMentionMine are returned.
 */
internal suspend fun InboxReader.readDms(): List<Conversation> =
    source("DMs", emptyList()) { dmsSource(this).filter(::isDmMentionMine) }

/** Every DM conversation the DM read returns is one that waits on you. */
internal fun isDmMentionMine(conversation: Conversation): Boolean = conversation.kind == Conversation.DM
