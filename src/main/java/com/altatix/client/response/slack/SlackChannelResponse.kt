package com.altatix.client.response.slack

/** A channel the person is in. */
data class SlackChannelResponse(
    val id: String,
    val name: String,
    val isPrivate: Boolean = false,
)
