/*
 * Posts form-encoded requests to Slack Web API methods and turns each reply into a SlackAnswer or
 * a SlackCallFailure. send does the HTTP exchange and maps timeouts and I/O errors; call then
 * checks the status, parses JSON and reads the ok flag and granted scopes. pages repeats call,
 * feeding next_cursor back as the cursor parameter.
 */
package com.altatix.slack.api

import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import tools.jackson.databind.JsonNode

/**
 * Calls to the Slack Web API with the caller's token.
 *
 * [endpoint] defaults to Slack's public API.
 */
class SlackApi(
    private val endpoint: String = SLACK,
) {
    /**
     * One client per instance serves every call; it bounds only connecting, while send gives each
     * request its own 20-second limit.
     */
    private val http =
        HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

    /**
     * One call to Slack. `ok:false` in the body is Slack refusing, and it throws [SlackCallFailure]
     * with Slack's error and, when given, the scope that is needed.
     */
    fun call(
        method: String,
        token: String,
        params: Map<String, Any?> = emptyMap(),
    ): SlackAnswer {
        // Null-valued params are dropped, so {limit=200, cursor=null} encodes as limit=200 on the
        // first page.
        val body =
            params.entries
                .filter { it.value != null }
                .joinToString("&") { "${enc(it.key)}=${enc(it.value.toString())}" }
        // trimEnd keeps exactly one slash between endpoint and method, whether or not endpoint
        // ends in one.
        val response = send(URI.create("${endpoint.trimEnd('/')}/$method"), token, body)
        if (response.statusCode() == 429) {
            // Retry-After is raised to at least 1, so the advice never says 0s; a missing or
            // non-numeric header gives the generic advice.
            val wait = response.headers().firstValue("Retry-After").orElse("").toLongOrNull()?.coerceAtLeast(1)
            val advice = if (wait != null) "Try again in ${wait}s." else "Try again later."
            throw SlackCallFailure("ratelimited", "Slack rate-limited $method. $advice")
        }
        if (response.statusCode() >= 500) {
            throw SlackCallFailure("unavailable", "Slack answered ${response.statusCode()} to $method.")
        }
        val json =
            try {
                // Any parse exception is replaced by an unreadable failure.
                Json.mapper.readTree(response.body() ?: "")
            } catch (e: Exception) {
                throw SlackCallFailure("unreadable", "Slack's answer to $method could not be read.")
            }
        // A missing or non-boolean ok counts as false, so the reply is treated as a refusal.
        if (!SlackJson.flag(json, "ok")) {
            val error = SlackJson.text(json, "error") ?: "unknown"
            throw SlackCallFailure(error, "Slack refused $method: $error.", SlackJson.text(json, "needed"))
        }
        // Comma-separated header values are trimmed and blanks dropped; without the header the
        // list is empty.
        val scopes =
            response
                .headers()
                .firstValue("x-oauth-scopes")
                .map { it.split(',').map(String::trim).filter(String::isNotEmpty) }
                .orElse(emptyList())
        return SlackAnswer(json, scopes)
    }

    /**
     * Every page of a cursor-walked call, concatenated from [field].
     *
     * [maxPages] caps the walk.
     */
    fun pages(
        method: String,
        token: String,
        field: String,
        params: Map<String, Any?> = emptyMap(),
        maxPages: Int = 20,
    ): List<JsonNode> {
        val all = mutableListOf<JsonNode>()
        var cursor: String? = null
        // With the default maxPages of 20, at most 20 calls are made even if Slack keeps offering
        // cursors.
        repeat(maxPages) {
            val answer = call(method, token, params + ("cursor" to cursor))
            answer.body.get(field)?.forEach(all::add)
            cursor = SlackJson.text(answer.body.get("response_metadata"), "next_cursor")
            // SlackJson.text turns an absent or empty next_cursor into null, which ends the walk
            // early.
            if (cursor == null) return all
        }
        return all
    }

    private fun send(
        uri: URI,
        token: String,
        body: String,
    ): HttpResponse<String> {
        try {
            val request =
                HttpRequest
                    .newBuilder(uri)
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            return http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: HttpTimeoutException) {
            throw SlackCallFailure("timeout", "No answer from Slack within 20 s.")
        } catch (e: IOException) {
            throw SlackCallFailure("unreachable", "Could not reach Slack: ${e.message ?: e::class.simpleName}.")
        }
    }

    private fun enc(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)

    companion object {
        const val SLACK = "https://slack.com/api/"
    }
}
