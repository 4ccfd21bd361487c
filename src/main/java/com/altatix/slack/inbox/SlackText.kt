package com.altatix.slack.inbox

/**
 * Slack message text comes back as markup: `<#C123|eng>` is a channel, `<@U123>` a person,
 * `<@U123|label>` a person with a label, `<!subteam^S123|@devs>` a user group, `<!date…>` a
 * timestamp, `<!here>` — and a bare `<https://…>` is a link with no label at all.
 */
object SlackText {

    /**
     * Tokens are replaced before entities are decoded, so an escaped &lt;…&gt; in the text never
     * becomes a token.
     */
    private val TOKEN = Regex("<([^<>]+)>")

    /**
     * Only ids starting with U or W in uppercase letters and digits count; the label after the bar
     * is optional.
     */
    private val USER = Regex("<@([UW][A-Z0-9]+)(?:\\|[^>]*)?>")

    /** Who this message tags, identified by id alone — labels ignored. */
    fun mentioned(text: String): Set<String> =
        USER.findAll(text).map { it.groupValues[1] }.toSet()

    /** `#eng`, `@name`, an unfurled label, a date's fallback text, or the raw link itself. */
    fun plain(text: String, name: (String) -> String?): String =
        text
            .replace(TOKEN) { word(it.groupValues[1], name) }
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    /** User mentions relabeled with known names, markup kept; unknown ids and everything else untouched. */
    fun named(text: String, name: (String) -> String?): String =
        text.replace(USER) { match ->
            val id = match.groupValues[1]
            // Removing ">" and "|" from the name keeps the rebuilt token a single token with one
            // label.
            name(id)?.let { "<@$id|${it.replace(">", "").replace("|", "")}>" } ?: match.value
        }

    private fun word(inside: String, name: (String) -> String?): String {
        val target = inside.substringBefore('|')
        // A missing or empty label, as in "<@U1|>", becomes null so the fallbacks below apply.
        val label = inside.substringAfter('|', "").ifEmpty { null }
        return when {
            target.startsWith("@") -> "@" + (name(target.drop(1)) ?: label ?: target.drop(1))
            target.startsWith("#") -> "#" + (label ?: "channel")
            target.startsWith("!subteam^") -> label?.let { if (it.startsWith("@")) it else "@$it" } ?: "@group"
            target.startsWith("!date^") -> label ?: "a date"
            target.startsWith("!") -> "@" + target.drop(1)
            label != null && label != target -> "$label ($target)"
            else -> target
        }
    }
}
