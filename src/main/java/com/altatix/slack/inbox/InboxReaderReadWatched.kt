/*
 * Reads the given channel through source, labelled with a hash sign and its name.
 */
package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackChannelResponse

internal suspend fun InboxReader.readWatched(channel: SlackChannelResponse): List<Found> =
    source("#${channel.name}", emptyList()) { channel(channel) }
