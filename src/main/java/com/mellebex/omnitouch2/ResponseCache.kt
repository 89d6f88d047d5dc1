/*
 * Keeps agent responses in memory for the life of the process, keyed by a hash of the goal and the
 * UI tree hash. It stores only STOP responses that carry a user message. Entries expire five
 * minutes after they are stored, and at most 20 are kept. Every read and write of the map holds a
 * lock on the map itself.
 */
package com.mellebex.omnitouch2

object ResponseCache {
    private val cache = LinkedHashMap<Int, CacheEntry>()
    private const val TTL_MS = 5 * 60 * 1000L
    private const val TAG = "ResponseCache"

    private data class CacheEntry(val response: AgentResponse, val createdAt: Long)

    /**
     * The key is an Int string hash, so two different goal and tree pairs can collide and return
     * each other's response.
     */
    fun buildKey(goal: String, uiTreeHash: Int): Int = (goal + ":" + uiTreeHash).hashCode()

    fun put(key: Int, response: AgentResponse) {
        /**
         * The action is uppercased, so "stop" also qualifies; a null action is rejected.
         */
        if (response.action?.uppercase() != "STOP") return
        if (response.user_message.isNullOrBlank()) return
        synchronized(cache) {
            cache[key] = CacheEntry(response, System.currentTimeMillis())
            // Eviction picks the smallest createdAt, not the LinkedHashMap order. Re-putting a key
            // refreshes its createdAt.
            if (cache.size > 20) {
                val oldest = cache.minByOrNull { it.value.createdAt }
                oldest?.let { cache.remove(it.key) }
            }
        }
        android.util.Log.d(TAG, "缓存存入: key=$key, 缓存数=${cache.size}")
    }

    fun get(key: Int): AgentResponse? {
        synchronized(cache) {
            val entry = cache[key] ?: return null
            val age = System.currentTimeMillis() - entry.createdAt
            // Expiry is only checked here, so stale entries stay in memory until they are read or
            // evicted.
            if (age > TTL_MS) {
                cache.remove(key)
                android.util.Log.d(TAG, "缓存过期: key=$key, age=${age}ms")
                return null
            }
            android.util.Log.d(TAG, "缓存命中: key=$key, age=${age}ms")
            return entry.response
        }
    }

    fun clear() { synchronized(cache) { cache.clear() } }
}
