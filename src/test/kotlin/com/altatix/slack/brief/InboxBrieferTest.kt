package com.altatix.slack.brief

import com.altatix.ai.AiModels
import com.altatix.client.response.slack.SlackBriefLineResponse
import com.altatix.client.response.slack.SlackItemResponse
import dev.langchain4j.model.chat.ChatModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InboxBrieferTest {
    private fun item(id: String) =
        SlackItemResponse(id, "you", listOf("dm"), "D1", "@Ann", "U2", "Ann", 0, "0.000100", null, "hi", null, 1, false, emptyList(), false, emptyList(), null)

    @Test
    fun `lines keep only ids that were in the prompt and drop empty lines`() {
        val briefer = InboxBriefer(AiModels(object : ChatModel {}))
        val asked = briefer.asked(listOf(item("dm:D1"), item("dm:D2")))
        val reply =
            """
            Here you go:
            ```json
            {"lines":[{"text":" Ann asks ","items":["dm:D1","dm:D9","dm:D1"]},{"text":"  ","items":["dm:D2"]},{"text":"Rest","items":"dm:D2"}]}
            ```
            """.trimIndent()

        assertEquals(
            listOf(SlackBriefLineResponse("Ann asks", listOf("dm:D1")), SlackBriefLineResponse("Rest")),
            briefer.lines(asked, reply),
        )
        assertEquals(emptyList<SlackBriefLineResponse>(), briefer.lines(asked, "no JSON at all"))
    }
}
