/*
 * Searches for the Slack mention markup built around me, labelled Mentions.
 */
package com.altatix.slack.inbox

internal suspend fun InboxReader.readMentions(): List<Found> =
    source("Mentions", emptyList()) { search("<@$me>", "mention") }
