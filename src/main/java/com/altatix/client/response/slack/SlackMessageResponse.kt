package com.altatix.client.response.slack

/** One message of a conversation page, its people named. */
data class SlackMessageResponse(
    val ts: String,
    val date: Long,
    val speaker: String,
    val body: String,
    val avatar: String?,
    val replies: Int,
    val markup: String,
    val threadTs: String?,
    val edited: Boolean,
    val files: List<String>,
    val rows: List<SlackAttachmentResponse>,
    val reactions: List<SlackReactionResponse>,
)
