package com.mellebex.omnitouch2

import java.util.UUID

/**
 * One row of the chat. The id stays with the message through saving and reloading, so the
 * adapter keeps telling rows apart after a restart.
 */
data class ChatMessage(
    val type: MessageType,
    val text: String = "",
    val imageUri: String? = null,
    val cardType: String? = null,
    val cardData: Map<String, Any?>? = null,
    val options: List<String>? = null,
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis()
)
