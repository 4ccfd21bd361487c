package com.altatix.slack.inbox

import tools.jackson.databind.JsonNode

/** Loads one DM conversation as a source labelled "A DM". */
internal class DmSource(private val reader: InboxReader, private val node: JsonNode) {
  /**
   * Every DM gets the same label; only the node tells them apart.
   */
  suspend operator fun invoke(): Conversation? =
      reader.source("A DM", null) { reader.dm(node) }
}

/** One DM conversation, read as its own source. */
internal suspend fun dmConversation(reader: InboxReader, channel: JsonNode): Conversation? = DmSource(reader, channel)()
