package com.altatix.slack.cache

// One page of one conversation: the team, the channel, the thread (empty for the top level),
// and the cursor the page starts at. Two pages are only the same page when all of that matches.
data class PageKey(
    val team: String,
    val channel: String,
    val thread: String,
    val cursor: String,
) {
    // A top-level page reached through a cursor, i.e. not a thread and not the first page.
    val settled: Boolean get() = thread.isEmpty() && cursor.isNotEmpty()
}
