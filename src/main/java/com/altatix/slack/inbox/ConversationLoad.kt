/*
 * Fetches one page of a channel or thread: an empty thread selects conversations.history,
 * otherwise conversations.replies with the thread as ts. Rows become messages using profiles
 * fetched for their people, then are returned with the next cursor and reader notes.
 */
package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackConversationResponse
import com.altatix.slack.api.SlackJson

/**
 * One page of a conversation. With [thread] empty it is the main channel via `conversations.history`;
 * with [thread] set it is that thread's replies via `conversations.replies`.
 */
internal class ConversationLoad(
    private val reader: InboxReader,
    private val thread: String,
    private val channelId: String,
    private val cursor: String,
) {
  suspend operator fun invoke(): SlackConversationResponse {
    val topLevel = thread.isEmpty()
    val method = if (topLevel) "conversations.history" else "conversations.replies"
    // ts is null for a top-level page, and cursor is null when empty, as on a first page.
    val params =
        mapOf(
            "channel" to channelId,
            "ts" to thread.takeUnless { topLevel },
            "limit" to 50,
            "cursor" to cursor.takeUnless { it.isEmpty() },
        )

    val page = reader.call(method) { reader.api.call(it, reader.token, params) }
    val rows = page.body["messages"]?.toList().orEmpty()
    val people = reader.profiles(MessageReader.people(rows))
    // Rows that MessageReader.read rejects are dropped, and the rest are sorted by ts.
    val messages = rows.mapNotNull { MessageReader.read(it, people) }.sortedBy { it.ts }

    return SlackConversationResponse(
        messages = messages,
        nextCursor = SlackJson.text(page.body["response_metadata"], "next_cursor"),
        thread = thread.isNotEmpty(),
        notes = reader.notes.toList(),
    )
  }
}
