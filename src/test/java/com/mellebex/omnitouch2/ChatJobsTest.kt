package com.mellebex.omnitouch2

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : AppTestBase() {

    @Test
    fun openChatShowsGreetingAndReloadsHistoryAfterRestart() {
        val a = openChat()
        assertEquals(greeting, awaitLast(a) { true }.text)
        send(a, "你好")
        awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("你好") }
        val before = messages(a).filter { it.type != MessageType.AGENT_STATUS }
        val b = restart(a)
        StandInPhone.waitUntil { messages(b).size == before.size }
        assertEquals(before, messages(b))
    }

    @Test
    fun askQuestionByImeAnswersAndBlankIsIgnored() {
        val a = openChat()
        val input = a.findViewById<EditText>(R.id.et_input)
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        StandInPhone.waitUntil(500) { false }
        assertEquals(listOf(greeting), messages(a).map { it.text })
        input.setText("今天天气")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        val answer = awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("今天天气") }
        assertEquals("你说的是「今天天气」", answer.text)
        assertEquals(MessageType.USER_TEXT, messages(a)[1].type)
    }

    @Test
    fun clearConversationLeavesOnlyGreetingAfterRestart() {
        val a = openChat()
        send(a, "你好")
        awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("你好") }
        a.findViewById<android.widget.ImageButton>(R.id.btn_plus).performClick()
        StandInPhone.waitUntil(500) { false }
        val menu = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        menu.listView.performItemClick(null, 3, 3)
        StandInPhone.waitUntil(500) { false }
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandInPhone.waitUntil(2000) { messages(a).size == 1 }
        assertEquals(listOf(greeting), messages(a).map { it.text })
        val b = restart(a)
        StandInPhone.waitUntil(1000) { false }
        assertEquals(listOf(greeting), messages(b).map { it.text })
    }

    @Test
    fun preferenceFromReplyIsInjectedIntoLaterGoals() {
        val a = openChat()
        send(a, "记住 城市=杭州")
        awaitLast(a) { it.text.startsWith("好的，已记住") }
        send(a, "附近有什么好吃的")
        val answer = awaitLast(a) { it.text.startsWith("你说的是「附近") }
        assertTrue(answer.text, answer.text.contains("城市=杭州"))
        assertTrue(backend.stepRequests().last().get("goal").asString.contains("城市=杭州"))
    }
}
