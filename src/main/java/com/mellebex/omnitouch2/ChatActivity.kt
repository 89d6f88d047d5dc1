/*
 * Runs the full-screen chat screen: it wires text, voice and image input to ChatViewModel and
 * renders the ViewModel's message state in a RecyclerView. Typed text and attachments go through
 * sendMessage to the ViewModel's sendCommand, and the collected state drives the list, auto-scroll
 * and bringing the screen to the front when a new agent result arrives. selectedImageUri is shared
 * state: the plus menu and the three result launchers set it, and sendMessage takes it and clears
 * it. Voice input is two steps: tapping the voice button arms voice mode, then pressing and
 * holding the input field records. The voice flags are shared by the button, the touch listener,
 * the VoiceInputManager callback and the wait coroutine.
 */
package com.mellebex.omnitouch2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * ChatActivity — 全屏聊天界面（协调器）
 *
 * RecyclerView + 输入栏，负责 Activity 生命周期与 UI 协调。
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Obtained through ViewModelProvider, so it is scoped to this activity; it holds the
     * AgentExecutor that the agentExecutor getter exposes.
     */
    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: ChatAdapter
    /**
     * Assigned only at the end of onCreate; the click and touch listeners that read it run only
     * after onCreate has returned.
     */
    private lateinit var voiceInputManager: VoiceInputManager

    // 语音状态
    private var isVoiceModeReady: Boolean = false
    /**
     * isVoiceActive is true only between ACTION_DOWN and the matching release or cancel, while
     * isVoiceModeReady stays true from the voice-button tap until resetVoiceMode.
     */
    private var isVoiceActive: Boolean = false
    // 语音转写结果
    private var voiceTranscript: String = ""
    /**
     * Written by onPartialTranscription and polled by the wait coroutine started on release.
     */
    private var voiceTranscriptFinal: Boolean = false
    /**
     * Held so that a new press, a new voice-button tap or a record error can cancel a pending wait
     * before it sends text.
     */
    private var voiceWaitJob: kotlinx.coroutines.Job? = null

    private lateinit var rvChat: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var btnVoice: ImageButton

    /**
     * Set by the gallery and file launchers and by the camera menu entry; sendMessage takes it and
     * clears it, so an attachment is sent at most once.
     */
    private var selectedImageUri: Uri? = null
    /** Time of the newest result that brought the chat to the front; older results do not. */
    private var lastBroughtBack = System.currentTimeMillis()
    /** 从 ViewModel 暴露 agentExecutor */
    val agentExecutor: AgentExecutor get() = viewModel.agentExecutor

    /**
     * GetContent returns null when the picker is dismissed, and then any earlier selection and
     * hint are left as they were.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            etInput.hint = "📎 已选图片，输入描述或直接发送"
        }
    }

    /**
     * TakePicture returns only a boolean; the photo is written to the URI that showPlusMenu stored
     * in selectedImageUri before launching.
     */
    private val takePhotoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            etInput.hint = "📷 已拍照，输入描述或直接发送"
        } else {
            // Cancelled: the temp URI holds no photo, so it is not left selected.
            selectedImageUri = null
            etInput.hint = "输入指令..."
        }
    }

    /**
     * Any MIME type can be chosen, but the URI still goes through sendMessageWithImage, where a
     * non-image makes BitmapFactory return null and the decode-failure toast is shown.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            etInput.hint = "📎 已选文件，输入描述或直接发送"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeoProvider.init(this)

        setContentView(R.layout.activity_chat)

        rvChat = findViewById(R.id.rv_chat)
        etInput = findViewById(R.id.et_input)
        btnSend = findViewById(R.id.btn_send)
        btnVoice = findViewById(R.id.btn_voice)

        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)

        // 创建 AgentExecutor 并交给 ViewModel 持有
        NetworkClient.appContext = applicationContext
        // A new executor is built on every onCreate; bindAgent must run before observeAgent
        // because the agentExecutor getter reads it back from the ViewModel.
        val executor = AgentExecutor(applicationContext, NetworkClient(), TTSManager(applicationContext))
        executor.stateCallback = { }
        viewModel.bindAgent(executor)
        viewModel.initDatabase(this)
        viewModel.observeAgent(agentExecutor)
        // Handles the abort action when it launches this activity; onNewIntent handles the same
        // action when an existing instance receives it.
        if (intent?.action == "omnitouch.ABORT") {
            agentExecutor.stopExecution()
            viewModel.markInterrupted()
            Toast.makeText(this, "⏹ 已停止", Toast.LENGTH_SHORT).show()
        }

        // ── RecyclerView ─────────────────────────────────────
        adapter = ChatAdapter()
        rvChat.adapter = adapter
        rvChat.layoutManager = LinearLayoutManager(this).also {
            it.stackFromEnd = true  // 新消息自动滚到底部
        }

        // ── 观察 ViewModel 消息列表变化 → 自动刷新 UI ─────────────
        lifecycleScope.launch {
            // collectLatest would cancel a block still running when a newer state arrives, but
            // this block never suspends, so each state is handled to the end.
            viewModel.state.collectLatest { state ->
                adapter.submitList(state.messages.toList())
                // 自动滚到底部
                if (state.messages.isNotEmpty()) {
                    // Posting defers the scroll until the submitted list has been laid out; with 5
                    // messages it scrolls to position 4.
                    rvChat.post { rvChat.smoothScrollToPosition(state.messages.size - 1) }
                }
                // 执行结果到达时把 Activity 拉回前台
                val last = state.messages.lastOrNull()
                // Only a result newer than the last one handled, and than this screen, brings it
                // back, once. REORDER_TO_FRONT reuses the existing instance, so the relaunch goes
                // through onNewIntent.
                if (last?.type == MessageType.AGENT_RESULT && !state.keepAppForeground && last.timestamp > lastBroughtBack) {
                    lastBroughtBack = last.timestamp
                    val bringBack = Intent(this@ChatActivity, ChatActivity::class.java)
                    bringBack.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(bringBack)
                }
            }
        }

        // ── 输入框回车发送 ──
        etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Returning true consumes the send action; any other IME action returns false and
                // keeps its default handling.
                sendMessage(); true
            } else false
        }

        // ── 发送按钮 ──
        btnSend.setOnClickListener { sendMessage() }

        // ── 语音按钮：点击进入按住说话模式 ────────────────────────
        btnVoice.setOnClickListener {
            // Without recording permission voice mode is never armed, so the input field keeps its
            // normal touch behaviour.
            if (!voiceInputManager.isAvailable()) {
                Toast.makeText(this, "请授权录音权限", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 重置等待任务和转写结果
            voiceWaitJob?.cancel()
            voiceTranscript = ""
            voiceTranscriptFinal = false

            etInput.text?.clear()
            etInput.hint = "按住说话..."
            // The field stops taking focus so no keyboard appears while it serves as the
            // hold-to-talk surface.
            etInput.isFocusable = false
            etInput.isFocusableInTouchMode = false
            isVoiceModeReady = true
        }

        // 语音模式下按住输入框说话
        etInput.setOnTouchListener { _, event ->
            if (!isVoiceModeReady) return@setOnTouchListener false
            // Only press and release or cancel are handled; other events return false and are not
            // consumed.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press drops the previous release's pending wait, which would otherwise
                    // reset voice mode in the middle of this recording.
                    voiceWaitJob?.cancel()
                    voiceTranscript = ""
                    voiceTranscriptFinal = false
                    isVoiceActive = true
                    btnVoice.setImageResource(android.R.drawable.presence_audio_online)
                    // Agent 运行时先打断播放
                    if (viewModel.state.value.isAgentActive) {
                        agentExecutor.stopAudio()
                        viewModel.markInterrupted()
                    }
                    // A press while the agent is active first stops audio and marks the run
                    // interrupted, so the new recording can replace it.
                    voiceInputManager.startRealtimeListening()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A release with no matching voice press, for example when voice mode was
                    // armed during the gesture, is passed on unhandled.
                    if (!isVoiceActive) return@setOnTouchListener false
                    isVoiceActive = false
                    // 停止监听后等待转写结果并发送
                    voiceInputManager.stopRealtimeListening()

                    // Waits for the final transcript after listening stops: up to 3000 ms in 200 ms
                    // steps, so at most 15 checks. On timeout the latest partial result is sent.
                    voiceWaitJob = lifecycleScope.launch {
                        // Example: if the final transcript arrives 450 ms after release, the loop
                        // checks at 0, 200 and 400 ms and exits after the 600 ms check.
                        var waited = 0
                        while (!voiceTranscriptFinal && waited < 3000) {
                            delay(200)
                            waited += 200
                        }
                        // The shared transcript is read and cleared here so that a later recording
                        // starts empty.
                        val text = voiceTranscript.trim()
                        voiceTranscript = ""
                        voiceTranscriptFinal = false
                        if (text.isNotBlank()) {
                            sendMessageText(text)
                        }
                        // Voice mode is reset after every release, so each new recording needs
                        // another tap on the voice button.
                        resetVoiceMode()
                    }
                    true
                }
                else -> false
            }
        }

        // ── 加号按钮：弹出更多选项 ──
        findViewById<ImageButton>(R.id.btn_plus).setOnClickListener { showPlusMenu() }

        // ── 设置 VoiceInputManager 回调 ────────────────────────
        voiceInputManager = VoiceInputManager(this)
        // onPartialTranscription only stores the text and finality flag for the wait coroutine,
        // while onInterrupted and onRecordError move their UI work onto the main thread with
        // runOnUiThread.
        voiceInputManager.setRealtimeCallback(object : VoiceRealtimeCallback {
            // 仅使用转写结果与打断、错误回调
            override fun onRecordingStarted() {}
            override fun onRecordingStopped() {}
            override fun onPartialTranscription(text: String, isFinal: Boolean) {
                voiceTranscript = text
                voiceTranscriptFinal = isFinal
            }
            override fun onVoiceDecision(action: String, userMessage: String, thoughtProcess: String, targetId: String?, inputText: String?, plan: Map<String, Any>?, planUpdate: Map<String, Any>?) {}
            override fun onVoiceAudio(text: String, audioBase64: String, format: String, modality: String) {}
            override fun onVoiceCard(cardType: String, cardData: Map<String, Any>?) {}
            override fun onVoiceComplete(modality: String, action: String) {}
            override fun onInterrupted(reason: String) {
                runOnUiThread { Toast.makeText(this@ChatActivity, "⏹ 已打断", Toast.LENGTH_SHORT).show() }
            }
            // Cancelling the pending wait means a failed recording's partial text is never sent.
            override fun onRecordError(error: VoiceError) {
                    runOnUiThread {
                        voiceWaitJob?.cancel()
                        voiceTranscript = ""
                        resetVoiceMode()
                        Toast.makeText(this@ChatActivity, "录音失败", Toast.LENGTH_SHORT).show()
                    }
                }
        })

    }

    /**
     * 语音模式复位为文字输入
     */
    private fun resetVoiceMode() {
        // The guard makes repeated calls a no-op, so the error path and the wait coroutine can
        // both call this.
        if (!isVoiceModeReady && !isVoiceActive) return
        isVoiceActive = false
        isVoiceModeReady = false
        etInput.text?.clear()
        etInput.hint = "输入指令..."
        etInput.isFocusable = true
        etInput.isFocusableInTouchMode = true
        btnVoice.setImageResource(android.R.drawable.ic_btn_speak_now)
    }

    /** 点击发送：发送输入框文字或带图片 */
    private fun sendMessage() {
        val text = etInput.text.toString().trim()
        // An attachment takes priority: when one is selected, any typed text is sent as its
        // description.
        val hasImage = selectedImageUri != null

        if (text.isBlank() && !hasImage) return

        etInput.text?.clear()
        val capturedUri = selectedImageUri
        // The URI is cleared before sending, so a second tap cannot resend the same attachment.
        selectedImageUri = null
        etInput.hint = "输入指令..."

        if (capturedUri != null) {
            sendMessageWithImage(text, capturedUri)
        } else {
            sendMessageText(text)
        }
    }

    /**
     * 多模态：先把图片作为用户消息插入聊天，再走 Agent 流程
     */
    private fun sendMessageWithImage(text: String, imageUri: Uri) {
        // 仅在用户确实输入了文本时才显示
        val userText = text.trim()
        val hasUserText = userText.isNotBlank()
        // With no typed text a default prompt is sent, and the last sendCommand argument is then
        // true to mark that text as filled in.
        val displayTextToSend = if (hasUserText) userText else "分析这张图片"

        // 生成并插入图片消息
        viewModel.appendUserImage(imageUri.toString(), if (hasUserText) userText else "")

        // 压缩后发送给后端
        try {
            // openInputStream can also throw, for example when the file is missing; that lands in
            // the catch below, while a null stream gets its own toast.
            val inputStream = contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show()
                return
            }
            val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            if (bitmap == null) {
                Toast.makeText(this, "图片解码失败", Toast.LENGTH_SHORT).show()
                return
            }
            // Only images wider than 800 px are scaled, keeping the aspect ratio: 1600×1200 gives
            // ratio 0.5 and becomes 800×600, while a 640-px-wide image is left as it is.
            val maxW = 800
            val scaled = if (bitmap.width > maxW) {
                val ratio = maxW.toFloat() / bitmap.width
                android.graphics.Bitmap.createScaledBitmap(bitmap, maxW, (bitmap.height * ratio).toInt(), true)
            } else bitmap
            val out = ByteArrayOutputStream()
            // JPEG quality 70 trades some detail for a smaller Base64 payload.
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
            val bytes = out.toByteArray()
            // The scaled copy is recycled only when it is a separate bitmap, so the original is
            // not recycled twice; both are released once the bytes are taken.
            if (bitmap !== scaled) scaled.recycle()
            bitmap.recycle()
            // NO_WRAP gives a single-line Base64 string with no line breaks.
            val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

            viewModel.sendCommand(displayTextToSend, viewModel.agentExecutor.networkClient, b64, !hasUserText)
        } catch (e: Exception) {
            Toast.makeText(this, "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理输入：调用 ViewModel 发送指令
     */
    fun sendMessageText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        // Text-only commands use the two-argument sendCommand with no image payload.
        viewModel.sendCommand(trimmed, viewModel.agentExecutor.networkClient)
    }

    /**
     * 直接执行目标
     */
    fun executeDirect(goal: String) {
        viewModel.executeDirect(goal)
    }

    /** 购物结果点击：生成购买链接并打开 */
    fun convertAndOpenItem(item: Map<String, Any?>) {
        // Missing or non-string fields become empty strings, and at least one of item_id and
        // goods_sign must be non-blank to go on.
        val itemId = item["item_id"] as? String ?: ""
        val goodsSign = item["goods_sign"] as? String ?: ""
        val platform = item["platform"] as? String ?: ""

        val title = item["main_title"] as? String ?: item["label"] as? String ?: ""

        if (itemId.isBlank() && goodsSign.isBlank()) {
            Toast.makeText(this, "此商品暂无购买链接", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在生成购买链接...", Toast.LENGTH_SHORT).show()
        // The network call runs on IO, and every toast or startActivity switches back to Main. The
        // activity's scope cancels it when the activity is destroyed.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // Blank IDs are passed as null, so only the identifiers actually present are sent.
                val result = agentExecutor.networkClient.ecommerceConvert(
                    itemId.takeIf { it.isNotBlank() },
                    goodsSign.takeIf { it.isNotBlank() }
                )
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    if (result == null) {
                        Toast.makeText(this@ChatActivity, "链接生成失败，请重试", Toast.LENGTH_SHORT).show()
                        return@withContext
                    }
                    // 优先淘宝链接，否则拼多多
                    val links = result["links"] as? Map<*, *>
                    // Example: when both taobao and pdd carry a short_url, the taobao one is used;
                    // if only pdd has one, that is opened.
                    val tbLink = (links?.get("taobao") as? Map<*, *>)?.get("short_url") as? String
                    val pddLink = (links?.get("pdd") as? Map<*, *>)?.get("short_url") as? String
                    val shortUrl = tbLink ?: pddLink
                    if (shortUrl.isNullOrBlank()) {
                        Toast.makeText(this@ChatActivity, "暂无推广链接", Toast.LENGTH_SHORT).show()
                        return@withContext
                    }
                    try {
                        // startActivity throws when no app can open the URL, and the catch then
                        // copies the link and shows its first 30 characters.
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(shortUrl))
                        startActivity(intent)
                    } catch (e: Exception) {
                        // 打开失败则复制
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("购买链接", shortUrl))
                        Toast.makeText(this@ChatActivity, "链接已复制：${shortUrl.take(30)}...", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the conversion call is reported on Main, with its message cut
                // to 40 characters.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    Toast.makeText(this@ChatActivity, "转链失败：${e.message?.take(40)}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 加号菜单 */
    private fun showPlusMenu() {
        // The index given to setItems follows this array order, which the when branches below
        // depend on.
        val items = arrayOf("📷 拍照", "🖼️ 相册", "📎 文件", "🗑️ 清空对话")
        AlertDialog.Builder(this)
            .setTitle("更多")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // 拍照
                        val uri = createTempImageUri()
                        selectedImageUri = uri
                        takePhotoLauncher.launch(uri)
                    }
                    1 -> pickImageLauncher.launch("image/*")
                    2 -> pickFileLauncher.launch("*/*")
                    3 -> {
                        // Clearing history asks for confirmation first; cancelling leaves the chat
                        // as it is.
                        AlertDialog.Builder(this)
                            .setTitle("清空对话")
                            .setMessage("确定要清空所有对话记录吗？")
                            .setPositiveButton("清空") { _, _ ->
                                viewModel.clearHistory()
                                Toast.makeText(this, "对话已清空", Toast.LENGTH_SHORT).show()
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                }
            }
            .show()
    }

    /** 创建临时图片 URI（拍照用） */
    private fun createTempImageUri(): Uri {
        // The timestamp in the file name gives each capture its own file in cacheDir.
        val tempFile = java.io.File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        // FileProvider requires this authority to match a provider declared in the manifest, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(this, "${packageName}.fileprovider", tempFile)
    }

    /**
     * Reached when an existing instance is relaunched, including the REORDER_TO_FRONT bring-back;
     * only the abort action is acted on.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == "omnitouch.ABORT") {
            agentExecutor.stopExecution()
            viewModel.markInterrupted()
            Toast.makeText(this, "⏹ 已停止", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Request codes matched in onActivityResult below.
     */
    companion object {
        private const val REQUEST_CAMERA = 1001
        private const val REQUEST_GALLERY = 1002
        private const val REQUEST_FILE = 1003
    }

    /**
     * Only RESULT_OK results for the three companion codes produce a toast; any other code or
     * result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CAMERA -> Toast.makeText(this, "📷 拍照功能开发中", Toast.LENGTH_SHORT).show()
            REQUEST_GALLERY, REQUEST_FILE -> Toast.makeText(this, "📎 文件上传功能开发中", Toast.LENGTH_SHORT).show()
        }
    }

}
