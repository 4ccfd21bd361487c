package com.altatix.client.response.slack

/** The watched channels, the keywords and when the inbox was last seen. */
data class SlackSettingsResponse(
    val channels: List<SlackChannelResponse>,
    val keywords: List<String>,
    val seenAt: Long?,
)
