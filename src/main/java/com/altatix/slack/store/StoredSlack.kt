/*
 * Holds one Slack login; connectionId defaults to teamId/userId, e.g. "T1/U2", unless passed
 * explicitly.
 */
package com.altatix.slack.store

data class StoredSlack(
    val token: String = "",
    val userId: String = "",
    val user: String = "",
    val teamId: String = "",
    val team: String = "",
    val url: String = "",
    val scopes: List<String> = emptyList(),
    val connectionId: String = "$teamId/$userId",
) {
    /**
     * Keeps only the token's last four characters; shorter tokens appear whole.
     */
    val hint: String get() = "…" + token.takeLast(4)
    /**
     * Printing shows the masked hint, never the full token.
     */
    override fun toString() = "StoredSlack($user@$team, $hint)"
}
