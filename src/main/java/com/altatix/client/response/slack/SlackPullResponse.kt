package com.altatix.client.response.slack

/** A pull request a message links to. */
data class SlackPullResponse(
    val owner: String,
    val repo: String,
    val number: Int,
    val url: String,
)
