/*
 * SkillStore keeps learned step templates as JSON in a single SQLite table keyed by
 * "appPkg:intent", shared through one process-wide instance. generalize turns a recorded
 * SequenceReflexCache sequence into a template whose typed text may become PAYLOAD_PLACEHOLDER,
 * and substitute fills that placeholder back in before replay. put rejects templates that are too
 * small, and for rows whose success count is 10 or more it calls penalize instead of writing.
 * penalize lowers the count and deletes the row at zero. get returns null for a missing row and
 * for an unparsable one.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SkillStore private constructor(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val TAG = "SkillStore"
        private const val DB_NAME = "omnitouch_skills.db"
        private const val DB_VERSION = 1
        const val PAYLOAD_PLACEHOLDER = "{{payload}}"

        @Volatile
        private var instance: SkillStore? = null
        private val gson = Gson()

        fun getInstance(context: Context): SkillStore {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from both constructing it.
            return instance ?: synchronized(this) {
                instance ?: SkillStore(context.applicationContext).also { instance = it }
            }
        }

        fun key(appPkg: String, intent: String): String = "$appPkg:$intent"

        /**
         * Only the first colon splits the key, so "com.x:a:b" gives app "com.x" and intent "a:b".
         * A key with no colon returns the whole string from both helpers.
         */
        fun appFromKey(key: String): String = key.substringBefore(":")
        fun intentFromKey(key: String): String = key.substringAfter(":")

        /**
         * Generalize a concrete sequence into a skill template.
         * Rule: only the **last** input_text is kept; when a query is given its value
         * becomes PAYLOAD_PLACEHOLDER. Earlier input_text steps are dropped.
         */
        fun generalize(steps: List<SequenceReflexCache.SequenceStep>, query: String?): List<SkillStep> {
            val trimmed = query?.trim()
            // Find the last input_text index
            val lastInputIdx = steps.mapIndexedNotNull { i, s ->
                if (s.action.uppercase() == "INPUT_TEXT" && s.inputText != null) i else null
            }.lastOrNull()

            // With no input_text step the sequence is copied as is, apart from lowercasing each
            // action.
            if (lastInputIdx == null) return steps.map {
                SkillStep(it.action.lowercase(), it.targetId, it.inputText)
            }

            return steps.mapIndexedNotNull { i, s ->
                val isTargetInput = s.action.uppercase() == "INPUT_TEXT" && s.inputText != null
                // Example: [tap, input "a", tap, input "b"] with query "x" gives [tap, tap, input
                // {{payload}}]. With a null query it gives [tap, tap, input "b"]. A blank query
                // still counts as given, because only null is checked.
                if (isTargetInput && i != lastInputIdx) return@mapIndexedNotNull null
                val newVal = when {
                    isTargetInput && trimmed != null -> PAYLOAD_PLACEHOLDER
                    else -> s.inputText
                }
                SkillStep(s.action.lowercase(), s.targetId, newVal)
            }
        }

        /** Replace PAYLOAD_PLACEHOLDER values with the given payload. */
        fun substitute(steps: List<SkillStep>, payload: String): List<SkillStep> {
            // Only a value that equals the placeholder exactly is replaced. Text that merely
            // contains it is left unchanged.
            return steps.map { step ->
                if (step.value == PAYLOAD_PLACEHOLDER) step.copy(value = payload) else step
            }
        }
    }

    data class SkillStep(
        val action: String,
        val target: String? = null,
        val value: String? = null,
        val timeoutMs: Long? = null
    )

    data class SkillRecord(
        val key: String,
        val steps: List<SkillStep>,
        val successCount: Int,
        val createdMs: Long,
        val lastUsedMs: Long
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE skills (
                id TEXT PRIMARY KEY,
                steps TEXT NOT NULL,
                success_count INTEGER DEFAULT 1,
                created_ms INTEGER NOT NULL,
                last_used_ms INTEGER NOT NULL
            )
        """.trimIndent())
    }

    /**
     * Any version change drops every stored skill instead of migrating it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS skills")
        onCreate(db)
    }

    fun get(key: String): SkillRecord? {
        readableDatabase.rawQuery(
            "SELECT steps, success_count, created_ms, last_used_ms FROM skills WHERE id = ?",
            arrayOf(key)
        ).use { c ->
            if (c.moveToFirst()) {
                val stepsJson = c.getString(0)
                // Malformed JSON is reported like a missing row, so put then treats the key as new
                // and resets its count.
                val steps: List<SkillStep> = try {
                    gson.fromJson(stepsJson, object : TypeToken<List<SkillStep>>() {}.type)
                } catch (_: Exception) {
                    return null
                }
                return SkillRecord(
                    key = key,
                    steps = steps,
                    successCount = c.getInt(1),
                    createdMs = c.getLong(2),
                    lastUsedMs = c.getLong(3)
                )
            }
        }
        return null
    }

    /**
     * Insert or replace.
     * Protection: if existing successCount >= 10, only penalize, never overwrite.
     */
    fun put(key: String, steps: List<SkillStep>) {
        val existing = get(key)
        val now = System.currentTimeMillis()
        // A new key starts at 3. An existing key goes up by one, so a row at 9 is rewritten with
        // 10 and becomes protected.
        val newCount = (existing?.successCount ?: 2) + 1
        val db = writableDatabase

        // MINIMAL VALIDITY: steps >= 2 and contains input_text
        val hasInput = steps.any { it.action == "input_text" }
        if (!hasInput || steps.size < 2) {
            Log.w(TAG, "Skill rejected: $key too minimal (${steps.size} steps, hasInput=$hasInput)")
            return
        }

        // HIGH CONFIDENCE PROTECTION: successCount >= 10, only penalize, never overwrite
        if (existing != null && existing.successCount >= 10) {
            penalize(key)
            Log.w(TAG, "Skill protected: $key has high confidence (${existing.successCount}), penalized only")
            return
        }

        // INSERT OR REPLACE
        db.execSQL(
            """
            INSERT OR REPLACE INTO skills (id, steps, success_count, created_ms, last_used_ms)
            VALUES (?, ?, ?, ?, ?)
            """.trimIndent(),
            arrayOf(key, gson.toJson(steps), newCount, existing?.createdMs ?: now, now)
        )
        Log.w(TAG, "Skill stored: $key (${steps.size} steps, hit#$newCount)")
    }

    /** Soft penalty: decrement success count. If it reaches 0, delete the skill. */
    fun penalize(key: String) {
        // The clamp keeps the count from going negative. The following DELETE removes the row once
        // it reaches zero. An unknown key changes nothing.
        writableDatabase.execSQL(
            "UPDATE skills SET success_count = MAX(0, success_count - 1) WHERE id = ?",
            arrayOf(key)
        )
        // If count dropped to 0, remove the skill entirely
        writableDatabase.execSQL(
            "DELETE FROM skills WHERE id = ? AND success_count = 0",
            arrayOf(key)
        )
        // A null here means the row was deleted or never existed, so the log reports 0 lives
        // either way.
        val updated = get(key)
        Log.w(TAG, "Skill penalized: $key (lives=${updated?.successCount ?: 0}, deleted=${updated == null})")
    }

    fun remove(key: String) {
        writableDatabase.execSQL("DELETE FROM skills WHERE id = ?", arrayOf(key))
        Log.w(TAG, "Skill removed: $key")
    }

    /** All stored skill keys. */
    fun allKeys(): List<String> {
        val keys = mutableListOf<String>()
        // No ORDER BY is given, so SQLite does not guarantee the order of the returned keys.
        readableDatabase.rawQuery("SELECT id FROM skills", null).use { c ->
            while (c.moveToNext()) keys.add(c.getString(0))
        }
        return keys
    }
}
