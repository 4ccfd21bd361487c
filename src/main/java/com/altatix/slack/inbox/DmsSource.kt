package com.altatix.slack.inbox

/** The direct-message conversations for a read, taken from [InboxReader.dms]. */
internal suspend fun dmsSource(reader: InboxReader): List<Conversation> = reader.dms()
