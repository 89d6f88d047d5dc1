/*
 * Tags a chat message by its sender, user or agent, and content kind.
 */
package com.mellebex.omnitouch2

enum class MessageType {
    USER_TEXT,
    USER_IMAGE,
    AGENT_TEXT,
    AGENT_STATUS,
    AGENT_RESULT
}
