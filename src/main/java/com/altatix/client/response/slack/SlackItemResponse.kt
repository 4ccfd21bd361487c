package com.altatix.client.response.slack

/** One ranked inbox item: a conversation or a single message, shown by its newest message. */
data class SlackItemResponse(
    val id: String,
    val section: String,
    val reasons: List<String>,
    val channelId: String,
    val channel: String,
    val userId: String?,
    val author: String,
    val at: Long,
    val ts: String,
    val threadTs: String?,
    val text: String,
    val permalink: String?,
    val messageCount: Int,
    val answered: Boolean,
    val pulls: List<SlackPullResponse>,
    val trace: Boolean,
    val paths: List<String>,
    val avatarUrl: String?,
)
