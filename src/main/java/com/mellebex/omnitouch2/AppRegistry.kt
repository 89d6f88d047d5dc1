/*
 * Resolves app names and package names, first from a fixed alias table and then from the device's
 * launcher activities. getDisplayName, resolvePackage and extractAppsFromInstruction only scan
 * APP_PACKAGE_MAP, in insertion order. resolveByName and enrichGoalWithInstalledApps query
 * PackageManager for ACTION_MAIN/CATEGORY_LAUNCHER activities and compare each one's package and
 * label. The object keeps no mutable state, so calls need no particular order. A failed query
 * gives null or the unchanged goal.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.content.Intent

/**
 * 应用清单库：
 * 1. APP_PACKAGE_MAP  —— 中文别名/缩写 → 包名，用于自然语言指令解析
 * 2. resolvePackage() —— 运行时模糊/精确匹配
 * 3. resolveByName()  —— 按应用名或包名从已安装列表匹配
 * 4. enrichGoalWithInstalledApps() —— 把 Goal 中提及的已安装应用追加到 Goal
 */
object AppRegistry {

    /**
     * mapOf keeps insertion order, so earlier keys win in every first-match scan. Several aliases
     * share one package, and getDisplayName("com.taobao.taobao") returns "淘宝", not "手机淘宝".
     */
    val APP_PACKAGE_MAP: Map<String, String> = mapOf(
        // 电商
        "淘宝" to "com.taobao.taobao", "手机淘宝" to "com.taobao.taobao",
        "京东" to "com.jingdong.app.mall",
        "拼多多" to "com.xunmeng.pinduoduo",
        // 社交/通讯
        "微信" to "com.tencent.mm", "WeChat" to "com.tencent.mm",
        "浏览器" to "com.android.chrome", "Chrome" to "com.android.chrome",
        // 工具
        "设置" to "com.android.settings", "Settings" to "com.android.settings",
        "相册" to "com.android.gallery",  "相机" to "com.android.camera",
        "支付宝" to "com.eg.android.AlipayGphone", "Alipay" to "com.eg.android.AlipayGphone",
        // 常用第三方
        "抖音" to "com.ss.android.ugc.aweme",
        "微博" to "com.sina.weibo",
        "QQ" to "com.tencent.mobileqq",
        "高德地图" to "com.autonavi.minimap",
        "美团" to "com.sankuai.meituan",
        "饿了么" to "me.ele",
        "小红书" to "com.xingin.xhs", "xhs" to "com.xingin.xhs",
        "B站" to "tv.danmaku.bili", "哔哩哔哩" to "tv.danmaku.bili", "bilibili" to "tv.danmaku.bili",
    )

    /** 包名 → APP_PACKAGE_MAP 中第一个对应的名称，找不到则返回原包名 */
    fun getDisplayName(packageName: String): String =
        APP_PACKAGE_MAP.entries.firstOrNull { it.value == packageName }?.key ?: packageName

    fun resolvePackage(nameOrPackage: String): String? {
        // Input with a dot and no space counts as a package and is returned unchanged, even if it
        // is not in the map or not installed.
        if (nameOrPackage.contains(".") && !nameOrPackage.contains(" ")) return nameOrPackage
        for ((name, pkg) in APP_PACKAGE_MAP) {
            // The first alias contained in the input wins, so "用微信发消息" returns "com.tencent.mm".
            if (nameOrPackage.contains(name)) return pkg
        }
        // Fallback on the first two characters: "高德导航" matches key "高德地图". Empty input has no
        // keyword and resolves to null.
        val keyword = nameOrPackage.take(2).ifEmpty { return null }
        return APP_PACKAGE_MAP.entries.firstOrNull { it.key.contains(keyword) }?.value
    }

    /**
     * 按应用名（如"淘宝"、"微信"）或包名从已安装列表中精确/模糊匹配，返回真实包名。
     *
     * 优先级：
     * 1. 已安装应用的包名与 appName 相等（忽略大小写）→ 返回
     * 2. 应用名（label）包含 appName 子串（忽略大小写）→ 返回
     * 3. 都找不到返回 null
     */
    fun resolveByName(context: Context, appName: String): String? {
        if (appName.isEmpty()) return null
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // runCatching turns any query exception into null, so callers cannot tell a failure from
        // no match.
        val resolved = runCatching {
            pm.queryIntentActivities(intent, 0)
        }.getOrNull() ?: return null
        if (resolved.isEmpty()) return null

        // seen skips packages that have several launcher activities, but only in this loop. The
        // label loop below may look up the same package again.
        val seen = mutableSetOf<String>()
        // 优先级1：包名精确匹配
        for (ri in resolved) {
            val pkg = ri.activityInfo.packageName
            if (pkg in seen) continue
            seen.add(pkg)
            // The returned package keeps the installed casing, e.g. "COM.TENCENT.MM" yields
            // "com.tencent.mm".
            if (appName.equals(pkg, ignoreCase = true)) return pkg
        }
        // 优先级2：应用名称包含匹配（label contains appName）
        for (ri in resolved) {
            val pkg = ri.activityInfo.packageName
            val label = runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault("")
            // A failed label lookup gives "", which never matches. The first launcher entry whose
            // label contains appName wins, so a short name like "微" picks whichever match comes
            // first in query order.
            if (label.isNotBlank() && label.contains(appName, ignoreCase = true)) return pkg
        }
        return null
    }

    /**
     * Collects every alias found in the text, keyed by alias. "打开手机淘宝" yields both "淘宝" and
     * "手机淘宝", with the same package.
     */
    fun extractAppsFromInstruction(instruction: String): Map<String, String> {
        val found = mutableMapOf<String, String>()
        for ((name, pkg) in APP_PACKAGE_MAP) {
            if (instruction.contains(name)) found[name] = pkg
        }
        return found
    }

    // ── ★ 动态应用上下文注入 ────────────────────────────────────
    /**
     * 从 PackageManager 获取当前设备已安装的所有可启动应用，
     * 如果 Goal 里包含某个应用的包名或应用名，将其追加到 Goal 末尾。
     *
     * @param goal  用户原始指令
     * @param context  Application/Activity Context
     * @return  增强后的 Goal（追加已安装应用信息）
     */
    fun enrichGoalWithInstalledApps(goal: String, context: Context): String {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = runCatching {
            pm.queryIntentActivities(intent, 0)
        }.getOrNull() ?: return goal
        if (resolved.isEmpty()) return goal

        // 收集 Goal 中明确提及的应用
        val matched = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (ri in resolved) {
            val pkg = ri.activityInfo.packageName
            if (pkg in seen) continue
            seen.add(pkg)
            // 检查包名或应用名是否在 Goal 里
            if (goal.contains(pkg)) {
                matched.add("$pkg=$pkg")
                continue
            }
            val label = runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault("")
            // Labels match as case-sensitive substrings of the goal.
            if (label.isNotBlank() && goal.contains(label)) {
                matched.add("$label=$pkg")
            }
        }

        if (matched.isEmpty()) return goal
        // If an installed app's label is "微信", the goal "打开微信" becomes "打开微信\n[已安装应用:
        // 微信=com.tencent.mm]". Entries follow query order.
        return "$goal\n[已安装应用: ${matched.joinToString(", ")}]"
    }
}
