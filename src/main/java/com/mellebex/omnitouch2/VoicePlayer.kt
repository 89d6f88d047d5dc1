/*
 * Plays one WAV clip at a time, from base64 text or raw bytes. playBase64 decodes the text and
 * passes the bytes to playBytes. playBytes stops any current clip, writes the bytes to a new temp
 * file in the cache directory and prepares a MediaPlayer asynchronously. Once the player is
 * prepared, playback starts and a 30-second timeout is set on the main looper. Completion, a
 * player error or the timeout all end in finish, which releases the player, deletes the temp file
 * and reports the result to the caller's callback.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.File

/**
 * 独立语音播放器
 * 只负责播放base64编码的WAV音频，不依赖其他逻辑
 */
class VoicePlayer(private val context: Context) {

    private var mediaPlayer: MediaPlayer? = null
    private var audioFile: File? = null
    private val handler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null

    companion object {
        private const val TAG = "VoicePlayer"
        /**
         * A clip still playing after 30000 ms is released and reported as failed, so a 45-second
         * clip is cut off at 30 seconds.
         */
        private const val PLAY_TIMEOUT_MS = 30000L
    }

    /** 播放base64音频字符串，自动处理编码转换 */
    fun playBase64(base64Audio: String, onComplete: ((Boolean) -> Unit)? = null) {
        Log.i(TAG, "playBase64 called: audioLen=${base64Audio.length}")
        if (base64Audio.isBlank()) {
            Log.w(TAG, "playBase64: empty audio")
            onComplete?.invoke(false)
            return
        }
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into a false callback.
            val audioData = Base64.decode(base64Audio, Base64.DEFAULT)
            Log.i(TAG, "playBase64: decoded ${audioData.size} bytes")
            playBytes(audioData, onComplete)
        } catch (e: Exception) {
            Log.e(TAG, "base64解码失败: ${e.message}")
            onComplete?.invoke(false)
        }
    }

    /** 播放WAV字节数据 */
    fun playBytes(audioData: ByteArray, onComplete: ((Boolean) -> Unit)? = null) {
        if (audioData.isEmpty()) {
            onComplete?.invoke(false)
            return
        }
        // Releases the previous player and temp file first, and the previous clip's callback is
        // never invoked.
        stop()
        try {
            audioFile = File.createTempFile("omni_tts_", ".wav", context.cacheDir)
            audioFile?.writeBytes(audioData)
            mediaPlayer = MediaPlayer().apply {
                setDataSource(audioFile!!.absolutePath)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .build()
                )
                setOnPreparedListener { mp ->
                    this@VoicePlayer.isPlaying = true
                    mp.start()
                    startTimeout(onComplete)
                }
                setOnCompletionListener { finish(true, onComplete) }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ -> finish(false, onComplete); true }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "播放准备失败: ${e.message}")
            cleanup()
            onComplete?.invoke(false)
        }
    }

    /** 播放云端TTS响应 */
    fun speak(tts: NetworkClient.TtsResponse, onComplete: ((Boolean) -> Unit)? = null) {
        if (tts.success && tts.audio.isNotBlank()) playBase64(tts.audio, onComplete)
        else onComplete?.invoke(false)
    }

    /** 播放语音命令响应 */
    fun speak(cmd: NetworkClient.VoiceCommandResponse, onComplete: ((Boolean) -> Unit)? = null) {
        if (cmd.success && cmd.audio.isNotBlank()) playBase64(cmd.audio, onComplete)
        else onComplete?.invoke(false)
    }

    /**
     * True only from the prepared callback until the next finish or stop.
     */
    var isPlaying: Boolean = false; private set

    fun stop() {
        // MediaPlayer.stop can throw IllegalStateException in some player states, so any failure
        // is ignored and cleanup still runs.
        try { if (mediaPlayer?.isPlaying == true) mediaPlayer?.stop() } catch (_: Exception) {}
        isPlaying = false
        cleanup()
    }

    fun release() { stop() }

    private fun finish(success: Boolean, cb: ((Boolean) -> Unit)?) {
        isPlaying = false; cancelTimeout(); cleanup(); cb?.invoke(success)
    }

    private fun cleanup() {
        cancelTimeout()
        try { mediaPlayer?.release() } catch (_: Exception) {}; mediaPlayer = null
        audioFile?.let { if (it.exists()) it.delete() }; audioFile = null
    }

    private fun startTimeout(cb: ((Boolean) -> Unit)?) {
        cancelTimeout()
        // Runs on the main looper, and finish releases the player, which ends the audio.
        timeoutRunnable = Runnable { finish(false, cb) }
        handler.postDelayed(timeoutRunnable!!, PLAY_TIMEOUT_MS)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }; timeoutRunnable = null
    }
}
