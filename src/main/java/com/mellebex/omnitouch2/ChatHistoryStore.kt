/*
 * Keeps the chat as one JSON array in a file under the app's files directory, rewritten whole on
 * every save. The three operations are synchronized on the object, so within this process a load
 * never interleaves with a save or clear.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 聊天记录持久化：整个消息列表以 JSON 保存在应用私有目录。
 */
object ChatHistoryStore {
    private const val TAG = "ChatHistoryStore"
    private const val FILE_NAME = "chat_history.json"
    private val gson = Gson()

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)

    /** 读取保存的消息；没有记录或内容无法解析时返回空列表 */
    @Synchronized
    fun load(context: Context): List<ChatMessage> {
        val f = file(context)
        if (!f.exists()) return emptyList()
        return try {
            // The TypeToken gives Gson the List<ChatMessage> element type. A file holding JSON
            // null also yields an empty list.
            gson.fromJson<List<ChatMessage>>(f.readText(), object : TypeToken<List<ChatMessage>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "History unreadable: ${e.message}")
            emptyList()
        }
    }

    @Synchronized
    fun save(context: Context, messages: List<ChatMessage>) {
        file(context).writeText(gson.toJson(messages))
    }

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
    }
}
