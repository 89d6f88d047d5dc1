/*
 * Receives a voice input session's start, stop, text, error and volume events.
 */
package com.mellebex.omnitouch2

interface VoiceInputCallback {
    fun onListeningStarted()
    fun onListeningStopped()
    fun onResult(text: String)
    fun onPartialResult(partialText: String)
    fun onError(error: VoiceError)
    fun onVolumeChanged(rmsdB: Float)
}
