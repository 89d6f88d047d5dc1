/*
 * Runs AppSession through JUnit so the chat app can be used from standard input. Each line is
 * either typed and sent in the chat or, for a slash command, turned into the taps and touches a
 * user would make. After every line, settle drives the main looper in real time until the chat
 * messages and the backend's received requests stop changing. report then prints only what is new:
 * messages with their options and cards, started activities, launched shop apps, spoken text,
 * cloud speech requests and toasts. The counters printed, spoken, cloudSpoken and launched carry
 * over between reports.
 */
package com.mellebex.omnitouch2

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.BackendStandIn

/**
 * The start: the host's part only. Starts the backend stand-in, creates the accessibility service
 * with a stand-in shop app in front, launches the manifest's launcher activity, then types each
 * line of standard input into the chat (or does what a finger would for a /command) and prints
 * what the chat shows. See README for the commands.
 */
object StartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Running the session as a JUnit test under RobolectricTestRunner gives it the Android
        // environment. main itself only prints failure traces and turns the result into the exit
        // code: 0 on success, 1 otherwise.
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println("FAILURE " + it.trace) }
        System.out.flush()
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var phone: StandInPhone
    /**
     * How many chat messages report has already printed. It is reset when the list shrinks or
     * after /clear.
     */
    private var printed = 0
    /**
     * Counts of spoken texts, cloud speech requests and launched apps already printed, so each
     * report shows only the new ones.
     */
    private var spoken = 0
    private var cloudSpoken = 0
    private var launched = 0

    @Test
    fun run() {
        // The backend, phone and first shop screen are ready before the chat activity is created,
        // so anything the app does at start already sees them.
        backend = BackendStandIn.startShared()
        phone = StandInPhone()
        phone.showShop("com.taobao.taobao")
        // Audio permission, a paced microphone and media players reporting 1000 ms with no
        // preparation delay let voice input and playback run here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandInPhone.useMicrophone()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Started with the app's own launch intent, the way the launcher starts it.
        val controller = Robolectric.buildActivity(ChatActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val chat = controller.get()
        settle(chat)
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input ends the session like /quit; blank lines are skipped.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            // A line such as /option 2 splits into cmd /option and arg 2. A line with no space
            // gives an empty arg, and any line whose first word is no known command is sent whole
            // as chat text.
            val arg = line.substringAfter(' ', "").trim()
            // Option, item and action numbers are 1-based. /option picks a chip in the latest
            // agent text row, and /item counts only the clickable items of the latest result card.
            // /action picks a child of that card's last item, but only when that item is a row
            // without its own click listener.
            when (cmd) {
                "/quit" -> break
                "/option" -> lastRow(chat, MessageType.AGENT_TEXT)?.findViewById<LinearLayout>(R.id.container_chips)
                    ?.getChildAt(arg.toInt() - 1)?.performClick() ?: println("(no such option)")
                "/item" -> cardItems(chat).filter { it.hasOnClickListeners() }.getOrNull(arg.toInt() - 1)
                    ?.performClick() ?: println("(no such item)")
                "/action" -> ((cardItems(chat).lastOrNull() as? LinearLayout)?.takeIf { !it.hasOnClickListeners() }
                    ?.getChildAt(arg.toInt() - 1))?.performClick() ?: println("(no such action)")
                "/image" -> {
                    // Menu entry 1 starts a picker for a result. Answering it with the file's
                    // absolute URI attaches the image, and send then posts it.
                    plusMenu(chat, 1)
                    val pick = shadowOf(chat).nextStartedActivityForResult
                    shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                    chat.findViewById<ImageButton>(R.id.btn_send).performClick()
                }
                "/clear" -> {
                    // Menu entry 3 asks for confirmation. After confirming, the message list
                    // starts over, so printing restarts at 0.
                    plusMenu(chat, 3)
                    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    printed = 0
                }
                "/voice" -> {
                    // Switches to voice mode, then presses the input field, keeps time running for
                    // arg seconds, and releases it. The hold is 1 s when arg is absent or not a
                    // number, and 2.5 gives 2500 ms.
                    chat.findViewById<ImageButton>(R.id.btn_voice).performClick()
                    val et = chat.findViewById<EditText>(R.id.et_input)
                    fun touch(action: Int) = et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0))
                    touch(MotionEvent.ACTION_DOWN)
                    run((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    touch(MotionEvent.ACTION_UP)
                }
                "/abort" -> controller.newIntent(Intent(chat, ChatActivity::class.java).setAction("omnitouch.ABORT"))
                "/test" -> pressTestButton(arg)
                else -> {
                    chat.findViewById<EditText>(R.id.et_input).setText(line)
                    chat.findViewById<ImageButton>(R.id.btn_send).performClick()
                }
            }
            // Every line, whether a command or chat text, is followed by settling and printing.
            settle(chat)
        }
        // Stops any running agent work before the activity is torn down.
        controller.get().agentExecutor.stopExecution()
        controller.pause().stop().destroy()
    }

    /** Lets the app run for [ms] of real and looper time. */
    private fun run(ms: Long) {
        // Advances looper time and real time together in 20 ms steps, so timers and background
        // threads both progress.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Runs until the chat and the backend traffic stay still, then prints what changed. */
    private fun settle(chat: ChatActivity) {
        var last: Any? = null
        var stillSince = System.currentTimeMillis()
        val start = stillSince
        // Gives up after 180 s at most, even if things keep changing.
        while (System.currentTimeMillis() - start < 180_000) {
            run(50)
            // The snapshot pairs the message list with the count of backend requests, so either a
            // new message or a new request restarts the still timer.
            val now = messages(chat) to backend.received.size
            if (now != last) { last = now; stillSince = System.currentTimeMillis() }
            val still = System.currentTimeMillis() - stillSince
            val busy = messages(chat).any { it.type == MessageType.AGENT_STATUS }
            // Done after 1.5 s of stillness with no AGENT_STATUS message present, or after 8 s of
            // stillness even with one.
            if (still > 1500 && !busy || still > 8000) break
        }
        report(chat)
    }

    /**
     * Reads the current message list from the activity's ChatViewModel state.
     */
    private fun messages(chat: ChatActivity) = ViewModelProvider(chat)[ChatViewModel::class.java].state.value.messages

    private fun report(chat: ChatActivity) {
        val all = messages(chat)
        // A list shorter than what was already printed has been replaced, as after /clear, so
        // everything is printed again.
        if (printed > all.size) printed = 0
        for (m in all.drop(printed)) {
            println("[${m.type}] ${m.text}" + (m.imageUri?.let { " <image $it>" } ?: ""))
            m.options?.forEachIndexed { i, o -> println("    option ${i + 1}: $o") }
            m.cardData?.let { card ->
                println("    card (${m.cardType}): ${card["title"] ?: ""}")
                (card["items"] as? List<*>)?.forEachIndexed { i, item ->
                    val it = item as? Map<*, *> ?: return@forEachIndexed
                    println("    item ${i + 1}: " + listOf("platform_name", "main_title", "highlight_price", "label", "value")
                        .mapNotNull { k -> it[k]?.toString() }.joinToString(" ") + if (it["is_best_choice"] == true) " (best)" else "")
                }
                (card["actions"] as? List<*>)?.forEachIndexed { i, a -> println("    action ${i + 1}: ${(a as? Map<*, *>)?.get("label")}") }
            }
        }
        // Only non-status messages are counted, so trailing status rows are printed again next
        // time. With four messages, the last a status, printed becomes 3 and the next report
        // starts at index 3.
        printed = all.count { it.type != MessageType.AGENT_STATUS }.coerceAtMost(all.size)
        // Drains every activity start recorded since the last report, printing its data URI, else
        // its class, else its action.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("(opened: ${it.data ?: it.component?.className ?: it.action})") }
        phone.launched.drop(launched).forEach { println("(launched app: $it)") }
        launched = phone.launched.size
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }?.let { list ->
            list.drop(spoken).forEach { println("(spoken: $it)") }
            spoken = list.size
        }
        // Each request the backend received at the speech path counts as cloud speech, and the
        // text field of its body is printed.
        backend.received.filter { it.first == "/api/v1/agent/tts" }.drop(cloudSpoken).forEach {
            println("(spoken by cloud audio: ${it.second.get("text")?.asString})"); cloudSpoken++
        }
        ShadowToast.getTextOfLatestToast()?.let { println("(toast: $it)") }
        // Reset so the next report does not print the same toast again.
        ShadowToast.reset()
        System.out.flush()
    }

    private fun rowFor(chat: ChatActivity, index: Int): View? {
        val rv = chat.findViewById<RecyclerView>(R.id.rv_chat)
        // Measures and lays out the list at exactly 480 by 40000 px, where 1 shl 30 is the exact
        // measure mode. This lays out rows far down the list so they have view holders for their
        // adapter positions.
        rv.measure(480 or (1 shl 30), 40000 or (1 shl 30)); rv.layout(0, 0, 480, 40000)
        return rv.findViewHolderForAdapterPosition(index)?.itemView
    }

    /**
     * The row of the last message of that type, or null when there is none or its row has no view
     * holder.
     */
    private fun lastRow(chat: ChatActivity, type: MessageType): View? =
        messages(chat).indexOfLast { it.type == type }.takeIf { it >= 0 }?.let { rowFor(chat, it) }

    /**
     * The child views of the latest result card's item container, or an empty list when there is
     * no such card.
     */
    private fun cardItems(chat: ChatActivity): List<View> =
        lastRow(chat, MessageType.AGENT_RESULT)?.findViewById<ViewGroup>(R.id.container_card_items)
            ?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList()

    /**
     * Opens the plus menu, lets its dialog show, picks list entry which, and then waits again so
     * the chosen action starts.
     */
    private fun plusMenu(chat: ChatActivity, which: Int) {
        chat.findViewById<ImageButton>(R.id.btn_plus).performClick()
        run(200)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, which, which.toLong())
        run(200)
    }

    /** Opens TestActivity in front, presses the button with that id and prints its status. */
    private fun pressTestButton(idName: String) {
        // getIdentifier returns 0 for an unknown name, which is reported instead of pressing
        // anything.
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        if (id == 0) { println("(no such button)"); return }
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val screen = controller.get()
        // TestActivity's views become the foreground tree, so its checks act on it through the
        // service.
        phone.showViews(screen.window.decorView)
        val status = screen.findViewById<TextView>(R.id.tv_status)
        val before = status.text.toString()
        screen.findViewById<View>(id).performClick()
        // Until the check has reported: the status changed and no longer says "Testing" (30 s at most).
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && (status.text.toString() == before || status.text.contains("Testing"))) run(100)
        // One more second lets trailing updates land before printing.
        run(1000)
        println("TestActivity ${status.text}")
        println("TestActivity ${screen.findViewById<TextView>(R.id.tv_real_time_info).text}")
        // The activity is destroyed and the first shop's screen is shown again, so later chat
        // steps act on a shop screen as they did at start.
        controller.pause().stop().destroy()
        phone.showShop("com.taobao.taobao")
    }
}
