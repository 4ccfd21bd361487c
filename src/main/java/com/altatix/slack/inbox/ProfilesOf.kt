package com.altatix.slack.inbox

import com.altatix.slack.api.SlackCallFailure

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The people a read names, looked up concurrently through the cache.
 * An auth failure throws the reader's refusal; other failures leave the
 * person shown by id and add a note. Once the token is found to lack
 * users:read, the remaining lookups are skipped.
 */
internal suspend fun profilesOf(reader: InboxReader, people: Set<String>): Map<String, SlackPerson> = coroutineScope {
    val refused = AtomicBoolean(false)
    people.map { id ->
        async {
            // Lookups that start after a missing_scope skip the call; those already running still
            // finish.
            if (refused.get()) return@async null
            try {
                val person = reader.cache.person(reader.team, id) {
                    val user = reader.call("users.info") { m -> reader.api.call(m, reader.token, mapOf("user" to id)) }
                    user.body["user"]?.let(SlackPerson::from) ?: SlackPerson(null)
                }
                id to person
            } catch (e: SlackCallFailure) {
                // Throwing cancels the sibling lookups and ends the whole read.
                if (e.error in InboxReader.AUTH) throw reader.refusal()
                // compareAndSet lets only the first missing_scope failure add the note, however
                // many lookups fail concurrently.
                if (e.error == "missing_scope" && refused.compareAndSet(false, true)) {
                    reader.notes.add("People are shown by id: the token lacks users:read.")
                }
                if (e.error != "missing_scope") reader.notes.add("Some people are shown by ID. ${e.message}")
                // A failed id is left out of the map.
                null
            }
        }
    }.awaitAll().filterNotNull().toMap()
}
