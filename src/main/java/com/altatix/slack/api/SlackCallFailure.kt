package com.altatix.slack.api

/**
 * A call Slack answered and refused — or could not be reached at all. [error] is Slack's own word
 * (`missing_scope`, `channel_not_found`, …) or one of ours (`timeout`, `unreachable`); [needed]
 * names the scope a missing_scope lacks.
 */
class SlackCallFailure(
    val error: String,
    override val message: String,
    val needed: String? = null,
) : RuntimeException(message)
