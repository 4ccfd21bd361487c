/*
 * Declares the suspend operations on one connected Slack workspace: connecting and disconnecting
 * with a token, listing emoji and channels, choosing watched channels and keywords, reading
 * conversations and an inbox, and producing briefs.
 */
package com.altatix.slack

import com.altatix.client.request.slack.SlackConversationBriefRequest
import com.altatix.client.response.slack.SlackBriefResponse
import com.altatix.client.response.slack.SlackChannelResponse
import com.altatix.client.response.slack.SlackConversationResponse
import com.altatix.client.response.slack.SlackInboxResponse
import com.altatix.client.response.slack.SlackStatusResponse

/** The connected Slack workspace. */
interface SlackManager {
    suspend fun status(): SlackStatusResponse

    suspend fun connect(token: String): SlackStatusResponse

    suspend fun disconnect(): SlackStatusResponse

    suspend fun emoji(): Map<String, String>

    suspend fun channels(): List<SlackChannelResponse>

    suspend fun watch(
        channels: List<String>,
        keywords: List<String>,
    ): SlackStatusResponse

    /**
     * refresh defaults to false, so callers that omit it get the non-refresh behaviour; cursor and
     * thread are non-null strings.
     */
    suspend fun conversation(
        channel: String,
        cursor: String,
        thread: String,
        refresh: Boolean = false,
    ): SlackConversationResponse

    /**
     * Unlike conversation, this takes no cursor or refresh and its result is nullable, so callers
     * must handle an absent conversation.
     */
    suspend fun savedConversation(
        channel: String,
        thread: String,
    ): SlackConversationResponse?

    suspend fun conversationBrief(request: SlackConversationBriefRequest): SlackBriefResponse

    suspend fun inbox(refresh: Boolean = false): SlackInboxResponse

    suspend fun seen(at: Long): SlackStatusResponse

    suspend fun brief(
        readAt: Long,
        items: List<String>,
    ): SlackBriefResponse
}
