package com.altatix.slack.inbox

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InboxRankingTest {
    private fun found(channel: String, ts: String, user: String, text: String, kind: String = "channel", reasons: Set<String> = emptySet()) =
        Found(channel, kind, if (kind == "im") null else "eng", ts, null, user, null, text, null, reasons)

    @Test
    fun `items fall into sections in order, unanswered first, and a mention folds into its conversation`() {
        val dm = Conversation("dm", "D1", "im", null, null, "U2", listOf(found("D1", "100.000100", "U2", "hi", "im")), false)
        val answeredDm = Conversation("dm", "D2", "im", null, null, "U3", listOf(found("D2", "300.000100", "U3", "later", "im")), true)
        val thread = Conversation("thread", "C1", "channel", "eng", "50.000100", null, listOf(found("C1", "200.000100", "U3", "reply")), false)
        val gathered =
            Gathered(
                singles =
                    listOf(
                        // The same message as the DM's: it folds into the DM and adds its reason.
                        found("D1", "100.000100", "U2", "hi", "im", setOf("mention")),
                        found("C2", "400.000100", "U4", "see https://github.com/acme/app/pull/7", reasons = setOf("keyword")),
                        found("C3", "500.000100", "U4", "standup notes", reasons = setOf("channel")),
                        found("C3", "600.000100", "U2", "hey <@U1>", reasons = setOf("mention")),
                    ),
                conversations = listOf(dm, answeredDm, thread),
                people = mapOf("U2" to SlackPerson("Ann"), "U1" to SlackPerson("Me")),
            )

        val items = InboxRanking.items(gathered, "https://acme.slack.com/")

        assertEquals(
            listOf(
                "C2:400.000100" to "code",
                "C3:600.000100" to "you",
                "dm:D1" to "you",
                "dm:D2" to "you",
                "thread:C1:50.000100" to "threads",
                "C3:500.000100" to "channels",
            ),
            items.map { it.id to it.section },
        )
        val folded = items.single { it.id == "dm:D1" }
        assertEquals(listOf("dm", "mention"), folded.reasons)
        assertEquals("@Ann", folded.channel)
        assertEquals("hey @Me", items[1].text)
        assertEquals("https://acme.slack.com/archives/C3/p600000100", items[1].permalink)
        assertEquals("50.000100", items.single { it.section == "threads" }.threadTs)
    }
}
