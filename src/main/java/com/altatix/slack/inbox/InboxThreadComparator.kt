package com.altatix.slack.inbox

import com.altatix.slack.api.SlackJson

import java.util.Comparator

import kotlin.comparisons.compareValues

import tools.jackson.databind.JsonNode

/** Orders thread messages by their "ts" timestamp; a missing timestamp is read as "". */
class InboxThreadComparator : Comparator<JsonNode> {
    override fun compare(a: JsonNode, b: JsonNode): Int {
        // Compares parsed millis, not raw ts strings; compareValues orders a null result before
        // any non-null one.
        return compareValues(
            SlackTime.millis(SlackJson.text(a, "ts") ?: ""),
            SlackTime.millis(SlackJson.text(b, "ts") ?: ""),
        )
    }
}
