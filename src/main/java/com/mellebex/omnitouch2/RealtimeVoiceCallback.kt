package com.mellebex.omnitouch2

/**
 * Every method except onInterrupted is abstract, so an implementation must override all of them.
 * The audio callback carries its text alongside the base64 payload. The decision callback can
 * carry a new plan or an update to the current plan, and either may be null.
 */
interface RealtimeVoiceCallback {
    /**
     * A new Agent response turn is starting.
     */
    fun onAgentStarted()

    /**
     * Agent-generated text together with its [modality].
     */
    fun onAgentText(text: String, modality: String)

    /**
     * Agent-generated audio payload (base64-encoded) in the given [format].
     */
    fun onAgentAudio(text: String, audioBase64: String, format: String, modality: String)

    /**
     * A decision from the Agent, optionally carrying a plan or a plan update.
     */
    fun onAgentDecision(
        action: String,
        userMessage: String,
        thoughtProcess: String,
        targetId: String?,
        inputText: String?,
        plan: Map<String, Any>?,
        planUpdate: Map<String, Any>?,
    )

    /**
     * The Agent finished handling the request. [modality] indicates the
     * channel used for the final message; [action] is the final action.
     */
    fun onAgentDone(modality: String, action: String)

    /**
     * User speech transcript; [isFinal] marks the completed utterance.
     */
    fun onTranscription(text: String, isFinal: Boolean)

    /**
     * A card of type [cardType] with its data.
     */
    fun onAgentCard(cardType: String, cardData: Map<String, Any>?)

    /**
     * An Agent-side error occurred.
     */
    fun onAgentError(error: String)

    /**
     * The session is ready.
     */
    fun onSessionReady(sessionId: String)

    /**
     * The connection closed.
     */
    fun onConnectionClosed()

    /**
     * The connection failed; [error] contains the failure message.
     */
    fun onConnectionFailed(error: String)

    /**
     * The current response was interrupted. Does nothing by default.
     */
    fun onInterrupted(reason: String) {}
}
