/*
 * Runs groupMentions through source labelled "Group mentions", passing an empty list.
 */
package com.altatix.slack.inbox

internal suspend fun InboxReader.readGroups(): List<Found> =
    source("Group mentions", emptyList()) { groupMentions() }
