/*
 * Robolectric tests that drive ChatActivity and AgentExecutor end to end, against the backend and
 * phone set up in AppTestBase. They cover a full search task ending in a result card, a
 * two-platform comparison, cancelling a plan in TaskOrchestrator, replaying a recorded skill, the
 * abort intent, and the loop's failure rules. Most tests wait with StandInPhone.waitUntil and then
 * compare counts of step requests, launched packages or chat messages.
 */
package com.mellebex.omnitouch2

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentJobsTest : AppTestBase() {

    /**
     * Leaves out step requests whose current_app is chat, so the count covers only requests made
     * while another app is in front.
     */
    private fun actions() = backend.stepRequests().filter { it.get("current_app").asString != "chat" }

    @Test
    fun phoneTaskTypesSearchesAndEndsInResultCardWithChatInFront() {
        val a = openChat()
        send(a, "帮我在淘宝搜索手机")
        val card = awaitLast(a) { it.type == MessageType.AGENT_RESULT }
        assertEquals("手机 搜索结果", card.cardData!!["title"])
        assertEquals(3, (card.cardData!!["items"] as List<*>).size)
        val root = phone.service.rootInActiveWindow!!
        assertEquals("手机", root.getChild(1).text.toString())
        // A condition that never holds turns waitUntil into a fixed two-second pause, giving the
        // finished task time to start the chat activity.
        StandInPhone.waitUntil(2000) { false }
        // Drains every activity started so far, including the one that brought the chat back.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == ChatActivity::class.java.name &&
            it.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 })
    }

    @Test
    fun comparePlanRunsEachPlatformThenShowsComparisonCard() {
        val a = openChat()
        send(a, "帮我在淘宝和京东比价手机")
        val card = awaitLast(a, 90_000) { it.type == MessageType.AGENT_RESULT }
        assertEquals("comparison", card.cardType)
        val items = card.cardData!!["items"] as List<Map<String, Any?>>
        assertEquals(setOf("淘宝", "京东"), items.map { it["platform_name"] }.toSet())
        val best = items.single { it["is_best_choice"] == true }
        assertEquals("¥1199", best["highlight_price"])
        // Only the second platform's package appears in phone.launched; AppTestBase already shows
        // the first shop before each test.
        assertEquals(listOf("com.jingdong.app.mall"), phone.launched)
    }

    @Test
    fun cancelledPlanStopsItsTaskAndLaterTasksShowResults() {
        val a = openChat()
        val orchestrator = TaskOrchestrator(a.agentExecutor, a.agentExecutor.networkClient, a)
        val plan = mapOf("description" to "淘宝、京东比价手机", "steps" to listOf(
            mapOf("id" to 1, "platform" to "淘宝", "goal" to "在淘宝搜索手机"), mapOf("id" to 2, "platform" to "京东", "goal" to "在京东搜索手机")))
        // The plan runs on its own coroutine so the test can cancel it mid-task.
        val run = CoroutineScope(Dispatchers.IO).launch { orchestrator.execute(plan) }
        StandInPhone.waitUntil { actions().isNotEmpty() }
        // Cancelled as soon as the first task action reaches the backend.
        runBlocking { run.cancelAndJoin() }
        StandInPhone.waitUntil(1000) { false }
        val count = actions().size
        // The count taken after a one-second pause must stay the same over the next three seconds,
        // so no step request follows cancelAndJoin.
        StandInPhone.waitUntil(3000) { false }
        assertEquals(count, actions().size)
        assertTrue(phone.launched.isEmpty())
        // Puts the shop back in front, because the next task is expected to run exactly as on a
        // fresh start.
        phone.showShop("com.taobao.taobao")
        send(a, "帮我在淘宝搜索手机")
        assertEquals("手机 搜索结果", awaitLast(a) { it.type == MessageType.AGENT_RESULT }.cardData!!["title"])
    }

    @Test
    fun finishedTaskIsRecordedAndReplayedWithoutAskingForSteps() {
        val a = openChat()
        send(a, "帮我在淘宝搜索手机")
        awaitLast(a) { it.type == MessageType.AGENT_RESULT }
        // The first run takes three step requests and uploads the finished sequence as a skill.
        assertEquals(3, actions().size)
        assertTrue(backend.received.any { it.first == "/api/v1/skill/upload" })
        phone.showShop("com.taobao.taobao")
        // Cleared so the checks below see only the second run.
        backend.received.clear()
        send(a, "帮我在淘宝搜索手机")
        StandInPhone.waitUntil { messages(a).count { it.type == MessageType.AGENT_RESULT } == 2 }
        // The replayed run sends a single step request, whose last_step_result reports the
        // replayed CLICK.
        assertEquals(1, actions().size)
        assertEquals("CLICK", actions().single().getAsJsonObject("last_step_result").get("action").asString)
        assertTrue(backend.received.none { it.second.get("current_app")?.asString == "chat" })
    }

    @Test
    fun abortIntentStopsRunningTask() {
        val a = openChat()
        phone.showShop("com.jingdong.app.mall")
        // Started directly on the executor, with a second goal line listing an installed app.
        a.agentExecutor.execute("在京东搜索手机\n[已安装应用: 淘宝=com.taobao.taobao]")
        StandInPhone.waitUntil { phone.launched.isNotEmpty() }
        // Delivered as a new intent to the running activity, the way an abort request arrives.
        controller(a).newIntent(Intent(a, ChatActivity::class.java).setAction("omnitouch.ABORT"))
        val count = actions().size
        StandInPhone.waitUntil(5000) { false }
        // Exactly one step request was made before the abort, and none follow it.
        assertEquals(1, count)
        assertEquals(count, actions().size)
        assertTrue(messages(a).none { it.type == MessageType.AGENT_RESULT })
    }

    @Test
    fun loopRules() {
        val a = openChat()
        val executor = a.agentExecutor
        // failed request: the backend is unreachable
        val saved = NetworkClient::class.java.getDeclaredField("CURRENT_BASE_URL").apply { isAccessible = true }
        saved.set(null, "http://127.0.0.1:9/")
        executor.execute("帮我在淘宝搜索手机")
        StandInPhone.waitUntil { executor.lastResult != null }
        saved.set(null, backend.baseUrl)
        assertFalse(executor.lastResult!!.success)
        // A failed request ends the task with this summary and success false.
        assertEquals("Connection failed", executor.lastResult!!.summary)
        // step limit: a backend that never says STOP
        val endless = okhttp3.mockwebserver.MockWebServer()
        var steps = 0
        // This backend answers every step request with BACK and never STOP, counting how many
        // arrive.
        endless.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = okhttp3.mockwebserver.MockResponse()
                .setBody(if (request.path == "/api/v1/agent/step") "{\"action\":\"BACK\"}".also { steps++ } else "{}")
        }
        endless.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        saved.set(null, "http://127.0.0.1:${endless.port}/")
        executor.execute("帮我在淘宝搜索手机")
        StandInPhone.waitUntil(60_000) { executor.lastResult != null }
        saved.set(null, backend.baseUrl)
        endless.shutdown()
        // Both the request count and the BACK global actions equal MAX_STEPS.
        assertEquals(20, steps)
        assertFalse(executor.lastResult!!.success)
        assertEquals(20, shadowOf(phone.service).globalActionsPerformed.count { it == android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK })
        // service missing
        OmniAccessibilityService.instance = null
        executor.execute("帮我在淘宝搜索手机")
        StandInPhone.waitUntil { executor.lastResult != null }
        assertFalse(executor.lastResult!!.success)
        assertTrue(executor.lastResult!!.summary.contains("无障碍服务未开启"))
    }
}
