package com.altatix.client.response.slack

/** One ranked read of the inbox: what came in between [since] and [readAt]. */
data class SlackInboxResponse(
    val since: Long,
    val readAt: Long,
    val items: List<SlackItemResponse>,
    val notes: List<String>,
)
