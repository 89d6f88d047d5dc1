/*
 * Stores tap coordinates in SharedPreferences under the key package|page fingerprint|element type,
 * as the string "x,y,writeTime,score". put raises the score when the same key is written again,
 * invalidate lowers it, and get and buildPromptHint subtract a daily decay when they read an entry
 * and skip it once it falls below 0.3. put, invalidate and buildPromptHint return early until init
 * has run; get has no such guard, so it needs init to have been called first. parseEntry reads
 * both the current format and older ones into a single entry shape.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Locale

/**
 * 坐标缓存
 *
 * key = pkg|pageHash|elementType，记录归一化坐标、写入时间和有效性分数，
 * 可生成注入 AI prompt 的已知坐标提示。
 *
 * 存储在 SharedPreferences，跨应用重启持久化。
 */
object ReflexCache {
    private const val TAG = "ReflexCache"
    private const val PREFS_NAME = "omnitouch_reflex"
    private lateinit var prefs: SharedPreferences
    private var initialized = false

    // ═══ 缓存有效性评分 ═══
    /** 每次命中增加的分数 */
    private const val HIT_BONUS = 0.2f
    /** 每次惩罚扣除的分数 */
    private const val MISS_PENALTY = 0.5f
    /** 每天自然衰减的分数 */
    private const val DECAY_PER_DAY = 0.1f
    /** 低于此分数的缓存项被过滤掉 */
    private const val MIN_VALID_SCORE = 0.3f
    /** 新缓存的默认初始分数 */
    private const val DEFAULT_SCORE = 0.7f

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        initialized = true
        Log.w(TAG, "ReflexCache ready: ${prefs.all.size} entries")
    }

    /** 从 UI 树前 5 个节点 ID 生成页面指纹 */
    fun pageFingerprint(uiTree: List<Map<String, Any>>?): String {
        // A null or empty tree gives the same "empty" fingerprint, so every such page shares one
        // set of cache keys.
        if (uiTree.isNullOrEmpty()) return "empty"
        // Only the ids of the first five nodes count, in order, and a missing id becomes "0". The
        // base-36 hash can be negative, which gives a leading "-", but it never contains "|", so
        // it cannot break the key layout.
        return uiTree.asSequence().take(5)
            .map { it["id"]?.toString() ?: "0" }
            .joinToString("|")
            .hashCode().toString(36)
    }

    /** 保存坐标（归一化到 0.0-1.0）
     *  首次记录 score=0.7，再次写入时在衰减后加 HIT_BONUS (max 1.0) */
    fun put(pkg: String, pageHash: String, elementType: String,
            fracX: Float, fracY: Float) {
        if (!initialized) return
        // buildPromptHint selects entries by the "$pkg|" and "$pkg|$pageHash|" prefixes, so this
        // layout must stay in step with it.
        val key = "$pkg|$pageHash|$elementType"
        val ts = System.currentTimeMillis()
        // An entry already decayed below MIN_VALID_SCORE counts as absent, as in get(), so fresh
        // coordinates start again at DEFAULT_SCORE.
        val existing = parseEntry(key)?.takeIf { it.decayedScore(ts) >= MIN_VALID_SCORE }
        // Example: an entry stored at 0.7 two days ago decays to 0.5, and adding 0.2 gives 0.7
        // again.
        val nextScore = if (existing != null) {
            // 先应用自然衰减，再增加 HIT_BONUS
            val decayed = existing.decayedScore(ts)
            (decayed + HIT_BONUS).coerceIn(0f, 1f)
        } else {
            DEFAULT_SCORE
        }
        // Locale.US keeps the decimal point as ".", so the commas stay the only separators that
        // parseEntry splits on.
        prefs.edit().putString(key, String.format(Locale.US, "%.4f,%.4f,$ts,%.2f", fracX, fracY, nextScore)).commit()
        Log.w(TAG, String.format("Cached: $key → (%.4f,%.4f) score=%.2f", fracX, fracY, nextScore))
    }

    /** 查询上次记录，返回 (fracX,fracY) 或 null
     *  衰减后 score < MIN_VALID_SCORE 的缓存被删除并返回 null */
    fun get(pkg: String, pageHash: String, elementType: String): Pair<Float, Float>? {
        val ts = System.currentTimeMillis()
        val key = "$pkg|$pageHash|$elementType"
        // A missing or unparseable value returns null and stays stored.
        val entry = parseEntry(key) ?: return null

        // 应用自然衰减
        val effectiveScore = entry.decayedScore(ts)

        // Example: a 0.7 entry is still valid at exactly four days old (0.3), but at 4.1 days it
        // scores 0.29, so it is deleted here.
        if (effectiveScore < MIN_VALID_SCORE) {
            // 分数太低 → 删除并返回 null
            prefs.edit().remove(key).commit()
            Log.w(TAG, "Expired: $key (score=${String.format("%.2f", effectiveScore)})")
            return null
        }

        // Reading does not raise the score or refresh the timestamp; only put adds HIT_BONUS.
        return entry.fracX to entry.fracY
    }

    /**
     * 缓存惩罚：降低对应缓存项的 score。
     * score 降到 MIN_VALID_SCORE 以下时直接删除该项。
     */
    fun invalidate(pkg: String, pageHash: String, elementType: String) {
        if (!initialized) return
        val key = "$pkg|$pageHash|$elementType"
        val entry = parseEntry(key) ?: return
        // The penalty is taken from the stored score, not the decayed one. Example: a fresh 0.7
        // entry drops to 0.2 and is removed, while a 1.0 entry drops to 0.5 and is kept.
        val nextScore = (entry.score - MISS_PENALTY).coerceIn(0f, 1f)
        if (nextScore < MIN_VALID_SCORE) {
            prefs.edit().remove(key).commit()
            Log.w(TAG, "Invalidated: $key (score fell to ${String.format("%.2f", nextScore)})")
        } else {
            // The original timestamp is kept, so decay still counts from the last put.
            prefs.edit().putString(key, String.format(Locale.US, "%.4f,%.4f," + entry.ts + ",%.2f",
                entry.fracX, entry.fracY, nextScore)).commit()
            Log.w(TAG, "Penalized: $key score=${String.format("%.2f", nextScore)}")
        }
    }

    /** 构建 few-shot 提示注入文本。
     *  有 pageHash 时精确匹配，否则匹配包名下所有记录。
     *  过滤衰减后 score < MIN_VALID_SCORE 的缓存 */
    fun buildPromptHint(pkg: String, pageHash: String = ""): String? {
        if (!initialized) return null
        val now = System.currentTimeMillis()
        // Scans every stored key. With a blank pageHash, the element label keeps its "pageHash|"
        // prefix.
        val entries = prefs.all
            .filterKeys { it.startsWith("$pkg|") && (pageHash.isBlank() || it.startsWith("$pkg|$pageHash|")) }
            .mapNotNull { (k, _) ->
                val elem = if (pageHash.isBlank()) k.removePrefix("$pkg|") else k.removePrefix("$pkg|$pageHash|")
                val entry = parseEntry(k) ?: return@mapNotNull null
                val effectiveScore = entry.decayedScore(now)
                // 过滤低分缓存
                if (effectiveScore < MIN_VALID_SCORE) return@mapNotNull null
                // age
                val ageMs = now - entry.ts
                // Integer division rounds down. Example: 5,400,000 ms (90 minutes) shows as "1h".
                val ageText = when {
                    ageMs < 60_000 -> "<1min"
                    ageMs < 3_600_000 -> "${ageMs/60_000}min"
                    ageMs < 86_400_000 -> "${ageMs/3_600_000}h"
                    else -> "${ageMs/86_400_000}d"
                }
                // The percentage is rounded. Example: a score of 0.55 prints as "55%".
                val confText = "${String.format("%.0f", effectiveScore * 100)}%"
                "$elem(${entry.fracX},${entry.fracY}, ${ageText}前, $confText)"
            }
        // Returns null rather than an empty hint when no entry passes the filter.
        if (entries.isEmpty()) return null
        return "\n[已知坐标: $pkg → ${entries.joinToString(", ")}]"
    }

    // 内部数据：坐标 + 写入时间戳 + 分数(0.0-1.0)
    private data class CacheEntry(
        val fracX: Float, val fracY: Float, val ts: Long, val score: Float
    ) {
        /** 对当前缓存分数应用自然衰减：每天扣除 DECAY_PER_DAY */
        fun decayedScore(now: Long): Float {
            // Fractional days count. Example: after 12 hours the score loses 0.05.
            val daysElapsed = (now - ts) / 86_400_000f
            val decayed = score - DECAY_PER_DAY * daysElapsed
            // The clamp also caps the score at 1 when the timestamp lies in the future, because
            // elapsed time is then negative.
            return decayed.coerceIn(0f, 1f)
        }

        /** 是否有效（score >= MIN_VALID_SCORE） */
        fun isValid(): Boolean = score >= MIN_VALID_SCORE
    }

    // 兼容旧格式 (2字段/3字段/4字段命中次数) 和新格式 (4字段, 含 ts 和 score)
    private fun parseEntry(key: String): CacheEntry? {
        val raw = prefs.getString(key, null) ?: return null
        val parts = raw.split(",")
        // A value written by put always has a "." in its score, so toIntOrNull fails on it; only
        // that case, with a readable timestamp and score, takes the current-format branch.
        return when (parts.size) {
            // 新格式: fracX,fracY,ts,score；旧格式: 第 4 字段为命中次数
            4 -> {
                val x = parts[0].toFloatOrNull() ?: return null
                val y = parts[1].toFloatOrNull() ?: return null
                val hits = parts[3].toIntOrNull()
                val ts = parts[2].toLongOrNull()
                val score = parts[3].toFloatOrNull()
                if (hits == null && ts != null && score != null) {
                    CacheEntry(x, y, ts, score)
                } else {
                    // 命中次数换算分数: >=3 → 1.0, 2 → 0.7, 其他 → 0.5
                    val hitCount = hits ?: 1
                    val hitScore = when {
                        hitCount >= 3 -> 1f
                        hitCount == 2 -> 0.7f
                        else -> 0.5f
                    }
                    // A timestamp of 0 makes decay count from the epoch, so these entries decay to
                    // 0. get then deletes them, buildPromptHint leaves them out, and put treats
                    // them as absent.
                    CacheEntry(x, y, 0L, hitScore)
                }
            }
            // 兼容旧格式: fracX,fracY (ts=0, score=0.7)
            2 -> {
                val x = parts[0].toFloatOrNull() ?: return null
                val y = parts[1].toFloatOrNull() ?: return null
                CacheEntry(x, y, 0L, DEFAULT_SCORE)  // 旧数据按 0.7 计
            }
            // 兼容旧格式: fracX,fracY,ts
            3 -> {
                val x = parts[0].toFloatOrNull() ?: return null
                val y = parts[1].toFloatOrNull() ?: return null
                // An unreadable timestamp makes the whole entry read as absent.
                val ts = parts[2].toLongOrNull() ?: return null
                CacheEntry(x, y, ts, DEFAULT_SCORE)  // 旧数据按 0.7 计
            }
            else -> null
        }
    }
}
