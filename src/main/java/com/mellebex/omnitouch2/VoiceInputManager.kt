/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and streams it through a
 * RealtimeVoiceClient, posting every server event to the registered callback on the main thread.
 * prepareRealtime or startRealtimeListening replaces the client and connects. The session-ready
 * event then opens the mic at once, or waits for startAudioAfterPrepare, depending on
 * autoStartMic. Once recording, one thread reads 120 ms chunks, sends them and watches for
 * silence, while a second thread enforces a 6 s cap. Both stop paths end in stopRecording, which
 * releases the recorder and sends audio_end if the session was ready. isRecording and
 * voiceInputMode together gate the capture loop.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * 语音输入管理器
 *
 * AudioRecord 采集 PCM → WebSocket 实时发送 → 服务端流式返回
 */
class VoiceInputManager(private val context: Context) {

    /**
     * Audio format constants shared by AudioRecord setup, chunk sizing and the duration maths in
     * the log lines.
     */
    companion object {
        private const val TAG = "VoiceInputManager"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val BYTES_PER_SAMPLE = 2
        private const val CHUNK_MS = 120
        /**
         * Each chunk holds 1920 samples of 2 bytes, which is 120 ms of audio at 16 kHz.
         */
        private const val CHUNK_SIZE = SAMPLE_RATE * CHUNK_MS * BYTES_PER_SAMPLE / 1000  // 3840
        /**
         * Hard cap on one recording, enforced by the timer thread whether or not speech was heard.
         */
        private const val RECORD_DURATION_MS = 6000L
        /**
         * Converted to a chunk count by integer division: 2000 / 120 = 16 chunks, so the actual
         * silence needed is 1920 ms.
         */
        private const val SILENCE_TIMEOUT_MS = 2000L        // 2s无声自动停止
        /**
         * Compared against the RMS of signed 16-bit samples, whose magnitude is at most 32768.
         */
        private const val SILENCE_THRESHOLD = 500           // RMS静音判定

        /**
         * Pairs a log-friendly name with the MediaRecorder source id it stands for.
         */
        private data class AudioSourceEntry(val name: String, val id: Int)

        /**
         * 音频源降级链，按顺序尝试，直到某个音源能成功开始录音：
         * 1. VOICE_RECOGNITION
         * 2. MIC
         * 3. VOICE_COMMUNICATION
         * 4. DEFAULT
         */
        private val AUDIO_SOURCE_CHAIN = listOf(
            AudioSourceEntry("VOICE_RECOGNITION", MediaRecorder.AudioSource.VOICE_RECOGNITION),
            AudioSourceEntry("MIC", MediaRecorder.AudioSource.MIC),
            AudioSourceEntry("VOICE_COMMUNICATION", MediaRecorder.AudioSource.VOICE_COMMUNICATION),
            AudioSourceEntry("DEFAULT", MediaRecorder.AudioSource.DEFAULT)
        )
    }

    /**
     * Only receives started and stopped notifications; all transcription and decision events go to
     * callback.
     */
    @Deprecated("已迁移到 Realtime WebSocket 流式", ReplaceWith("startRealtimeListening()"))
    private var legacyCallback: VoiceInputCallback? = null

    /**
     * Replaced on every prepare or start, and set to null by cancelRealtime and destroy.
     */
    private var voiceClient: RealtimeVoiceClient? = null
    private var callback: VoiceRealtimeCallback? = null

    /**
     * Assigned only after a source has actually entered the recording state, and nulled by
     * stopRecording after release.
     */
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    private var timerThread: Thread? = null
    /**
     * Every callback invocation is posted through this handler, so listeners run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by the caller's thread and read by the capture loop, so it is volatile to make the
     * stop visible there.
     */
    @Volatile
    private var isRecording = false
    /**
     * Set in onSessionReady; it decides whether startAudioAfterPrepare opens the mic immediately
     * and whether stopRecording sends audio_end.
     */
    private var sessionReady = false
    /**
     * The capture loop runs only while this and isRecording are both true; every stop path clears
     * it.
     */
    private var voiceInputMode = false
    /** 控制 session_ready 后是否立即开麦；prepareRealtime 时设为 false，由 startAudioAfterPrepare 再开麦 */
    private var autoStartMic = true

    /**
     * Stored for reference only; nothing else in this class reads it.
     */
    private var activeSource: String? = null

    /**
     * Availability means only that RECORD_AUDIO is granted; no hardware or network check is made.
     */
    fun isAvailable(): Boolean {
        return hasRecordAudioPermission()
    }

    fun isListening(): Boolean = isRecording

    /** 设置实时语音回调 */
    fun setRealtimeCallback(cb: VoiceRealtimeCallback) {
        callback = cb
    }

    /** 准备麦克风权限和 WebSocket，不自动开麦 */
    fun prepareRealtime(voice: String = "longxiaochun") {
        // While recording, the existing session is left untouched.
        if (isRecording) {
            Log.w(TAG, "已在录音中")
            return
        }
        // Without permission the error is posted and no connection is attempted.
        if (!hasRecordAudioPermission()) {
            mainHandler.post { callback?.onRecordError(VoiceError.NO_PERMISSION) }
            return
        }
        voiceInputMode = true
        sessionReady = false
        // With false here, onSessionReady only marks the session ready and leaves the mic closed.
        autoStartMic = false

        // The previous client is disconnected before replacement, so at most one connection is
        // held by this manager.
        voiceClient?.disconnect()
        voiceClient = RealtimeVoiceClient()
        voiceClient!!.connect(createRealtimeCallback(voice), voice)
    }

    /** 准备完成后单独打开麦克风 */
    fun startAudioAfterPrepare() {
        if (isRecording) {
            Log.w(TAG, "已在录音中")
            return
        }
        // Setting this before the check means that, if the session is not ready yet,
        // onSessionReady will open the mic when it arrives.
        autoStartMic = true
        if (sessionReady) {
            startAudioRecording()
        } else {
            Log.i(TAG, "WebSocket 尚未就绪，等待 session_ready 触发...")
        }
    }

    /** 开始实时语音（连接 WebSocket 并开麦） */
    fun startRealtimeListening(voice: String = "longxiaochun"): Boolean {
        // An ongoing recording counts as success, so callers get true without a new connection.
        if (isRecording) {
            Log.w(TAG, "已在录音中")
            return true
        }
        if (!hasRecordAudioPermission()) {
            mainHandler.post { callback?.onRecordError(VoiceError.NO_PERMISSION) }
            return false
        }
        // Same setup as prepareRealtime, except that autoStartMic is true so the mic opens on
        // session ready.
        voiceInputMode = true
        sessionReady = false
        autoStartMic = true

        voiceClient?.disconnect()
        voiceClient = RealtimeVoiceClient()
        voiceClient!!.connect(createRealtimeCallback(voice), voice)
        // True only means a connection was begun; a mic failure arrives later as START_FAILED
        // through the callback.
        return true
    }

    /**
     * Bridges client events to this manager. onSessionReady and onConnectionFailed act on
     * recording state directly; the other events are only forwarded through mainHandler. The voice
     * argument is not read inside.
     */
    private fun createRealtimeCallback(voice: String): RealtimeVoiceCallback = object : RealtimeVoiceCallback {
            override fun onSessionReady(sessionId: String) {
                Log.i(TAG, "Realtime 会话就绪: $sessionId autoStart=$autoStartMic")
                sessionReady = true
                if (autoStartMic) {
                    startAudioRecording()
                } else {
                    Log.i(TAG, "延迟开麦（等待 TTS 衰减），由 startAudioAfterPrepare 触发")
                }
            }

            // Ignored; no listener notification exists for it.
            override fun onAgentStarted() {}

            override fun onTranscription(text: String, isFinal: Boolean) {
                mainHandler.post { callback?.onPartialTranscription(text, isFinal) }
            }

            override fun onAgentDecision(
                action: String,
                userMessage: String,
                thoughtProcess: String,
                targetId: String?,
                inputText: String?,
                plan: Map<String, Any>?,
                planUpdate: Map<String, Any>?
            ) {
                mainHandler.post {
                    callback?.onVoiceDecision(action, userMessage, thoughtProcess, targetId, inputText, plan, planUpdate)
                }
            }

            override fun onAgentAudio(text: String, audioBase64: String, format: String, modality: String) {
                mainHandler.post { callback?.onVoiceAudio(text, audioBase64, format, modality) }
            }

            // A text chunk is sent through onVoiceAudio with empty audio and format strings, so
            // listeners must handle an empty payload.
            override fun onAgentText(text: String, modality: String) {
                // 文字 chunk：以空音频数据转发
                mainHandler.post { callback?.onVoiceAudio(text, "", "", modality) }
            }

            override fun onAgentCard(cardType: String, cardData: Map<String, Any>?) {
                mainHandler.post { callback?.onVoiceCard(cardType, cardData) }
            }

            override fun onAgentDone(modality: String, action: String) {
                Log.i(TAG, "本轮语音交互完成: modality=$modality action=$action")
                mainHandler.post {
                    callback?.onVoiceComplete(modality, action)
                }
            }

            override fun onAgentError(error: String) {
                Log.e(TAG, "服务端错误: $error")
                mainHandler.post { callback?.onRecordError(VoiceError.SERVER_ERROR) }
            }

            override fun onConnectionClosed() {
                Log.i(TAG, "WebSocket 连接关闭")
                // Closure is reported as a network error only while the mic is live; a close after
                // stopping is silent.
                if (isRecording) {
                    mainHandler.post { callback?.onRecordError(VoiceError.NETWORK_ERROR) }
                }
            }


            override fun onInterrupted(reason: String) {
                Log.i(TAG, "Interrupt acknowledged: $reason")
                mainHandler.post { callback?.onInterrupted(reason) }
            }

            override fun onConnectionFailed(error: String) {
                Log.e(TAG, "WebSocket 连接失败: $error")
                // Stops capture before reporting; if nothing was recording, stopRecording returns
                // at once.
                stopRecording()
                mainHandler.post { callback?.onRecordError(VoiceError.NETWORK_ERROR) }
            }
        }

    /** 停止录音并等待服务端处理 */
    fun stopRealtimeListening() {
        // The client stays connected so the result for the audio already sent can still arrive.
        voiceInputMode = false
        stopRecording()
    }

    /** 取消本轮语音并断开实时会话 */
    fun cancelRealtime() {
        voiceInputMode = false
        stopRecording()
        // Cancel is sent before disconnecting, then the client is dropped; a new prepare or start
        // is needed to speak again.
        voiceClient?.sendCancel()
        voiceClient?.disconnect()
        voiceClient = null
    }

    /**
     * 打断 —— 停止麦克风采集 + 发送 interrupt 到服务端
     * 保持 WebSocket 连接，不销毁客户端。
     */
    fun interruptRealtime(reason: String = "user_speech") {
        Log.i(TAG, "打断请求: $reason (voiceMode=$voiceInputMode)")
        // The mic is stopped only if live, but the interrupt is sent whenever a client exists, and
        // the connection is kept.
        if (isRecording) stopRecording()
        // 发送 interrupt 到服务端
        voiceClient?.sendInterrupt(reason)
    }

    /** 释放资源 */
    fun destroy() {
        // Stops capture first so audio_end can still go out before the client disconnects.
        stopRecording()
        voiceClient?.disconnect()
        voiceClient = null
        callback = null
        legacyCallback = null
    }

    @Deprecated("请使用 startRealtimeListening() + VoiceRealtimeCallback")
    fun setCallback(legacyCb: VoiceInputCallback) {
        this.legacyCallback = legacyCb
    }

    @Deprecated("请使用 startRealtimeListening()")
    fun startListening(): Boolean = startRealtimeListening()

    @Deprecated("请使用 stopRealtimeListening()")
    fun stopListening() = stopRealtimeListening()

    /**
     * Tries each source in AUDIO_SOURCE_CHAIN order and keeps the first that reaches the recording
     * state; then it starts the capture and timer threads.
     */
    private fun startAudioRecording() {
        if (isRecording) return

        var record: AudioRecord? = null
        var usedSource: String? = null

        val minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        // Gives at least two chunks, 7680 bytes; if getMinBufferSize returns a negative error
        // code, 7680 is used.
        val bufferSize = maxOf(minBufSize, CHUNK_SIZE * 2)

        for ((name, sourceId) in AUDIO_SOURCE_CHAIN) {
            try {
                record = AudioRecord(sourceId, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "AudioRecord 初始化失败: $name")
                    try { record.release() } catch (_: Exception) {}
                    record = null
                    continue
                }
                record.startRecording()
                // startRecording can fail without throwing, so the recording state is checked
                // explicitly before accepting the source.
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    usedSource = name
                    break
                } else {
                    Log.w(TAG, "AudioRecord 启动录音失败: $name")
                    try { record.release() } catch (_: Exception) {}
                    record = null
                    continue
                }
            } catch (e: Exception) {
                Log.w(TAG, "AudioSource $name 失败: ${e.message}")
                // A source that throws is released and the loop moves to the next entry.
                try { record?.release() } catch (_: Exception) {}
                record = null
            }
        }

        // Null here means every source in the chain failed; no thread is started.
        if (record == null) {
            Log.e(TAG, "所有 ${AUDIO_SOURCE_CHAIN.size} 个音源均失败")
            mainHandler.post { callback?.onRecordError(VoiceError.START_FAILED) }
            return
        }

        audioRecord = record
        activeSource = usedSource
        // Set before the capture thread starts, because the loop condition checks it on its first
        // pass.
        isRecording = true
        Log.i(TAG, "PCM 录制: source=$usedSource, ${SAMPLE_RATE}Hz 16bit mono, chunk=${CHUNK_SIZE}bytes")

        mainHandler.post {
            callback?.onRecordingStarted()
            legacyCallback?.onListeningStarted()
        }

        // Capture loop: read a chunk, send it, then update the silence count.
        recordingThread = thread(name = "AudioRecordPCM", isDaemon = false, priority = Thread.MAX_PRIORITY) {
            val buffer = ByteArray(CHUNK_SIZE)
            var totalBytes = 0L
            var silentChunks = 0
            // 2000 / 120 gives 16 in integer division, so silence ends the recording after 16
            // quiet chunks.
            val maxSilentChunks = (SILENCE_TIMEOUT_MS / CHUNK_MS).toInt()
            var hasSpeech = false  // 是否检测到过语音

            try {
                while (isRecording && voiceInputMode) {
                    val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: -1
                    when {
                        bytesRead > 0 -> {
                            totalBytes += bytesRead
                            // A full read sends the shared buffer itself; a short read sends a
                            // trimmed copy, so no stale tail bytes are sent.
                            val chunk = if (bytesRead == buffer.size) buffer else buffer.copyOf(bytesRead)

                            // 实时发送给WebSocket
                            voiceClient?.sendAudioChunk(chunk)

                            // RMS 静音检测：说话后连续静音达到阈值则自动停止
                            val rms = computeRMS(chunk)
                            // Quiet chunks before the first loud one are not counted, so a user
                            // who has not started speaking is stopped only by the 6 s timer. Any
                            // loud chunk resets the count.
                            if (rms > SILENCE_THRESHOLD) {
                                hasSpeech = true
                                silentChunks = 0
                            } else if (hasSpeech) {
                                silentChunks++
                                if (silentChunks >= maxSilentChunks) {
                                    Log.i(TAG, "检测到 ${SILENCE_TIMEOUT_MS}ms 静音，自动停止")
                                    // Posted instead of called here, because stopRecording joins
                                    // recordingThread and would otherwise wait on its own thread.
                                    // The flag check skips the stop if one already happened.
                                    mainHandler.post {
                                        if (isRecording && voiceInputMode) stopRecording()
                                    }
                                    break
                                }
                            }  // 未检测到过语音前不进入静音判定
                        }
                        // Only these two error codes end the loop; zero or other negative results
                        // fall through and the loop reads again.
                        bytesRead == AudioRecord.ERROR_INVALID_OPERATION ||
                        bytesRead == AudioRecord.ERROR_BAD_VALUE -> {
                            Log.e(TAG, "AudioRecord read错误: $bytesRead")
                            break
                        }
                    }
                }
                // Duration is bytes * 1000 / 16000 / 2; for example, 192000 bytes gives 6000 ms.
                Log.i(TAG, "PCM 采集结束: 总计 $totalBytes bytes (${totalBytes * 1000 / SAMPLE_RATE / BYTES_PER_SAMPLE}ms)")
            } catch (e: Exception) {
                Log.e(TAG, "PCM 采集异常: ${e.message}")
            }
        }

        // An interrupt from stopRecording wakes the sleep early. The posted block then finds
        // isRecording false and does nothing.
        timerThread = thread(name = "VoiceTimer") {
            try {
                Thread.sleep(RECORD_DURATION_MS)
            } catch (_: InterruptedException) {
                Log.d(TAG, "定时器被中断（用户手动停止）")
            }
            mainHandler.post {
                if (isRecording && voiceInputMode) {
                    Log.i(TAG, "录音时长达到上限 (${RECORD_DURATION_MS}ms)，自动停止")
                    stopRecording()
                }
            }
        }
    }

    private fun stopRecording() {
        // The guard makes repeated stops harmless; audio_end is sent at most once per recording.
        if (!isRecording) return

        Log.i(TAG, "停止录音")
        // Flags are cleared before the join so that the capture loop exits and the join can
        // return.
        isRecording = false
        voiceInputMode = false

        timerThread?.interrupt()
        timerThread = null

        try {
            // Waits up to 500 ms for the loop to leave read before the recorder is stopped and
            // released.
            recordingThread?.join(500)
        } catch (_: Exception) {}
        recordingThread = null

        try {
            audioRecord?.apply {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
                release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord stop/release 异常: ${e.message}")
        }
        audioRecord = null

        mainHandler.post {
            callback?.onRecordingStopped()
            legacyCallback?.onListeningStopped()
        }

        // 发送结束信号并等待服务端返回
        if (sessionReady) {
            // audio_end is sent only once the session is ready; a stop before then just closes the
            // mic.
            voiceClient?.sendAudioEnd()
            Log.i(TAG, "已发送 audio_end，等待服务端处理...")
        }
    }

    /**
     * Reads little-endian 16-bit samples and returns their root mean square. A trailing odd byte
     * is ignored. For example, samples 1000 and -1000 give sum 2000000, divided by 2 and
     * square-rooted that is 1000, which is above 500 and so counts as speech.
     */
    private fun computeRMS(data: ByteArray): Double {
        if (data.size < 2) return 0.0
        var sum = 0L
        for (i in 0 until data.size - 1 step 2) {
            // The low byte is masked to drop its sign, and the conversion to Short makes the high
            // byte carry the sign.
            val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
            // Squares are summed in a Long; each is at most 2^30, so 1920 samples cannot overflow.
            sum += sample.toInt() * sample
        }
        // Divides by the sample count, which is half the byte count.
        return kotlin.math.sqrt(sum.toDouble() / (data.size / 2))
    }

    /**
     * Checked on every call, so a permission revoked at runtime is seen on the next prepare or
     * start.
     */
    private fun hasRecordAudioPermission(): Boolean {
        val permission = android.Manifest.permission.RECORD_AUDIO
        return ContextCompat.checkSelfPermission(context, permission) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
