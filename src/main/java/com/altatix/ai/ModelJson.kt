package com.altatix.ai

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** Reads a chat model's JSON answer leniently: a missing or mistyped field gives nothing. */
object ModelJson {
    /** The JSON object in [reply], which may be wrapped in prose or a code fence; null when there is none. */
    fun read(reply: String): JsonNode? {
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        if (start < 0 || end < start) return null
        return try {
            Json.mapper.readTree(reply.substring(start, end + 1)).takeIf { it.isObject }
        } catch (e: Exception) {
            null
        }
    }

    fun array(
        node: JsonNode?,
        field: String,
    ): List<JsonNode> = node?.get(field)?.takeIf { it.isArray }?.toList().orEmpty()

    fun string(
        node: JsonNode?,
        field: String,
    ): String? = node?.get(field)?.takeIf { it.isString }?.asString()

    fun strings(
        node: JsonNode?,
        field: String,
    ): List<String> = array(node, field).filter { it.isString }.map { it.asString() }
}
