package com.altatix.client.response.slack

/** An emoji reaction and how many gave it. */
data class SlackReactionResponse(
    val name: String,
    val count: Int,
)
