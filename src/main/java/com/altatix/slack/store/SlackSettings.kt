package com.altatix.slack.store

import com.altatix.client.response.slack.SlackChannelResponse

/**
 * Which channels are followed, the keyword watchlist, and the [seenAt] read marker.
 *
 * Kept in its own file, apart from the credentials.
 *
 * Channels are stored in full, not as bare ids: the id alone does not say whether it is a public,
 * private or direct conversation.
 */
data class SlackSettings(
    val channels: List<SlackChannelResponse> = emptyList(),
    val keywords: List<String> = emptyList(),
    val seenAt: Long? = null,
)
