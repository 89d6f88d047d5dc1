package com.mellebex.omnitouch2

import android.content.Intent
import android.net.Uri
import java.net.URLEncoder

/**
 * 快捷搜索注册表 —— 目标 App 到直跳 Intent 的策略映射。
 *
 * 每个条目描述一个 App 的快捷入口类型（Activity SEND / URL Scheme）、
 * 参数注入方式以及用于判断页面就绪的关键词。
 */
object ShortcutRegistry {

    private const val TAG = "ShortcutRegistry"

    // ═══════════ 枚举 ═══════════

    enum class ShortcutType {
        ACTIVITY_SEND,   // Intent.ACTION_SEND + class + EXTRA_TEXT
        URL_SCHEME       // Intent.ACTION_VIEW + Uri（主方案）
    }

    // ═══════════ 数据类 ═══════════

    /**
     * 单个 App 的快捷搜索配置。
     *
     * @param packageName      目标 App 包名
     * @param type             注入方式
     * @param activityName     Activity 类名（ACTIVITY_SEND 时必填）
     * @param schemeUrl        URL Scheme 模板，参数用 {keyword} 占位（URL_SCHEME 主方案）
     * @param fallbackUrls     URL Scheme 备选列表，主方案未命中时逐个尝试
     * @param settleKeywords   页面就绪关键词（任一命中即判定 settled），例如 ["综合","销量"]
     * @param settleTimeoutMs  等待页面就绪的最大时长
     * @param injectsKeyword   true = 由 Intent 注入关键词；false = Intent 不携带关键词
     */
    data class ShortcutEntry(
        val packageName: String,
        val type: ShortcutType,
        val activityName: String? = null,
        val schemeUrl: String? = null,
        val fallbackUrls: List<String> = emptyList(),
        val settleKeywords: List<String>,
        val settleTimeoutMs: Long = 8000L,
        val injectsKeyword: Boolean = true
    )

    // ═══════════ 注册表 ═══════════
    private val shortcuts: Map<String, ShortcutEntry> = mapOf(

        // 京东 —— 走 ACTIVITY_SEND 注入
        "com.jingdong.app.mall" to ShortcutEntry(
            packageName = "com.jingdong.app.mall",
            type = ShortcutType.ACTIVITY_SEND,
            activityName = "com.jingdong.app.mall.search.SearchBridgeActivity",
            settleKeywords = listOf("综合", "销量")
        ),

        // 淘宝 —— taobao:// 主方案，fallbackUrls 作备选
        "com.taobao.taobao" to ShortcutEntry(
            packageName = "com.taobao.taobao",
            type = ShortcutType.URL_SCHEME,
            schemeUrl = "taobao://s.taobao.com/search?q={keyword}",
            // 备选①：tbopen:// 触屏搜索页；备选②：https 触屏版兜底。
            fallbackUrls = listOf(
                "tbopen://m.taobao.com/tbopen/index.html?h5Url=https://s.m.taobao.com/search?q={keyword}",
                "https://s.m.taobao.com/search?q={keyword}"
            ),
            settleKeywords = listOf("综合", "销量"),
            settleTimeoutMs = 10000L
        ),

        // 拼多多 —— URL Scheme
        "com.xunmeng.pinduoduo" to ShortcutEntry(
            packageName = "com.xunmeng.pinduoduo",
            type = ShortcutType.URL_SCHEME,
            schemeUrl = "pinduoduo://com.xunmeng.pinduoduo/search_result.html?search_key={keyword}",
            settleKeywords = listOf("综合", "销量")
        ),

        // B站 —— URL Scheme
        "tv.danmaku.bili" to ShortcutEntry(
            packageName = "tv.danmaku.bili",
            type = ShortcutType.URL_SCHEME,
            schemeUrl = "bilibili://search?keyword={keyword}",
            settleKeywords = listOf("综合", "播放量", "弹幕")
        ),

        // 抖音 —— URL Scheme：snssdk1128 格式
        "com.ss.android.ugc.aweme" to ShortcutEntry(
            packageName = "com.ss.android.ugc.aweme",
            type = ShortcutType.URL_SCHEME,
            schemeUrl = "snssdk1128://search?keyword={keyword}",
            settleKeywords = listOf("综合", "视频", "用户")
        ),

        // 美团 —— 只跳到搜索首页，模板中没有 {keyword}，关键词不经 Intent 注入
        "com.sankuai.meituan" to ShortcutEntry(
            packageName = "com.sankuai.meituan",
            type = ShortcutType.URL_SCHEME,
            schemeUrl = "imeituan://www.meituan.com/search/home",
            settleKeywords = listOf("历史搜索", "发现"),
            injectsKeyword = false
        )
    )

    // ═══════════ 公开方法 ═══════════

    /** 判断当前 App 是否在注册表中有快捷入口。 */
    fun contains(packageName: String): Boolean = shortcuts.containsKey(packageName)

    /** 获取指定 App 的快捷搜索配置，不存在时返回 null。 */
    fun get(packageName: String): ShortcutEntry? = shortcuts[packageName]

    /** 获取所有已注册 App 的包名集合。 */
    fun registeredPackages(): Set<String> = shortcuts.keys

    /**
     * 构建主方案 Intent—— 将关键词以 Intent.EXTRA_TEXT 注入目标 Activity，
     * 或直接构造 DeepLink Uri。
     *
     * @param entry    快捷配置条目（已从注册表获取）
     * @param keyword  搜索关键词
     * @return 构建好的 Intent
     */
    fun buildIntent(entry: ShortcutEntry, keyword: String): Intent = when (entry.type) {
        ShortcutType.ACTIVITY_SEND -> Intent(Intent.ACTION_SEND).apply {
            // This throws NullPointerException if an ACTIVITY_SEND entry has no activityName, so
            // every such entry must set one.
            setClassName(entry.packageName, entry.activityName!!)
            type = "text/plain"
            // The keyword goes in raw here, with no URL encoding, because it travels as plain text
            // rather than inside a Uri.
            putExtra(Intent.EXTRA_TEXT, keyword)
            // NEW_TASK is required when starting from a non-Activity context. CLEAR_TOP reuses an
            // existing instance of the target in its task.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // Same rule here: every URL_SCHEME entry must set schemeUrl, or this throws.
        ShortcutType.URL_SCHEME -> buildIntentForScheme(entry.schemeUrl!!, keyword, entry.packageName)
    }

    /** 构建备选方案 Intent 列表（按 fallbackUrls 顺序），用于主 Uri 未命中时逐个尝试。 */
    fun buildFallbackIntents(entry: ShortcutEntry, keyword: String): List<Intent> =
        entry.fallbackUrls.map { buildIntentForScheme(it, keyword, entry.packageName) }

    /** 把 DeepLink 模板中的 {keyword} 替换为 URL 编码后的关键词，并展开成限定包名的 VIEW Intent。 */
    private fun buildIntentForScheme(scheme: String, keyword: String, pkg: String): Intent {
        // The charset-name overload declares UnsupportedEncodingException. If it fails, the
        // keyword is used unencoded.
        val encoded = try {
            URLEncoder.encode(keyword, "UTF-8")
        } catch (e: Exception) {
            keyword
        }
        // Every {keyword} is replaced, and templates without one come out unchanged. URLEncoder
        // does form encoding, so "手机 壳" becomes "%E6%89%8B%E6%9C%BA+%E5%A3%B3", with the space as
        // "+". In the tbopen fallback, that value sits inside the nested h5Url query string and is
        // encoded only once.
        val url = scheme.replace("{keyword}", encoded, ignoreCase = false)
        return Intent(Intent.ACTION_VIEW).apply {
            // Pinning the package makes even the https fallback resolve only inside the target
            // app. If that app is missing or does not handle the Uri, starting the Intent fails
            // instead of opening a browser.
            setPackage(pkg)
            data = Uri.parse(url)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
    }
}
