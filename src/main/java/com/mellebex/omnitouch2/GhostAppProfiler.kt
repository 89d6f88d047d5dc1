package com.mellebex.omnitouch2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 幽灵应用剖析仪 —— 白名单学习系统
 *
 * 记住哪些上报包名曾经代表过其他目标 App。
 * 一旦确认了某个包名背后的幽灵身份，它就会被载入白名单。
 *
 * 存储：SharedPreferences，逗号分隔的包名列表
 */
object GhostAppProfiler {

    private const val TAG = "GhostAppProfiler"
    private const val PREFS_NAME = "omnitouch_ghost_whitelist"
    private const val GHOST_KEY = "ghost_packages"

    /**
     * 已确认的幽灵包名集合。
     */
    private val ghostPackages = mutableSetOf<String>()

    private var prefs: SharedPreferences? = null
    /**
     * isGhost and observe both return false until init has run, so nothing is matched or recorded
     * before the store is loaded.
     */
    private var initialized = false

    /**
     * 初始化白名单存储并加载已保存的幽灵包名。
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // load only adds to the set, so calling init again keeps entries already held in memory.
        load()
        initialized = true
        Log.i(TAG, "GhostAppProfiler 已初始化，已知幽灵: ${ghostPackages.size} 个")
    }

    /**
     * 检查一个包名是否在幽灵白名单中。
     *
     * @return true = 已知幽灵（应优先加入搜索集合）
     */
    fun isGhost(pkg: String): Boolean {
        if (!initialized) return false
        return pkg in ghostPackages
    }

    /**
     * 幽灵白名单判定规则：
     *     1. reportedPkg == targetPkg → 跳过
     *     2. 被上报包名必须是系统级包
     *     3. 目标 ID 节点数 ≥ 5（强证据，排除偶然匹配）
     *
     * @param targetPkg 本机上的目标包名
     * @param reportedPkg 辅助功能服务上报的包名
     * @param targetNodeCount 该上报包名下匹配到的目标 ID 节点数
     * @param isReportedSystem 被上报的包名对应的 ApplicationInfo 是否为系统级
     *
     * @return true = 确认了幽灵身份（已在或已加入白名单）
     */
    fun observe(
        targetPkg: String,
        reportedPkg: String,
        targetNodeCount: Int,
        isReportedSystem: Boolean,
    ): Boolean {
        if (!initialized) return false

        // 规则 1：同包名不是幽灵
        if (reportedPkg == targetPkg) return false

        // 规则 2：必须是系统级伪装才认为是幽灵外壳（排除第三方 APP 偶然匹配）
        if (!isReportedSystem) return false

        // 规则 3：至少有 5 个目标 ID 节点在该上报包名下被搜到（强证据门槛）
        if (targetNodeCount < 5) return false

        // Returns true even for an already known package; save runs only when the set actually
        // grew.
        val added = ghostPackages.add(reportedPkg)
        if (added) {
            save()
            Log.w(TAG, "🎯 发现本机幽灵外壳: $reportedPkg (目标=$targetPkg, 节点=$targetNodeCount)")
        }
        return true
    }

    /**
     * 返回当前已记录的幽灵包名集合（只读快照）。
     */
    fun knownGhosts(): Set<String> = ghostPackages.toSet()

    private fun load() {
        val sp = prefs ?: return
        // A missing key and a blank value both leave the set empty. The blank filter also drops
        // empty pieces, such as those from ",,".
        val raw = sp.getString(GHOST_KEY, "") ?: ""
        if (raw.isNotBlank()) {
            ghostPackages.addAll(raw.split(",").filter { it.isNotBlank() })
        }
    }

    private fun save() {
        val sp = prefs ?: return
        // Comma-joined; package names contain no commas, so load's split restores the same set.
        // apply writes in the background.
        sp.edit().putString(GHOST_KEY, ghostPackages.joinToString(",")).apply()
    }
}
