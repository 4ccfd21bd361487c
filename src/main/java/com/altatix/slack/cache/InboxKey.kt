/*
 * Keys one cached inbox: two keys match only when every field matches, including the order of
 * items in the lists.
 */
package com.altatix.slack.cache

data class InboxKey(
    val team: String,
    val user: String,
    val channels: List<String>,
    val keywords: List<String>,
    val seenAt: Long?,
)
