/*
 * Relocates a click target after the accessibility tree has changed, returning a live
 * AccessibilityNodeInfo or, through the older entry point, a new ID string. findClickTarget first
 * asks the caller's nodeFinder for the original ID in each root. Only if no usable node turns up
 * does it walk every root and score clickable nodes against a snapshot map by text, class name and
 * centre distance. Rejected nodes are recycled as soon as they are judged, and the caller owns
 * only the returned node. attemptHealing reads the signatures stored by recordElement instead.
 */
package com.mellebex.omnitouch2

import android.graphics.Rect
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.pow

/**
 * 自愈引擎 — 在 UI 树 ID 变化后重新定位点击目标。
 *
 * 防线 1：原 ID 重试
 *   在当前各窗口根节点上用 nodeFinder 按原 ID 查找，节点可点击、可见且有尺寸即命中。
 *
 * 防线 2：多维度指纹模糊匹配
 *   用 text + 类名 + 相对位置 综合打分（只考虑可点击节点），选最像的节点。
 *   适用于 ID 完全变化但目标控件本身存活的场景。
 */
object SelfHealingEngine {
    private const val TAG = "SelfHealingEngine"

    data class ElementSignature(
        val appId: String,
        val nodeText: String,
        val className: String,
        val boundsLeft: Int,
        val boundsTop: Int,
        val boundsRight: Int,
        val boundsBottom: Int,
        val lastSeen: Long
    ) {
        val centerX get() = (boundsLeft + boundsRight) / 2
        val centerY get() = (boundsTop + boundsBottom) / 2
    }

    private data class Candidate(val node: android.view.accessibility.AccessibilityNodeInfo, val score: Int, val nodeId: String)

    /**
     * Keyed by appId and targetId joined with an underscore. A second recordElement for the same
     * pair replaces the earlier entry.
     */
    private val signatures = mutableMapOf<String, ElementSignature>()

    /**
     * 记录控件指纹
     */
    fun recordElement(
        appId: String, targetId: String, text: String,
        className: String, left: Int, top: Int, right: Int, bottom: Int
    ) {
        val sig = ElementSignature(appId, text, className, left, top, right, bottom, System.currentTimeMillis())
        signatures["${appId}_${targetId}"] = sig
    }

    /**
     * 查找可点击的目标节点 — 返回 AccessibilityNodeInfo。
     *
     * 防线 1：原 ID 重试
     * 防线 2：多维度模糊匹配
     *
     * @param targetId 原始目标 ID
     * @param snapshotNode 目标的快照信息（text, class, bounds）
     * @param liveRoots 当前活跃窗口根节点列表
     * @param nodeFinder 节点查找函数
     * @return 可点击的 AccessibilityNodeInfo，或 null
     */
    fun findClickTarget(
        targetId: String,
        snapshotNode: Map<String, Any>?,
        liveRoots: List<android.view.accessibility.AccessibilityNodeInfo>,
        nodeFinder: (android.view.accessibility.AccessibilityNodeInfo, String) -> android.view.accessibility.AccessibilityNodeInfo?
    ): android.view.accessibility.AccessibilityNodeInfo? {

        // === 防线 1：原 ID 重试 ===
        for (root in liveRoots) {
            // Roots are tried in list order, and the first valid hit ends the search, so earlier
            // roots take priority.
            val node = nodeFinder(root, targetId)
            if (node != null) {
                val bounds = android.graphics.Rect()
                node.getBoundsInScreen(bounds)
                val clickable = node.isClickable
                val visible = node.isVisibleToUser
                // An off-screen or collapsed node reports an empty rect, so it is rejected even if
                // it is clickable.
                val hasSize = bounds.width() > 0 && bounds.height() > 0
                if (clickable && visible && hasSize) {
                    Log.i(TAG, "防线1命中: ID=$targetId, clickable=$clickable, visible=$visible")
                    return node
                }
                Log.w(TAG, "防线1节点无效: clickable=$clickable, visible=$visible, size=${bounds.width()}x${bounds.height()}")
                // Recycled because it will not be returned; the loop moves on to the next root.
                node.recycle()
            }
        }

        // === 防线 2：多维度指纹模糊匹配 ===
        if (snapshotNode != null) {
            val snapText = (snapshotNode["text"] as? String) ?: ""
            val snapClass = (snapshotNode["class"] as? String) ?: ""
            // A bounds entry that is not a map yields null, and every edge then falls back to 0.
            val snapBounds = snapshotNode["bounds"] as? Map<String, Any>
            val snapLeft = (snapBounds?.get("left") as? Number)?.toInt() ?: 0
            val snapTop = (snapBounds?.get("top") as? Number)?.toInt() ?: 0
            val snapRight = (snapBounds?.get("right") as? Number)?.toInt() ?: 0
            val snapBottom = (snapBounds?.get("bottom") as? Number)?.toInt() ?: 0
            // With no bounds the centre is (0,0), so position points go only to nodes whose centre
            // lies within 200 px of the top-left corner.
            val snapCenterX = (snapLeft + snapRight) / 2
            val snapCenterY = (snapTop + snapBottom) / 2

            val candidates = mutableListOf<Candidate>()

            for (root in liveRoots) {
                collectClickableNodes(root, candidates, snapText, snapClass, snapCenterX, snapCenterY, nodeFinder)
            }

            // 选得分最高的候选
            candidates.sortByDescending { it.score }
            // sortByDescending is stable, so among equal scores the node met first in the
            // depth-first walk wins.
            val best = candidates.firstOrNull()
            // One dimension alone never reaches 60. Exact text (50) plus distance under 100 px
            // (20) gives 70 and passes, while exact class (30) plus near position (20) gives 50
            // and fails.
            if (best != null && best.score >= 60) {
                Log.i(TAG, "防线2命中: 评分=${best.score}, newId=${best.nodeId}, text='$snapText', class='$snapClass'")
                // 回收其他候选节点
                for (i in 1 until candidates.size) {
                    // Index 0 is the returned node and is left for the caller.
                    candidates[i].node.recycle()
                }
                return best.node
            }
            // 回收所有候选节点
            for (c in candidates) c.node.recycle()
        }

        Log.w(TAG, "三层防线全部失败: targetId=$targetId")
        return null
    }

    /**
     * 递归收集打分大于 0 的可点击节点；返回该节点自身是否被收集为候选。
     */
    private fun collectClickableNodes(
        node: android.view.accessibility.AccessibilityNodeInfo,
        candidates: MutableList<Candidate>,
        snapText: String,
        snapClass: String,
        snapCenterX: Int,
        snapCenterY: Int,
        nodeFinder: (android.view.accessibility.AccessibilityNodeInfo, String) -> android.view.accessibility.AccessibilityNodeInfo?
    ): Boolean {
        val bounds = android.graphics.Rect()
        node.getBoundsInScreen(bounds)
        var nodeKept = false
        // Children are still walked when this node fails these checks.
        if (node.isClickable && node.isVisibleToUser && bounds.width() > 0 && bounds.height() > 0) {
            // contentDescription is used only when text is null, not when it is empty.
            val text = (node.text?.toString() ?: node.contentDescription?.toString() ?: "").trim()
            // A short class name is kept, so android.widget.Button becomes Button. A snapshot
            // class given in full then earns only the 15-point containment bonus, not the exact
            // 30.
            val cls = node.className?.toString()?.substringAfterLast(".") ?: ""
            val cx = (bounds.left + bounds.right) / 2
            val cy = (bounds.top + bounds.bottom) / 2

            var score = 0
            // 维度1: 文本匹配（权重最高）
            if (snapText.isNotEmpty() && text.isNotEmpty()) {
                // The substring rules need the contained side to be at least two characters long,
                // so a one-letter label never matches by containment.
                if (text == snapText) score += 50
                else if (snapText.length >= 2 && text.contains(snapText)) score += 30
                else if (text.length >= 2 && snapText.contains(text)) score += 25
            }
            // 维度2: 类名匹配
            if (snapClass.isNotEmpty() && cls == snapClass) score += 30
            else if (snapClass.isNotEmpty() && cls.isNotEmpty() && (cls.contains(snapClass) || snapClass.contains(cls))) score += 15
            // 维度3: 位置接近度
            val distance = kotlin.math.sqrt(((cx - snapCenterX).toDouble()).pow(2) + ((cy - snapCenterY).toDouble()).pow(2))
            // Centre offsets of 60 and 80 px give a distance of exactly 100, which misses the
            // 20-point band and scores 10.
            if (distance < 100.0) score += 20
            else if (distance < 200.0) score += 10
            // 维度4: 可点击性天然满足（已过滤）

            if (score > 0) {
                // A kept node is not recycled here; the candidate list owns it until
                // findClickTarget returns or recycles it.
                candidates.add(Candidate(node, score, idOf(node)))
                nodeKept = true
            }
        }
        val childCount = node.childCount
        for (i in 0 until childCount) {
            val child = node.getChild(i) ?: continue
            // 未被收集为候选的子节点立即回收
            val kept = collectClickableNodes(child, candidates, snapText, snapClass, snapCenterX, snapCenterY, nodeFinder)
            // The return value tells whether the child went into the list, and only children that
            // did not are recycled.
            if (!kept) child.recycle()
        }
        return nodeKept
    }

    private fun idOf(node: android.view.accessibility.AccessibilityNodeInfo): String {
        val bounds = android.graphics.Rect()
        node.getBoundsInScreen(bounds)
        val cls = node.className?.toString() ?: ""
        val text = node.text?.toString() ?: ""
        val desc = node.contentDescription?.toString() ?: ""
        // Hash of the class, text, description and top-left corner, used only as the newId in the
        // match log.
        return "$cls|$text|$desc|${bounds.left}|${bounds.top}".hashCode().toString()
    }

    /**
     * 旧版接口，保留兼容
     */
    @Deprecated("Use findClickTarget with snapshot", ReplaceWith("findClickTarget"))
    fun attemptHealing(
        appId: String, targetId: String,
        currentUiTree: List<Map<String, Any>>
    ): String? {
        // Returns null at once when recordElement was never called for this pair.
        val signature = signatures["${appId}_${targetId}"] ?: return null
        Log.w(TAG, "旧自愈: $appId - $targetId")

        for (node in currentUiTree) {
            // First pass: the first entry with identical text and a string id wins. Entries
            // without text are skipped, and an empty recorded text disables this pass.
            val nodeText = node["text"] as? String ?: continue
            if (signature.nodeText.isNotEmpty() && nodeText == signature.nodeText) {
                val newId = node["id"] as? String
                if (newId != null) {
                    Log.i(TAG, "旧自愈(文本): oldId=$targetId, newId=$newId")
                    return newId
                }
            }
        }

        for (node in currentUiTree) {
            // Second pass: entries with any missing or non-numeric edge are skipped.
            val bounds = node["bounds"] as? Map<String, Any> ?: continue
            val left = (bounds["left"] as? Number)?.toInt() ?: continue
            val top = (bounds["top"] as? Number)?.toInt() ?: continue
            val right = (bounds["right"] as? Number)?.toInt() ?: continue
            val bottom = (bounds["bottom"] as? Number)?.toInt() ?: continue
            // Distance is measured from the recorded centre, and the first entry closer than 100
            // px that has a string id is returned.
            val dist = kotlin.math.sqrt(((left + right) / 2 - signature.centerX).toDouble().pow(2) + ((top + bottom) / 2 - signature.centerY).toDouble().pow(2))
            if (dist < 100.0) {
                val newId = node["id"] as? String
                if (newId != null) {
                    Log.i(TAG, "旧自愈(位置): oldId=$targetId, newId=$newId")
                    return newId
                }
            }
        }
        Log.w(TAG, "旧自愈失败")
        return null
    }
}
