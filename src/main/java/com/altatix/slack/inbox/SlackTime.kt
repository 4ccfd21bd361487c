package com.altatix.slack.inbox

import java.time.Instant
import java.time.ZoneOffset

/** Slack identifies a moment with a string of seconds since the epoch, the microseconds after a dot. */
object SlackTime {

    fun millis(ts: String): Long {
        // An unparsable seconds part gives 0.
        val seconds = ts.substringBefore('.').toLongOrNull() ?: return 0
        // The fraction is padded or cut to six digits: "1.5" gives 500000 micros, so 1500 ms.
        val micros = ts.substringAfter('.', "0").padEnd(6, '0').take(6).toLongOrNull() ?: 0
        return seconds * 1_000 + micros / 1_000
    }

    /**
     * Inverse of millis, for example 1500 gives "1.500000".
     */
    fun ts(millis: Long): String = "${millis / 1_000}.${"%06d".format((millis % 1_000) * 1_000)}"

    /** The UTC calendar day before a timestamp, as an ISO date. */
    fun dayBefore(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().minusDays(1).toString()
}
