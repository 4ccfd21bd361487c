package com.altatix.client.response.slack

/** One page of a channel or a thread. */
data class SlackConversationResponse(
    val messages: List<SlackMessageResponse>,
    val nextCursor: String?,
    val thread: Boolean,
    val notes: List<String>,
)
