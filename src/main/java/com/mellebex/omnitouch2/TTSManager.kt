package com.mellebex.omnitouch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import kotlin.concurrent.thread

class TTSManager(private val context: Context) {

    companion object {
        private const val TAG = "TTSManager"
        /**
         * Texts shorter than this are spoken only by the local engine. A 9-character text skips
         * the cloud request, and a 10-character one is spoken by cloud audio alone, or by the
         * local engine when the cloud gives no audio.
         */
        private const val CLOUD_TTS_MIN_LENGTH = 10
    }

    private var tts: TextToSpeech? = null
    private var networkClient: NetworkClient? = null
    var isEnabled = true
    private val voicePlayer = VoicePlayer(context)
    /** Raised by stop() and shutdown(); cloud audio requested before that is dropped. */
    @Volatile
    private var stopCount = 0

    fun init() {
        // The listener runs asynchronously. Language, rate and pitch are set only when status is
        // SUCCESS; otherwise the engine keeps its defaults.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINESE
                tts?.setSpeechRate(1.0f)
                tts?.setPitch(1.1f)
            }
        }
    }

    fun speak(text: String) {
        Log.i(TAG, "speak() called: isEnabled=$isEnabled tts=${tts != null} textLen=${text.length} text=${text.take(60)}")
        if (!isEnabled) {
            Log.w(TAG, "speak blocked: isEnabled=false")
            return
        }
        // QUEUE_FLUSH drops whatever the local engine is still speaking, so the newest text wins.
        // Long texts are left to the cloud, so they are not spoken twice.
        val ttsResult = if (text.length < CLOUD_TTS_MIN_LENGTH) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "OmniVoiceLocal") else null
        Log.i(TAG, "local TTS result: $ttsResult")

        // 仅长文本才走云端TTS
        if (text.length >= CLOUD_TTS_MIN_LENGTH) {
            Log.i(TAG, "triggering cloud TTS (textLen=${text.length} >= $CLOUD_TTS_MIN_LENGTH)")
            val stops = stopCount
            thread(name = "CloudTTS") {
                var cloudAudio = false
                try {
                    if (networkClient == null) {
                        networkClient = NetworkClient()
                    }
                    Log.i(TAG, "cloud TTS requesting...")
                    val resp = networkClient!!.textToSpeech(text)
                    Log.i(TAG, "cloud TTS response: success=${resp.success} audioLen=${resp.audio.length}")
                    if (resp.success && resp.audio.isNotBlank()) {
                        cloudAudio = true
                        // 切回主线程播放云端音频
                        Handler(Looper.getMainLooper()).post {
                            Log.i(TAG, "cloud TTS posting to main looper for playback")
                            if (stops == stopCount) voicePlayer.playBase64(resp.audio)
                        }
                    } else {
                        Log.w(TAG, "cloud TTS: success=${resp.success} but audio blank")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "云端TTS失败: ${e.message}")
                }
                // No cloud audio: the local engine speaks it, unless stopped meanwhile
                if (!cloudAudio && stops == stopCount) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "OmniVoiceLocal")
            }
        } else {
            Log.i(TAG, "skipping cloud TTS: text too short (${text.length} < $CLOUD_TTS_MIN_LENGTH)")
        }
    }

    fun playCloudAudio(base64Audio: String) {
        voicePlayer.playBase64(base64Audio)
    }

    fun stop() {
        stopCount++
        tts?.stop()
        voicePlayer.stop()
    }

    /**
     * After this, speak() still logs and may reach the cloud, but the local call yields null.
     */
    fun shutdown() {
        stopCount++
        tts?.stop()
        tts?.shutdown()
        tts = null
        voicePlayer.release()
    }
}
