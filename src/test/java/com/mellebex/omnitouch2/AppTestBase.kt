package com.mellebex.omnitouch2

import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.BackendStandIn

/** Starts the backend stand-in and the stand-in phone; drives ChatActivity as a person would. */
abstract class AppTestBase {
    lateinit var backend: BackendStandIn
    lateinit var phone: StandInPhone
    private val controllers = mutableListOf<ActivityController<ChatActivity>>()

    @Before
    fun startHost() {
        backend = BackendStandIn.startShared()
        backend.received.clear()
        backend.skills.clear()
        // App singletons outlive a test inside one Robolectric sandbox: start each test as a new process.
        SkillStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (MemoryBank::class.java.getDeclaredField("preferences").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        phone = StandInPhone()
        phone.showShop("com.taobao.taobao")
    }

    @After
    fun stopApp() {
        controllers.forEach { runCatching { it.get().agentExecutor.stopExecution() } }
    }

    fun openChat(): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java).setup().also { controllers += it }.get()

    fun controller(a: ChatActivity) = controllers.first { it.get() === a }

    fun restart(old: ChatActivity): ChatActivity {
        controllers.first { it.get() === old }.pause().stop().destroy()
        return openChat()
    }

    fun messages(a: ChatActivity): List<ChatMessage> =
        (a.findViewById<RecyclerView>(R.id.rv_chat).adapter as ChatAdapter).currentList

    fun send(a: ChatActivity, text: String) {
        a.findViewById<EditText>(R.id.et_input).setText(text)
        a.findViewById<ImageButton>(R.id.btn_send).performClick()
    }

    /** Waits until the chat's last message satisfies [check]; returns it. */
    fun awaitLast(a: ChatActivity, timeoutMs: Long = 30_000, check: (ChatMessage) -> Boolean): ChatMessage {
        StandInPhone.waitUntil(timeoutMs) { messages(a).lastOrNull()?.let(check) == true }
        return messages(a).last()
    }

    /** The row views RecyclerView shows for [a]'s chat, laid out. */
    fun rows(a: ChatActivity): RecyclerView = a.findViewById<RecyclerView>(R.id.rv_chat).apply {
        measure(480 or (1 shl 30), 4000 or (1 shl 30)); layout(0, 0, 480, 4000)
    }

    val greeting = "你好，我是淘沙龙虾。告诉我你想做什么。"
}
