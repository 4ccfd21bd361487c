package com.altatix.slack.inbox

/** One Slack message, plus why the inbox surfaced it. */
internal data class Found(
    val channelId: String,
    val channelKind: String,
    val channelName: String?,
    val ts: String,
    val threadTs: String?,
    val userId: String?,
    val username: String?,
    val text: String,
    val permalink: String?,
    /** Why it matters. */
    val reasons: Set<String> = emptySet(),
) {
    /**
     * Channel plus ts identifies a message, since a Slack ts alone can repeat across channels.
     */
    val key: String get() = "$channelId:$ts"
}
