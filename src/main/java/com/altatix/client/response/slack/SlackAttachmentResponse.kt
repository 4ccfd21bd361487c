package com.altatix.client.response.slack

/** An attachment card of a message: its title, link, where it comes from and its text. */
data class SlackAttachmentResponse(
    val title: String?,
    val link: String?,
    val service: String?,
    val markup: String,
)
