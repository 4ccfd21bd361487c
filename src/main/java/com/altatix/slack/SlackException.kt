package com.altatix.slack

/** A Slack failure carrying the HTTP [status] to answer with. */
class SlackException(val status: Int, override val message: String) : RuntimeException(message)
