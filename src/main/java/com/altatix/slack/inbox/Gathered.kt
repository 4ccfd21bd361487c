package com.altatix.slack.inbox

/** What the engine gathered. */
internal data class Gathered(
    val singles: List<Found> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val people: Map<String, SlackPerson> = emptyMap(),
    val notes: List<String> = emptyList(),
)
