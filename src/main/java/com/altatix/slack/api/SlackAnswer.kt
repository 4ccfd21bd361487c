package com.altatix.slack.api

import tools.jackson.databind.JsonNode

/** One successful call: the answer body and the scopes Slack granted, read from the response header. */
class SlackAnswer(
    val body: JsonNode,
    val scopes: List<String>,
)
