/*
 * Turns Slack message JSON rows into response objects for display. people gathers every user id
 * that the rows are written by or mention, including mentions inside attachment text, so profiles
 * can be loaded first. read then takes one row with that profile map and builds a
 * SlackMessageResponse, naming people through the map. Both read attachments through cards.
 */
package com.altatix.slack.inbox

import com.altatix.client.response.slack.SlackAttachmentResponse
import com.altatix.client.response.slack.SlackMessageResponse
import com.altatix.client.response.slack.SlackReactionResponse
import com.altatix.slack.api.SlackJson
import tools.jackson.databind.JsonNode

object MessageReader {
  // MARK: - People

  fun people(rows: List<JsonNode>): Set<String> =
    rows.flatMap { row ->
      listOfNotNull(SlackJson.text(row, "user")) +
        (listOfNotNull(SlackJson.text(row, "text")) + cards(row).map { it.markup })
          .flatMap(SlackText::mentioned)
    }.toSet()

  // MARK: - One message

  fun read(
    row: JsonNode,
    people: Map<String, SlackPerson>,
  ): SlackMessageResponse? {
    // A row without "ts" gives null, so the caller drops that row.
    val ts = SlackJson.text(row, "ts") ?: return null
    val user = SlackJson.text(row, "user")
    val person = people[user]
    // SlackText uses this to put profile names in place of mentioned ids; an id missing from
    // people gives null.
    val name: (String) -> String? = { people[it]?.name }
    val written = SlackJson.text(row, "text").orEmpty()
    // Each file counts by its title, or else its name; a file with neither is skipped.
    val files = (row["files"]?.toList().orEmpty()).mapNotNull { SlackJson.text(it, "title") ?: SlackJson.text(it, "name") }
    val cards = cards(row)
    // Blank parts are left out before joining: text "hi" and file "a.pdf" give the body
    // "hi\na.pdf".
    val words = (listOf(written) + files + cards.map { card ->
      listOfNotNull(card.title, card.markup.takeIf { it.isNotBlank() }).joinToString("\n")
    }).filter { it.isNotBlank() }

    // The speaker falls back from the profile name to the bot's name, then the username, then the
    // raw user id, then "Slack".
    return SlackMessageResponse(
      ts = ts,
      date = SlackTime.millis(ts),
      speaker = person?.name
        ?: SlackJson.text(row["bot_profile"], "name")
        ?: SlackJson.text(row, "username")
        ?: user ?: "Slack",
      body = SlackText.plain(words.joinToString("\n"), name),
      avatar = person?.avatarUrl,
      replies = row["reply_count"]?.intValue() ?: 0,
      markup = SlackText.named(written, name),
      threadTs = SlackJson.text(row, "thread_ts"),
      edited = row["edited"]?.isObject == true,
      files = files,
      rows = cards.map { it.copy(markup = SlackText.named(it.markup, name)) },
      reactions = (row["reactions"]?.toList().orEmpty()).mapNotNull { reaction ->
        SlackJson.text(reaction, "name")?.let { SlackReactionResponse(it, reaction["count"]?.intValue() ?: 1) }
      },
    )
  }

  // Attachments with neither a title nor any text are dropped; "fallback" is only used when there is no title.
  private fun cards(row: JsonNode): List<SlackAttachmentResponse> =
    (row["attachments"]?.toList().orEmpty()).mapNotNull { item ->
      val title = SlackJson.text(item, "title")
      val markup = SlackJson.text(item, "text")
        ?: SlackJson.text(item, "fallback").takeIf { title == null }
      if (title == null && markup == null) null
      else SlackAttachmentResponse(
        title,
        SlackJson.text(item, "title_link"),
        SlackJson.text(item, "service_name") ?: SlackJson.text(item, "author_name"),
        markup.orEmpty(),
      )
    }
}
