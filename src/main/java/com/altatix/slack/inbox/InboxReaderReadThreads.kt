/*
 * Runs threads through source under the Threads label, passing an empty list.
 */
package com.altatix.slack.inbox

internal suspend fun InboxReader.readThreads(): List<Conversation> =
    source("Threads", emptyList()) { threads() }
