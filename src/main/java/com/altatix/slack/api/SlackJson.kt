package com.altatix.slack.api

import tools.jackson.databind.JsonNode

/** Narrow reads, so a missing field falls back instead of throwing. */
object SlackJson {
    /**
     * Non-string and empty values both give null, so an empty next_cursor ends paging.
     */
    fun text(
        node: JsonNode?,
        field: String,
    ): String? = node?.get(field)?.takeIf { it.isString }?.asString()?.takeIf { it.isNotEmpty() }

    /**
     * Only a JSON true counts; the string "true" gives false.
     */
    fun flag(
        node: JsonNode?,
        field: String,
    ): Boolean = node?.get(field)?.takeIf { it.isBoolean }?.booleanValue() ?: false
}
