package com.altatix.slack.inbox

/** One DM or thread, with its gathered messages. */
internal data class Conversation(
    val kind: String,
    val channelId: String,
    val channelKind: String,
    val channelName: String?,
    val threadTs: String?,
    val partner: String?,
    val messages: List<Found>,
    val answered: Boolean,
) {
    /** Stable identity of the conversation. */
    val id: String get() = if (kind == DM) "dm:$channelId" else "thread:$channelId:$threadTs"

    /**
     * Any kind other than DM gets a thread id. A DM id ignores threadTs, so one DM channel is one
     * conversation.
     */
    companion object {
        const val DM = "dm"
        const val THREAD = "thread"
    }
}
