package com.altatix.slack.cache

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.slack.SlackConversationResponse
import com.altatix.client.response.slack.SlackInboxResponse
import com.altatix.slack.inbox.SlackPerson
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tools.jackson.databind.JsonNode

/**
 * Each cache gets its own size limit and access expiry; ticker, when given, is passed to all five.
 */
class SlackCache(
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  ticker: (() -> Long)? = null,
) {

  // People, keyed by team and user id.
  private val people = MemoryCache<String, SlackPerson>(
    scope,
    MemoryPolicy(maxSize = MAX_PEOPLE, expireAfterAccess = PEOPLE),
    ticker,
  )

  // Channel and group lists, keyed by team and the kind of list.
  private val lists = MemoryCache<String, List<JsonNode>>(
    scope,
    MemoryPolicy(maxSize = MAX_LISTS, expireAfterAccess = LISTS),
    ticker,
  )

  // Past pages of a conversation, kept longer than the newest page.
  private val settled = MemoryCache<PageKey, SlackConversationResponse>(
    scope,
    MemoryPolicy(maxSize = MAX_PAGES, expireAfterAccess = SETTLED_PAGE),
    ticker,
  )

  // Newest pages and thread pages, kept only briefly.
  private val newest = MemoryCache<PageKey, SlackConversationResponse>(
    scope,
    MemoryPolicy(maxSize = MAX_PAGES, expireAfterAccess = NEWEST_PAGE),
    ticker,
  )

  // The whole filtered inbox.
  private val inboxes = MemoryCache<InboxKey, SlackInboxResponse>(
    scope,
    MemoryPolicy(maxSize = MAX_INBOXES, expireAfterAccess = INBOX),
    ticker,
  )

  /**
   * Team and id are joined with a slash, so team "a" and user "b" give key "a/b".
   */
  suspend fun person(team: String, id: String, ask: suspend () -> SlackPerson): SlackPerson =
    people.get("$team/$id", ask)

  suspend fun list(
    team: String,
    what: String,
    ask: suspend () -> List<JsonNode>,
  ): List<JsonNode> =
    lists.get("$team/$what", ask)

  suspend fun page(
    key: PageKey,
    refresh: Boolean,
    ask: suspend () -> SlackConversationResponse,
  ): SlackConversationResponse {
    // The key alone picks the cache: past top-level pages live 30 minutes, first and thread pages
    // 20 seconds.
    val cache = if (key.settled) settled else newest
    // Dropping only this key before get makes ask run for it; other pages stay cached.
    if (refresh) cache.invalidate(key)
    return cache.get(key, ask)
  }

  // A forced refresh also drops the newest pages and the channel and group lists.
  suspend fun inbox(
    key: InboxKey,
    refresh: Boolean,
    ask: suspend () -> SlackInboxResponse,
  ): SlackInboxResponse {
    // Invalidating before get makes ask run rather than returning the cached inbox.
    if (refresh) {
      inboxes.invalidate(key)
      newest.invalidateAll()
      lists.invalidateAll()
    }
    return inboxes.get(key, ask)
  }

  // Whether the inbox cached for the key right now is this very answer.
  fun current(key: InboxKey, answer: SlackInboxResponse): Boolean = inboxes.peek(key) === answer

  // Whether the page cached for the key right now is this very answer. Past and newest pages
  // are told apart by the key itself.
  fun current(key: PageKey, answer: SlackConversationResponse): Boolean =
    (if (key.settled) settled else newest).peek(key) === answer

  /**
   * Empties all five caches, including people and past pages that inbox refresh keeps.
   */
  fun clear() {
    listOf(people, lists, settled, newest, inboxes).forEach { it.invalidateAll() }
  }

  fun register(registry: CacheRegistry) {
    registry.register("Slack · people", people)
    registry.register("Slack · channel and group lists", lists)
    registry.register("Slack · conversations, past pages", settled)
    registry.register("Slack · conversations, newest page", newest)
    registry.register("Slack · inbox read", inboxes)
  }

  companion object {
    val PEOPLE: Duration = Duration.ofHours(12)
    val LISTS: Duration = Duration.ofMinutes(5)
    val SETTLED_PAGE: Duration = Duration.ofMinutes(30)
    val NEWEST_PAGE: Duration = Duration.ofSeconds(20)
    val INBOX: Duration = Duration.ofMinutes(2)

    private const val MAX_PEOPLE = 5_000L
    private const val MAX_LISTS = 16L
    /**
     * Settled and newest caches each hold up to 300 pages on their own.
     */
    private const val MAX_PAGES = 300L
    private const val MAX_INBOXES = 4L
  }
}
