/*
 * Fallback click, text entry and swipe actions for OmniAccessibilityService, plus a keyword guess
 * at what kind of input a field expects. clickNode tries the nearest clickable ancestor first and
 * only then taps the node's centre through service.clickAt, while performScrollByDirection builds
 * one straight swipe and hands it to service.dispatchGesture. The action methods report success as
 * a Boolean, and the object keeps no state between calls, so they can be called in any order.
 */
package com.mellebex.omnitouch2

import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 动作模块：OmniAccessibilityService 的点击、输入、滚动兜底实现，以及输入框类型识别。
 */
object ActionModule {
    private const val TAG = "ActionModule"

    enum class InputFieldType { SEARCH, EMAIL, PASSWORD, PHONE, NUMBER, URL, DATE, TEXT }

    /** 节点本身点不动时：点击最近的可点击祖先，否则在节点中心做一次点击手势 */
    fun clickNode(node: AccessibilityNodeInfo, service: OmniAccessibilityService): Boolean {
        // Only the first clickable ancestor is tried: if its ACTION_CLICK fails, the loop breaks
        // instead of climbing further, and the gesture fallback runs.
        var parent = node.parent
        while (parent != null) {
            if (parent.isClickable) {
                val ok = parent.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                Log.i(TAG, "clickNode: clickable ancestor → $ok")
                if (ok) return true
                break
            }
            parent = parent.parent
        }
        val rect = Rect()
        node.getBoundsInScreen(rect)
        // A rect with zero or negative width or height has no usable centre, so no gesture is sent
        // and the click counts as failed.
        if (rect.width() <= 0 || rect.height() <= 0) return false
        Log.i(TAG, "clickNode: gesture at (${rect.centerX()}, ${rect.centerY()})")
        return service.clickAt(rect.centerX().toFloat(), rect.centerY().toFloat())
    }

    /** 聚焦可编辑节点并用 ACTION_SET_TEXT 写入文本，写入成功才返回 true */
    fun inputText(node: AccessibilityNodeInfo, text: String, service: OmniAccessibilityService): Boolean {
        // The focus result is ignored and only SET_TEXT decides the return value; SET_TEXT
        // replaces the field's whole content rather than appending to it.
        node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        val ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        Log.i(TAG, "inputText: SET_TEXT → $ok")
        return ok
    }

    /** 在屏幕中部按方向滑动；方向不认识时返回 false */
    fun performScrollByDirection(direction: String, screenWidth: Int, screenHeight: Int, service: OmniAccessibilityService): Boolean {
        // The swipe runs 30% of the screen to each side of centre. For example, on a 1080x2400
        // screen a DOWN scroll goes from y=1920 to y=480 at x=540. The direction is matched
        // case-insensitively.
        val cx = screenWidth / 2f
        val cy = screenHeight / 2f
        val dx = screenWidth * 0.3f
        val dy = screenHeight * 0.3f
        // The finger moves against the content: scrolling DOWN swipes upwards.
        val (from, to) = when (direction.uppercase()) {
            "DOWN" -> (cx to cy + dy) to (cx to cy - dy)
            "UP" -> (cx to cy - dy) to (cx to cy + dy)
            "LEFT" -> (cx - dx to cy) to (cx + dx to cy)
            "RIGHT" -> (cx + dx to cy) to (cx - dx to cy)
            else -> return false
        }
        val path = Path().apply {
            moveTo(from.first, from.second)
            lineTo(to.first, to.second)
        }
        // One stroke that starts at 0 ms and lasts 300 ms. dispatchGesture only tells whether the
        // system accepted the gesture, not whether the content actually moved.
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, 300))
            .build()
        return service.dispatchGesture(gesture, null, null)
    }

    /** 根据提示文字和类名判断输入框类型 */
    fun detectInputFieldType(hintText: String, className: String): InputFieldType {
        // Hint and class name are joined and lowercased so English keywords match in any case. For
        // example, hint "Enter Email" with class android.widget.EditText gives EMAIL.
        val s = "$hintText $className".lowercase()
        fun has(vararg words: String) = words.any { s.contains(it) }
        // The first match wins, so the order below is a priority. A hint such as "search by phone
        // number" returns PHONE before NUMBER or SEARCH is checked, and anything with a password
        // keyword is PASSWORD regardless of other words.
        return when {
            has("密码", "password") -> InputFieldType.PASSWORD
            has("邮箱", "email", "e-mail") -> InputFieldType.EMAIL
            has("电话", "手机", "phone", "mobile") -> InputFieldType.PHONE
            has("网址", "网站", "url", "website") -> InputFieldType.URL
            has("日期", "date") -> InputFieldType.DATE
            has("数字", "年龄", "number") -> InputFieldType.NUMBER
            has("搜索", "search") -> InputFieldType.SEARCH
            else -> InputFieldType.TEXT
        }
    }
}
