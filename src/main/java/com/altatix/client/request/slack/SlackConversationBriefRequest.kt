package com.altatix.client.request.slack

import com.altatix.client.response.slack.SlackMessageResponse

/** The loaded page of a conversation to summarize, read at [readAt]. */
data class SlackConversationBriefRequest(
    val channel: String,
    val messages: List<SlackMessageResponse> = emptyList(),
    val hasMore: Boolean = false,
    val readAt: Long = 0,
)
