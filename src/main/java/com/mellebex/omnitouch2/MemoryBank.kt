/*
 * Keeps preferences in an insertion-ordered map that mirrors SharedPreferences once init has run.
 * All access is synchronized on the object, and only String values are read back from storage.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户偏好记忆库：key=value 偏好保存在 SharedPreferences，并作为上下文附加到每次请求的 goal 之后。
 * init 之前保存的偏好先留在内存里，init 时一并写入。
 */
object MemoryBank {
    private const val PREFS_NAME = "omnitouch_memory"
    private var prefs: SharedPreferences? = null
    private val preferences = LinkedHashMap<String, String>()

    @Synchronized
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Values saved before init win over stored ones with the same key. They are set aside, the
        // stored strings are loaded, then the pending values are laid on top and written back. For
        // example, stored 城市=A plus pending 城市=B leaves 城市=B.
        val pending = LinkedHashMap(preferences)
        preferences.clear()
        p.all.forEach { (k, v) -> if (v is String) preferences[k] = v }
        preferences.putAll(pending)
        p.edit().apply { pending.forEach { (k, v) -> putString(k, v) } }.apply()
        prefs = p
    }

    @Synchronized
    fun savePreference(key: String, value: String) {
        preferences[key] = value
        prefs?.edit()?.putString(key, value)?.apply()
    }

    /** goal 后附加已保存的偏好；没有偏好时原样返回 */
    @Synchronized
    fun injectContextToPrompt(goal: String): String {
        if (preferences.isEmpty()) return goal
        return "$goal\n[用户偏好: ${preferences.entries.joinToString(", ") { "${it.key}=${it.value}" }}]"
    }
}
