/*
 * Lists the user's channels: raw nodes come from reader.cache.list under this team and "channels",
 * whose block pages through users.conversations, and each node then becomes a SlackChannelResponse
 * sorted by name.
 */
package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackChannelResponse
import com.altatix.slack.api.SlackJson

/** Channels the user is a member of, sorted by name. */
internal class ChannelsLoad(private val reader: InboxReader) {
  suspend operator fun invoke(): List<SlackChannelResponse> {
    val nodes =
        reader.cache.list(reader.team, "channels") {
          reader.call("users.conversations") {
            // Public and private channels, no archived ones, 200 per page.
            reader.api.pages(
                it,
                reader.token,
                "channels",
                mapOf(
                    "types" to "public_channel,private_channel",
                    "exclude_archived" to true,
                    "limit" to 200,
                ),
            )
          }
        }

    return nodes
        .mapNotNull { channel ->
          val id = SlackJson.text(channel, "id") ?: return@mapNotNull null
          // Falls back to the id, so every kept row has a name to sort by.
          val name = SlackJson.text(channel, "name") ?: id
          SlackChannelResponse(
              id = id,
              name = name,
              isPrivate = SlackJson.flag(channel, "is_private"),
          )
        }
        .sortedBy { it.name }
  }
}
