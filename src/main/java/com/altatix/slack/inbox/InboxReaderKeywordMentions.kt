/*
 * Searches for the word wrapped in double quotes, tagged keyword.
 */
package com.altatix.slack.inbox

internal suspend fun InboxReader.keywordMentions(word: String): List<Found> =
    search("\"$word\"", "keyword")
