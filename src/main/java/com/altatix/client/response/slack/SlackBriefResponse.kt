package com.altatix.client.response.slack

/** A chat model's lines on the inbox read at [readAt]; [left] items were not shown to it. */
data class SlackBriefResponse(
    val readAt: Long,
    val lines: List<SlackBriefLineResponse>,
    val left: Int = 0,
)
