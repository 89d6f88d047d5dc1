/*
 * Caches multi-step action sequences per app package and intent, with storage delegated to
 * SkillStore. A free-text goal is mapped by keyword matching to a package and an intent, and those
 * two values form the store key. Lookups try the local store first, then an optional cloud client.
 * Fully resolved cloud templates are written into the store so the next lookup hits locally.
 * Recording filters a finished run, requires a search step, generalizes it and stores it. init
 * must run before reads or recording do anything.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.util.Log

/**
 * SequenceReflexCache — 复合意图序列反射缓存。
 *
 * 内部委托到 SkillStore。
 */
object SequenceReflexCache {

    private const val TAG = "SeqReflexCache"
    /**
     * While false, findSequence, findSequenceByKey and recordSequence return early, so the
     * uninitialized lateinit store is not touched on those paths.
     */
    private var init = false
    private lateinit var store: SkillStore

    /** 执行序列中的单步。 */
    data class SequenceStep(
        val action: String,
        val targetId: String? = null,
        val inputText: String? = null,
        val scrollDirection: String? = null
    )

    // ────────────── Cache entry ──────────────

    data class CachedSequence(
        val key: String,
        val steps: List<SkillStore.SkillStep>,
        val successCount: Int,
        val lastUsedMs: Long
    )

    // ────────────── Init ──────────────

    fun init(context: Context) {
        store = SkillStore.getInstance(context)
        init = true
        /**
         * Dumps every stored key with its step count and success count for diagnostics only. The
         * loop does not change any state.
         */
        val keys = store.allKeys()
        Log.d(TAG, "SkillStore ready: ${keys.size} skills [${keys.joinToString()}]")
        for (key in keys) {
            val rec = store.get(key)
            Log.d(TAG, "  $key → ${rec?.steps?.size ?: 0} steps, lives=${rec?.successCount ?: 0}")
        }
    }

    // ────────────── Macro key derivation ──────────────

    private fun resolveKeyFromGoal(goal: String): String? {
        // An unknown app yields null, so no key is formed. The first matching branch picks the
        // intent, and search words are tested before ordering words. For example, "去美团点外卖" maps to
        // the meituan package and then to "order", because it contains 外卖 and none of the search
        // words.
        val pkg = resolvePkgFromGoal(goal) ?: return null
        val intent = when {
            goal.lowercase().let { it.contains("搜索") || it.contains("搜") || it.contains("查") || it.contains("找") || it.contains("买") } -> "search"
            goal.lowercase().let { it.contains("外卖") || it.contains("点餐") || it.contains("订餐") } -> "order"
            else -> "search" // default intent for known packages
        }
        return SkillStore.key(pkg, intent)
    }

    /** Map goal like "去淘宝搜索xxx" → pkg name. */
    fun resolvePkgFromGoal(goal: String): String? {
        // The first matching branch wins, and the checks are plain substring tests. Any goal
        // containing the letters "jd" therefore maps to the JD package. Lowercasing only affects
        // Latin letters, so "TaoBao" also matches.
        val g = goal.lowercase()
        return when {
            g.contains("淘宝") || g.contains("taobao") -> "com.taobao.taobao"
            g.contains("京东") || g.contains("jd") || g.contains("jingdong") -> "com.jingdong.app.mall"
            g.contains("拼多多") || g.contains("pinduoduo") -> "com.xunmeng.pinduoduo"
            g.contains("美团") || g.contains("meituan") -> "com.sankuai.meituan"
            g.contains("滴滴") || g.contains("打车") || g.contains("didi") -> "com.sdu.didi.psnger"
            g.contains("赣服通") || g.contains("ganfutong") -> "com.jx.ganfutong"
            g.contains("12306") || g.contains("火车票") || g.contains("高铁") -> "com.MobileTicket"
            else -> null
        }
    }

    // ────────────── Read ──────────────

    fun findSequence(goal: String): CachedSequence? {
        if (!init) return null
        val key = resolveKeyFromGoal(goal) ?: return null

        // 1. 本地命中
        val local = findSequenceByKey(key)
        if (local != null) {
            Log.d(TAG, "HIT local: $key → ${local.steps.size} steps, lives=${local.successCount}")
            return local
        }

        // 2. 本地未命中 → 尝试从云端拉取模板（自动装甲）
        val cloud = fetchFromCloud(key)
        Log.d(TAG, if (cloud != null) "HIT cloud: $key" else "MISS: $key (goal=$goal)")
        return cloud
    }

    fun findSequenceByKey(key: String): CachedSequence? {
        if (!init) return null
        val record = store.get(key) ?: return null
        // A record with a non-positive success count is reported as a miss, the same as a missing
        // key.
        if (record.successCount <= 0) return null
        return CachedSequence(
            key = record.key,
            steps = record.steps,
            successCount = record.successCount,
            lastUsedMs = record.lastUsedMs
        )
    }

    // ────────────── Write ──────────────

    fun recordSequence(
        goal: String,
        steps: List<SequenceStep>,
        durationMs: Long,
        queryPayload: String? = null,
        appPkg: String? = null,
        intent: String? = null
    ) {
        if (!init) return
        // An empty run, or a run without package and intent metadata, is never stored.
        if (steps.isEmpty()) return

        // 必须有 appPkg + intent，否则无法生成正确 key
        if (appPkg == null || intent == null) {
            Log.w(TAG, "Skill recording skipped: no appPkg/intent metadata")
            return
        }

        val key = SkillStore.key(appPkg, intent)

        // ── 1. 基础过滤：跳过 BACK/USE_VISION/HOME/SCROLL + 只保留第一个 LAUNCH_APP ──
        val filtered = mutableListOf<SequenceStep>()
        // The flag keeps only the first LAUNCH_APP. For example, [LAUNCH_APP, SCROLL_FORWARD,
        // LAUNCH_APP, CLICK, INPUT_TEXT, BACK] filters to [LAUNCH_APP, CLICK, INPUT_TEXT].
        var launchSeen = false
        for (step in steps) {
            // Action names are compared in upper case, so the case used by the recorder does not
            // matter.
            val a = step.action.uppercase()
            if (a in listOf("BACK", "USE_VISION", "HOME", "SCROLL_FORWARD", "SCROLL_BACKWARD")) continue
            if (a == "LAUNCH_APP") {
                if (launchSeen) continue
                launchSeen = true
            }
            filtered.add(step)
        }
        if (filtered.isEmpty()) {
            Log.w(TAG, "Skill discarded: $key all steps filtered")
            return
        }

        // ── 2. 完整性检查：必须有 INPUT_TEXT 或 PRESS_SEARCH_KEY（搜索动作） ──
        val hasInput = filtered.any {
            val s = it.action.uppercase()
            s in listOf("INPUT_TEXT", "PRESS_SEARCH_KEY")
        }
        if (!hasInput) {
            Log.w(TAG, "Skill discarded: $key is incomplete (no INPUT_TEXT/SEARCH)")
            return
        }

        // ── 3. 泛化：将动态数据替换为占位符 ──
        val skillSteps = SkillStore.generalize(filtered, queryPayload)

        Log.w(TAG, "Skill recording: $key ${filtered.size}/${steps.size} steps kept after filter")

        // ── 4. 委托给 SkillStore ──
        store.put(key, skillSteps)
    }

    /**
     * Both helpers pass the key straight to SkillStore without the init check.
     */
    fun penalizeByKey(key: String) { store.penalize(key) }
    fun invalidateByKey(key: String) { store.remove(key) }

    // ────────────── 云端模板拉取 ──────────────

    private var cloudClient: NetworkClient? = null

    /**
     * Until a client is set, fetchFromCloud and uploadToCloud return immediately without doing
     * anything.
     */
    fun setCloudClient(client: NetworkClient) {
        cloudClient = client
    }

    /**
     * 当本地 SkillStore 未命中时，尝试从云端 skill_templates 拉取模板。
     * 拉取后自动填入本地 SkillStore（自动装甲），下次命中走本地。
     *
     * 返回 null 表示云端未命中或模板不可用。
     */
    private fun fetchFromCloud(key: String): CachedSequence? {
        val client = cloudClient ?: return null
        // The key is split back into package and intent through SkillStore, matching the way
        // SkillStore.key built it.
        val pkg = SkillStore.appFromKey(key)
        val intent = SkillStore.intentFromKey(key)

        val cloudTemplate = client.lookupSkillTemplate(pkg, intent) ?: return null
        Log.w(TAG, "cloud hit: $key (${cloudTemplate.size} steps)")

        // 转换为 SkillStore.SkillStep：泛化 payload 并解析点击目标
        val resolved = resolveTemplate(pkg, cloudTemplate)
        // An empty result means no template step had a string action.
        if (resolved.isEmpty()) return null

        // 未解析模板不入库（点击目标为 null）
        val hasUnresolved = resolved.any {
            it.action == "click" && it.target == null
        }
        if (hasUnresolved) {
            Log.w(TAG, "cloud template unresolved: $key (no local coordinates yet)")
            return null
        }

        // 自动装甲：填入本地 SkillStore
        store.put(key, resolved)
        // The record is read back after put so the returned entry carries the success count and
        // timestamp that the store assigned.
        val record = store.get(key) ?: return null

        return CachedSequence(key, resolved, record.successCount, record.lastUsedMs)
    }

    /**
     * 将云端泛化模板转换为本地可用步骤。
     * - input_text 的值 → {{payload}}
     * - {click_target} → 本地 ReflexCache 坐标
     */
    private fun resolveTemplate(pkg: String, template: List<Map<String, Any?>>): List<SkillStore.SkillStep> {
        return template.mapNotNull { step ->
            val action = step["action"] as? String ?: return@mapNotNull null
            val target = step["target"] as? String
            var value = step["value"] as? String

            // 云端 input_text 必须是 {{payload}}
            if (action == "input_text" && value != null && value != SkillStore.PAYLOAD_PLACEHOLDER) {
                Log.w(TAG, "Cloud template generalize: $value → ${SkillStore.PAYLOAD_PLACEHOLDER}")
                value = SkillStore.PAYLOAD_PLACEHOLDER
            }

            // {click_target} 占位符解析为本地坐标
            val resolvedTarget = when (target) {
                "{click_target}" -> resolveClickTarget(pkg)
                else -> target
            }

            SkillStore.SkillStep(
                action = action,
                target = resolvedTarget,
                value = value
            )
        }
    }

    /**
     * 从 ReflexCache 提示中提取 input(x,y) 坐标，用于 {click_target} 解析。
     */
    private fun resolveClickTarget(pkg: String): String? {
        val hint = ReflexCache.buildPromptHint(pkg) ?: return null
        // 匹配 input(x,y) 坐标
        val re = Regex("""input\((\d+\.\d+),(\d+\.\d+)[,)]""")
        val match = re.find(hint) ?: return null
        return "frac_${match.groupValues[1]}_${match.groupValues[2]}"
    }

    /** 成功执行后回传到云端 skill_templates。 */
    fun uploadToCloud(pkg: String, intent: String) {
        val client = cloudClient ?: return
        // The steps uploaded are the ones in the store. Nothing is sent when the key is absent.
        val record = store.get(SkillStore.key(pkg, intent)) ?: return
        client.uploadSkillTemplate(pkg, intent, record.steps)
    }

}
