package com.altatix.client.response.slack

/** One line of a brief and the items (or message ts values) it cites. */
data class SlackBriefLineResponse(
    val text: String,
    val items: List<String> = emptyList(),
)
