/*
 * Robolectric tests of ChatActivity as a user sees it: greeting and history across restarts,
 * sending from the IME, clearing the conversation, remembered preferences, option chips, result
 * cards and their buttons, opened links, gallery images, hold-to-talk, buy-link conversion and
 * speech output. Each test types or taps on views found by id, waits on chat messages or backend
 * requests with StandInPhone.waitUntil, and then checks text, started intents, the clipboard or
 * player state. startedActivities drains the queue of started activities, so calling it just
 * before an action leaves only the intents that action started.
 */
package com.mellebex.omnitouch2

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : AppTestBase() {

    @Test
    fun openChatShowsGreetingAndReloadsHistoryAfterRestart() {
        val a = openChat()
        // The greeting is the only message in a fresh chat.
        assertEquals(greeting, awaitLast(a) { true }.text)
        send(a, "你好")
        awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("你好") }
        // Status rows are left out of the comparison. The reloaded list must equal the rest
        // exactly, ids and timestamps included, because ChatMessage equality covers every field.
        val before = messages(a).filter { it.type != MessageType.AGENT_STATUS }
        val b = restart(a)
        StandInPhone.waitUntil { messages(b).size == before.size }
        assertEquals(before, messages(b))
    }

    @Test
    fun askQuestionByImeAnswersAndBlankIsIgnored() {
        val a = openChat()
        val input = a.findViewById<EditText>(R.id.et_input)
        // Input that is only spaces must add no message, even after a half-second wait.
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        StandInPhone.waitUntil(500) { false }
        assertEquals(listOf(greeting), messages(a).map { it.text })
        input.setText("今天天气")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        val answer = awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("今天天气") }
        assertEquals("你说的是「今天天气」", answer.text)
        // Index 1 is the user's own question, right after the greeting.
        assertEquals(MessageType.USER_TEXT, messages(a)[1].type)
    }

    @Test
    fun clearConversationLeavesOnlyGreetingAfterRestart() {
        val a = openChat()
        send(a, "你好")
        awaitLast(a) { it.type == MessageType.AGENT_TEXT && it.text.contains("你好") }
        // Opens the plus menu; the fourth entry is the clear-conversation item, which then asks
        // for confirmation.
        a.findViewById<android.widget.ImageButton>(R.id.btn_plus).performClick()
        StandInPhone.waitUntil(500) { false }
        val menu = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        menu.listView.performItemClick(null, 3, 3)
        StandInPhone.waitUntil(500) { false }
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StandInPhone.waitUntil(2000) { messages(a).size == 1 }
        assertEquals(listOf(greeting), messages(a).map { it.text })
        // After a restart the cleared chat still holds only the greeting, so the clear also
        // reached saved history.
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
        // The preference shows up both in the reply and in the goal sent with the next step
        // request.
        assertTrue(answer.text, answer.text.contains("城市=杭州"))
        assertTrue(backend.stepRequests().last().get("goal").asString.contains("城市=杭州"))
    }

    private fun lastRow(a: ChatActivity): View {
        // Lays out the list so RecyclerView creates a view holder for the last position.
        val rv = rows(a)
        return rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)!!.itemView
    }

    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    /**
     * Opens the plus menu and clicks entry `which`, pausing 300 ms after each step so the dialog
     * can appear and be handled.
     */
    private fun plusMenu(a: ChatActivity, which: Int) {
        a.findViewById<ImageButton>(R.id.btn_plus).performClick()
        StandInPhone.waitUntil(300) { false }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, which, which.toLong())
        StandInPhone.waitUntil(300) { false }
    }

    @Test
    fun optionChipSendsThatOption() {
        val a = openChat()
        send(a, "买苹果还是华为")
        val msg = awaitLast(a) { !it.options.isNullOrEmpty() }
        assertEquals(listOf("买苹果", "华为"), msg.options)
        // Chips are shown only for messages that carry options.
        val chips = lastRow(a).findViewById<LinearLayout>(R.id.container_chips)
        assertEquals(View.VISIBLE, chips.visibility)
        // Tapping the second chip sends its text as a new user message, which the reply then
        // echoes.
        chips.getChildAt(1).performClick()
        assertEquals("你说的是「华为」", awaitLast(a) { it.text.startsWith("你说的是") }.text)
        assertEquals("华为", messages(a)[messages(a).size - 2].text)
    }

    @Test
    fun resultCardShowsItemsInsightAndActionsCopyLinkSave() {
        val a = openChat()
        send(a, "清单 牛奶 面包")
        awaitLast(a) { it.type == MessageType.AGENT_RESULT }
        val row = lastRow(a)
        // The card title gets a check-mark prefix.
        assertEquals("✅ 清单 牛奶 面包", row.findViewById<TextView>(R.id.tv_card_title).text.toString())
        val items = row.findViewById<LinearLayout>(R.id.container_card_items)
        val texts = (0 until items.childCount).mapNotNull { (items.getChildAt(it) as? TextView)?.text?.toString() }
        // Children in order: the insight line, one line per item, a dash separator, then the row
        // of action buttons, which is not a TextView and so is skipped here.
        assertEquals(listOf("💡 最长的一项是牛奶", "▸ 第1项  牛奶", "▸ 第2项  面包", "—"), texts)
        val actions = items.getChildAt(items.childCount - 1) as LinearLayout
        // The first action copies the title, the item count and each item line to the clipboard.
        actions.getChildAt(0).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals("清单 牛奶 面包\n共 2 项\n第1项  牛奶\n第2项  面包", clip.toString())
        startedActivities()
        // The second action opens exactly one activity: a search for the first item.
        actions.getChildAt(1).performClick()
        assertEquals("https://s.taobao.com/search?q=牛奶", startedActivities().single().data.toString())
        // The third action saves the card. Its summary is later attached to the next goal, as the
        // check below shows.
        actions.getChildAt(2).performClick()
        send(a, "好的")
        awaitLast(a) { it.text.startsWith("你说的是「好的」") }
        assertTrue(backend.stepRequests().last().get("goal").asString.contains("清单 牛奶 面包 | 共 2 项"))
    }

    @Test
    fun autoJumpOpensTheLinkAndConfirms() {
        val a = openChat()
        startedActivities()
        send(a, "打开 https://m.example.com/ride")
        val msg = awaitLast(a) { it.text.startsWith("✅") }
        assertEquals("✅ 正在为你打开 https://m.example.com/ride", msg.text)
        // Opening the link starts an ACTION_VIEW intent for exactly that URL.
        assertTrue(startedActivities().any { it.action == Intent.ACTION_VIEW && it.data.toString() == "https://m.example.com/ride" })
    }

    @Test
    fun imageFromGalleryIsShownSentScaledAndOpensFullSize() {
        val a = openChat()
        // a cancelled camera leaves no image selected for the next message
        plusMenu(a, 0)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        send(a, "你好")
        awaitLast(a) { it.text == "你说的是「你好」" }
        assertTrue(messages(a).none { it.type == MessageType.USER_IMAGE })
        val file = File(a.cacheDir, "pick.png")
        // A 1000x500 bitmap, larger than both the list width and the size sent to the backend.
        file.outputStream().use { Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        plusMenu(a, 1)
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Sent with empty input, so the default prompt 分析这张图片 goes along with the image.
        a.findViewById<ImageButton>(R.id.btn_send).performClick()
        val answer = awaitLast(a) { it.text.startsWith("收到一张") }
        // The image sent for analysis is scaled to a width of 800 with the ratio kept: 1000x500
        // becomes 800x400.
        assertEquals("收到一张 800x400 的图片：分析这张图片", answer.text)
        val image = messages(a).single { it.type == MessageType.USER_IMAGE }
        assertEquals(Uri.fromFile(file).toString(), image.imageUri)
        val rv = rows(a)
        val imageView = rv.findViewHolderForAdapterPosition(messages(a).indexOf(image))!!.itemView.findViewById<ImageView>(R.id.iv_user_image)
        // The bubble's image is loaded asynchronously, so the test waits for the drawable.
        StandInPhone.waitUntil { imageView.drawable != null }
        // the bubble decodes a sampled-down copy: 1000 / 480 -> every 2nd pixel
        assertEquals(500, (imageView.drawable as BitmapDrawable).bitmap.width)
        // Tapping the bubble opens a full-screen dialog that is not an AlertDialog.
        imageView.performClick()
        StandInPhone.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() !is androidx.appcompat.app.AlertDialog }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content) != null)
    }

    @Test
    fun holdToTalkSendsTranscriptAndNeedsPermission() {
        val a = openChat()
        val voice = a.findViewById<ImageButton>(R.id.btn_voice)
        voice.performClick()
        // Without RECORD_AUDIO permission, the voice button only shows a toast.
        assertEquals("请授权录音权限", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Grants the microphone before the button is pressed again.
        StandInPhone.useMicrophone()
        voice.performClick()
        val input = a.findViewById<EditText>(R.id.et_input)
        // After voice mode is switched on, holding the input field records; touches land at (5, 5)
        // on the field.
        fun touch(action: Int) = input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // The press is held for about 1.5 seconds before release.
        StandInPhone.waitUntil(1500) { false }
        touch(MotionEvent.ACTION_UP)
        // partial transcripts arrive while recording; the final one is sent
        val sent = awaitLast(a) { it.text.startsWith("你说的是「语音输入") }
        // The final transcript gives the recording time in seconds with one decimal.
        assertTrue(sent.text, Regex("你说的是「语音输入 \\d\\.\\d 秒」").matches(sent.text))
        // Once sending finishes, the hint goes back to the normal text prompt.
        assertEquals("输入指令...", input.hint.toString())
        // pressing again while the last release still waits: this recording's release stops and sends it
        voice.performClick()
        touch(MotionEvent.ACTION_DOWN)
        StandInPhone.waitUntil(1000) { false }
        // Releasing and pressing again at once makes the second recording overlap the first
        // release.
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        StandInPhone.waitUntil(3500) { false }
        touch(MotionEvent.ACTION_UP)
        StandInPhone.waitUntil { input.hint.toString() == "输入指令..." && messages(a).last().type == MessageType.AGENT_TEXT }
        val voiceTexts = messages(a).filter { it.type == MessageType.AGENT_TEXT && it.text.contains("语音输入") }.map { it.text }
        // Two voice replies in total: the overlapping session produced one message, not two.
        assertEquals(2, voiceTexts.size)
        assertTrue(voiceTexts.last(), Regex("你说的是「语音输入 \\d\\.\\d 秒」").matches(voiceTexts.last()))
    }

    @Test
    fun buyLinkConvertsItemIdAndOpensOrCopiesShortUrl() {
        val a = openChat()
        send(a, "帮我在淘宝搜索手机")
        val card = awaitLast(a) { it.type == MessageType.AGENT_RESULT }
        val itemId = (card.cardData!!["items"] as List<Map<String, Any?>>)[0]["item_id"] as String
        val items = lastRow(a).findViewById<LinearLayout>(R.id.container_card_items)
        startedActivities()
        items.getChildAt(0).performClick()
        // The first tap asks the backend to convert the item id into a short link.
        StandInPhone.waitUntil { backend.received.any { it.first == "/api/v1/ecommerce/convert" } }
        StandInPhone.waitUntil(3000) { false }
        val url = "https://s.click.taobao.com/t/$itemId"
        assertTrue(startedActivities().any { it.data.toString() == url })
        // With checkActivities on, startActivity fails when no activity can handle the intent, so
        // the second tap falls back to copying the short link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        items.getChildAt(0).performClick()
        StandInPhone.waitUntil { (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip != null }
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
    }

    @Test
    fun speechIsLocalAndLongTextPlaysCloudAudio() {
        // Each cloud clip reports a length of 1000 ms, so playback ends on its own.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val a = openChat()
        // Short text goes to the local TextToSpeech engine and makes no cloud request.
        val local = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        a.agentExecutor.speak("短句")
        assertEquals("短句", local.lastSpokenText)
        StandInPhone.waitUntil(500) { false }
        assertTrue(backend.received.none { it.first == "/api/v1/agent/tts" })
        // Text this long is sent to the cloud TTS endpoint instead.
        val long = "这是一段超过十个字的播报内容"
        a.agentExecutor.speak(long)
        StandInPhone.waitUntil { backend.received.any { it.first == "/api/v1/agent/tts" } }
        // Reflection reaches the executor's TTSManager and then its VoicePlayer, so the test can
        // watch playback.
        val tts = AgentExecutor::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(a.agentExecutor)
        val player = TTSManager::class.java.getDeclaredField("voicePlayer").apply { isAccessible = true }.get(tts) as VoicePlayer
        // Playback starts and then stops when the 1000 ms clip ends.
        assertTrue(StandInPhone.waitUntil { player.isPlaying })
        assertTrue(StandInPhone.waitUntil { !player.isPlaying })
        // long text is spoken by the cloud audio alone
        assertEquals("短句", local.lastSpokenText)
        // stop while it plays: the player reports stopped
        a.agentExecutor.speak(long)
        assertTrue(StandInPhone.waitUntil { player.isPlaying })
        // stopAudio stops the player at once, before the clip would end.
        a.agentExecutor.stopAudio()
        assertFalse(player.isPlaying)
        // stop while the cloud request is pending: its audio is dropped
        a.agentExecutor.speak(long)
        a.agentExecutor.stopAudio()
        // The third request still reaches the backend, but no audio plays within 1.5 seconds.
        StandInPhone.waitUntil { backend.received.count { it.first == "/api/v1/agent/tts" } == 3 }
        assertFalse(StandInPhone.waitUntil(1500) { player.isPlaying })
        // cloud unreachable: the local engine speaks it
        val baseUrl = NetworkClient::class.java.getDeclaredField("CURRENT_BASE_URL").apply { isAccessible = true }
        // Port 9 on localhost makes the cloud request fail to connect.
        baseUrl.set(null, "http://127.0.0.1:9/")
        a.agentExecutor.speak(long)
        // When the cloud request fails, the same long text is spoken by the local engine.
        val spokenLocally = StandInPhone.waitUntil(5000) { local.lastSpokenText == long }
        baseUrl.set(null, backend.baseUrl)
        assertTrue(spokenLocally)
    }
}
