package com.mellebex.omnitouch2

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.InputMethodManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.LinkedList
import java.util.Random
import java.util.regex.Pattern

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.json.JSONArray

class OmniAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "OmniAccessibility"
        var instance: OmniAccessibilityService? = null

        val APP_PACKAGE_MAP: Map<String, String> get() = AppRegistry.APP_PACKAGE_MAP
    }

    var agentExecutor: AgentExecutor? = null
        private set
    
    @Volatile
    var lastLaunchSuccessTime: Long = 0

    private var lastUITreeExtractionTime: Long = 0
    private val random = Random()
    private val MIN_EXTRACTION_INTERVAL = 500L

    private val _contentChangeEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 64
    )
    val contentChangeEvents: SharedFlow<Unit> = _contentChangeEvents.asSharedFlow()

    var currentApp: String = "unknown"

    // Bounds of password fields seen during the latest tree extraction, masked in the next
    // screenshot. Shared by the extracting thread and the screenshot callback on the main thread.
    private val passwordFieldRects = java.util.concurrent.CopyOnWriteArrayList<Rect>()

    fun dismissPopups(): Boolean {
        val root = rootInActiveWindow ?: return false
        var dismissed = false
        val screenW = resources.displayMetrics.widthPixels
        val screenH = resources.displayMetrics.heightPixels
        val dbg = File(filesDir, "omnitouch_popup_debug.txt")
        logPopup(dbg, "=== dismissPopups START ===")
        try {
            val closeSymbols = listOf("×", "X", "✕", "✖")
            val popupWords = listOf("关闭", "跳过", "知道了", "我知道了", "立即体验", "去逛逛")
            // Right after a launch a rich UI is probably the real app, so blind taps or BACK would leave it
            val graceActive = System.currentTimeMillis() - lastLaunchSuccessTime < 5000
            val nodeCount by lazy { countNodes(root) }
            val symbolCandidates = findNodesByTextPattern(root, closeSymbols)
            for (node in symbolCandidates) {
                if (!node.isClickable) continue
                val rect = Rect()
                node.getBoundsInScreen(rect)
                val w = rect.width()
                val h = rect.height()
                if (h > screenH * 0.12 || w > screenW * 0.30) continue
                Log.i(TAG, "Popup: closing '×' at (${rect.centerX()},${rect.centerY()}) ${w}x${h}")
                logPopup(dbg, "Phase1: closed '×' at (${rect.centerX()},${rect.centerY()})")
                node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                dismissed = true
                break
            }
            if (!dismissed) {
                val imgButtons = findNodesByClass(root, "android.widget.ImageButton")
                for (btn in imgButtons) {
                    val rect = Rect()
                    btn.getBoundsInScreen(rect)
                    if (rect.height() > screenH * 0.10 || rect.width() > screenW * 0.25) continue
                    if (!btn.isClickable) continue
                    Log.i(TAG, "Popup: closing ImageButton at (${rect.centerX()},${rect.centerY()}) ${rect.width()}x${rect.height()}")
                    logPopup(dbg, "Phase1b: closed ImageButton at (${rect.centerX()},${rect.centerY()})")
                    btn.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    dismissed = true
                    break
                }
            }
            if (!dismissed) {
                val textCandidates = findNodesByTextPattern(root, popupWords)
                for (node in textCandidates) {
                    if (!node.isClickable) continue
                    val rect = Rect()
                    node.getBoundsInScreen(rect)
                    if (rect.height() > screenH * 0.10 || rect.width() > screenW * 0.25) continue
                    // Only small controls in the top corners are treated as close buttons
                    if (rect.left < screenW * 0.3 && rect.top < screenH * 0.3 ||
                        rect.right > screenW * 0.6 && rect.top < screenH * 0.3) {
                        Log.i(TAG, "Popup: closing '${node.text}' at (${rect.centerX()},${rect.centerY()})")
                        logPopup(dbg, "Phase2: closed '${node.text}' at (${rect.centerX()},${rect.centerY()})")
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                        dismissed = true
                        break
                    }
                }
            }
            if (!dismissed) {
                val markerNodes = findNodesByTextPattern(root, listOf("红包","优惠券","消费券","福利","限时","大促","新人","满减","秒杀"))
                if (markerNodes.isNotEmpty()) {
                    // Estimate the promotion popup's area from the union of its marker texts plus padding
                    var minL = screenW; var minT = screenH
                    var maxR = 0; var maxB = 0
                    for (mn in markerNodes) {
                        val r = Rect(); mn.getBoundsInScreen(r)
                        if (r.left < minL) minL = r.left
                        if (r.top < minT) minT = r.top
                        if (r.right > maxR) maxR = r.right
                        if (r.bottom > maxB) maxB = r.bottom
                    }
                    val padX = (screenW * 0.15).toInt(); val padY = (screenH * 0.10).toInt()
                    val popupL = (minL - padX).coerceAtLeast(0)
                    val popupT = (minT - padY).coerceAtLeast(0)
                    val popupR = (maxR + padX).coerceAtMost(screenW)
                    val popupB = (maxB + padY).coerceAtMost(screenH)
                    Log.i(TAG, "Popup: markers in area [$popupL,$popupT]-[$popupR,$popupB], searching for close button")
                    logPopup(dbg, "Phase2.5: markers detected, area [$popupL,$popupT]-[$popupR,$popupB]")
                    val closeTarget = searchCloseInArea(root, popupL, popupT, popupR, popupB)
                    if (closeTarget != null) {
                        val cr = Rect(); closeTarget.getBoundsInScreen(cr)
                        Log.i(TAG, "Popup: found close at (${cr.centerX()},${cr.centerY()})")
                        logPopup(dbg, "Phase2.5: close found at (${cr.centerX()},${cr.centerY()})")
                        closeTarget.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                        closeTarget.recycle(); dismissed = true
                        Thread.sleep(400)
                    } else if (graceActive && nodeCount >= 30) {
                        Log.i(TAG, "Popup: no close node found, skipping blind taps (launch grace)")
                        logPopup(dbg, "Phase2.5: SKIPPED blind taps (launch grace)")
                    } else {
                        Log.i(TAG, "Popup: no close node found, layout-relative taps")
                        logPopup(dbg, "Phase2.5: blind taps at bottom-center + corners")
                        val pw = (popupR - popupL).toFloat(); val ph = (popupB - popupT).toFloat()
                        val taps = listOf(
                            Pair(popupL + pw*0.5f, popupT + ph*0.85f),
                            Pair(popupL + pw*0.88f, popupT + ph*0.08f),
                            Pair(popupL + pw*0.12f, popupT + ph*0.08f)
                        )
                        for ((x, y) in taps) { clickAt(x, y); Thread.sleep(80) }
                        dismissed = true
                        Thread.sleep(400)
                    }
                }
            }
            if (!dismissed) {
                if (graceActive && nodeCount >= 30) {
                    Log.i(TAG, "Popup: skipping BACK (launch grace, $nodeCount nodes)")
                    logPopup(dbg, "Phase3: SKIPPED BACK (launch grace, ${nodeCount} nodes)")
                } else {
                    if (graceActive) {
                        Log.i(TAG, "Popup: BACK despite grace (sparse UI: $nodeCount nodes)")
                        logPopup(dbg, "Phase3: BACK despite grace (sparse: $nodeCount nodes)")
                    } else {
                        Log.i(TAG, "Popup: no close button found, pressing BACK")
                        logPopup(dbg, "Phase3: BACK fallback")
                    }
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
                    dismissed = true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Popup dismiss error: ${e.message}")
        } finally { root.recycle() }
        return dismissed
    }
    private fun logPopup(dbg: java.io.File, msg: String) {
        try { dbg.appendText("${System.currentTimeMillis()} $msg\n") } catch (_: Exception) {}
    }

    private fun findNodesByTextPattern(node: AccessibilityNodeInfo, patterns: List<String>): MutableList<AccessibilityNodeInfo> {
        val result = mutableListOf<AccessibilityNodeInfo>()
        val text = node.text?.toString() ?: ""
        val desc = node.contentDescription?.toString() ?: ""
        for (p in patterns) {
            if (text.contains(p) || desc.contains(p)) { result.add(AccessibilityNodeInfo.obtain(node)); break }
        }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { result.addAll(findNodesByTextPattern(it, patterns)); it.recycle() }
        }
        return result
    }

    private fun findNodesByClass(node: AccessibilityNodeInfo, className: String): MutableList<AccessibilityNodeInfo> {
        val result = mutableListOf<AccessibilityNodeInfo>()
        if (node.className?.toString() == className) {
            result.add(AccessibilityNodeInfo.obtain(node))
        }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { result.addAll(findNodesByClass(it, className)); it.recycle() }
        }
        return result
    }

    private fun searchCloseInArea(node: AccessibilityNodeInfo, left: Int, top: Int, right: Int, bottom: Int): AccessibilityNodeInfo? {
        val r = Rect(); node.getBoundsInScreen(r)
        if (r.right < left || r.left > right || r.bottom < top || r.top > bottom) return null
        if (node.isClickable && r.left >= left && r.top >= top && r.right <= right && r.bottom <= bottom) {
            val s = node.text?.toString() ?: ""; val d = node.contentDescription?.toString() ?: ""
            val cls = node.className?.toString() ?: ""
            val isClose = (s.contains("×") || s.contains("X") || s.contains("✕") || s.contains("✖")
                || d.contains("×") || d.contains("X") || d.contains("✕") || d.contains("✖"))
                || cls == "android.widget.ImageButton" && r.height() < (bottom - top) * 0.3 && r.width() < (right - left) * 0.3
                || (s.contains("关闭") || s.contains("跳过") || d.contains("关闭") || d.contains("跳过"))
            if (isClose) return AccessibilityNodeInfo.obtain(node)
        }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { val res = searchCloseInArea(it, left, top, right, bottom); it.recycle(); if (res != null) return res }
        }
        return null
    }
    fun purifyEntranceEnvironment(): Boolean {
        var purified = false
        
        val root = rootInActiveWindow
        if (root != null) {
            try {
                val handled = handleSystemPermissions(root)
                if (handled) {
                    purified = true
                    Thread.sleep(300)
                }
            } finally {
                root.recycle()
            }
        }
        
        if (dismissPopups()) {
            purified = true
            Thread.sleep(400)
        }
        
        // A very sparse tree usually means an overlay hides the app: tap the top-right corners a few times
        for (retry in 1..3) {
            val checkRoot = rootInActiveWindow ?: break
            try {
                val uiSize = countNodes(checkRoot)
                if (uiSize <= 12) {
                    if (retry == 3) {
                        Log.w(TAG, "Purifier: blind clicks exhausted, escalating to Vision snipe")
                        tryVisionSnipePopup()
                        break
                    }
                    Log.i(TAG, "Purifier: UI sparse ($uiSize nodes), blind corner click #$retry")
                    val sw = resources.displayMetrics.widthPixels.toFloat()
                    val sh = resources.displayMetrics.heightPixels.toFloat()
                    val blindPoints = listOf(
                        Pair(sw * 0.90f, sh * 0.12f),
                        Pair(sw * 0.95f, sh * 0.06f),
                        Pair(sw * 0.93f, sh * 0.18f)
                    )
                    for ((bx, by) in blindPoints) {
                        clickAt(bx, by); Thread.sleep(80)
                    }
                    purified = true
                    Thread.sleep(500)
                } else {
                    return purified
                }
            } finally {
                checkRoot.recycle()
            }
        }
        
        return purified
    }

    private fun tryVisionSnipePopup() {
        Log.w(TAG, "Vision snipe: popup survived blind corners, deferring to ReAct")
    }
    
    private fun correctSearchChannel(): Boolean {
        val root = rootInActiveWindow ?: return false
        var hasInstantMode: Boolean = false
        val dbg = File(filesDir, "omnitouch_channel_debug.txt")
        logChannel(dbg, "=== correctSearchChannel START ===")
        try {
            val allNodes = mutableListOf<AccessibilityNodeInfo>()
            flattenTree(root, allNodes)
            val instantModes = listOf("秒送", "闪购", "小时达", "买菜")
            val fullSiteSwitches = listOf("全站", "全部", "搜全站", "综合")

            hasInstantMode = allNodes.any { n ->
                val t = (n.text?.toString() ?: "") + (n.contentDescription?.toString() ?: "")
                instantModes.any { t.contains(it) }
            }
            logChannel(dbg, "  hasInstantMode=$hasInstantMode totalNodes=${allNodes.size}")
            if (!hasInstantMode) { logChannel(dbg, "  SKIP: no instant mode"); return false }

            for (node in allNodes) {
                val t = (node.text?.toString() ?: "") + (node.contentDescription?.toString() ?: "")
                if (fullSiteSwitches.any { t == it || t.contains(it) } && node.isClickable) {
                    logChannel(dbg, "  Pass1: clicking '$t'")
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    Thread.sleep(600)
                    return true
                }
            }
            val selectedInstant = allNodes.firstOrNull { n ->
                val t = n.text?.toString() ?: ""
                instantModes.any { t.contains(it) } &&
                    (n.isSelected || t.contains("已选中"))
            }
            if (selectedInstant != null) {
                logChannel(dbg, "  Pass2: '秒送' is selected, finding sibling tab")
                // Walk up to the clickable tab, then pick a sibling tab that is not an instant mode
                var p = selectedInstant.parent
                while (p != null && !p.isClickable) {
                    val next = p.parent
                    p.recycle()
                    p = next
                }
                if (p != null && p.isClickable) {
                    val parentOfParent = p.parent
                    if (parentOfParent != null) {
                        for (i in 0 until parentOfParent.childCount) {
                            val sibling = parentOfParent.getChild(i)
                            if (sibling != null && sibling.isClickable && sibling != p) {
                                val sibText = (sibling.text?.toString() ?: "") + (sibling.contentDescription?.toString() ?: "")
                                if (!instantModes.any { sibText.contains(it) }) {
                                    logChannel(dbg, "  Pass2: clicking sibling '${sibText.take(20)}'")
                                    sibling.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                                    sibling.recycle()
                                    p.recycle()
                                    parentOfParent.recycle()
                                    Thread.sleep(600)
                                    return true
                                }
                            }
                            sibling?.recycle()
                        }
                        parentOfParent.recycle()
                    }
                    p.recycle()
                }
                logChannel(dbg, "  Pass2: no suitable sibling found")
            }
            return false
        } catch (e: Exception) { Log.w(TAG, "Channel correct error: ${e.message}"); return false }
        finally { root.recycle() }
    }
    private fun logChannel(dbg: java.io.File, msg: String) {
        try { dbg.appendText("${System.currentTimeMillis()} $msg\n") } catch (_: Exception) {}
    }

    private fun flattenTree(node: AccessibilityNodeInfo, out: MutableList<AccessibilityNodeInfo>) {
        out.add(AccessibilityNodeInfo.obtain(node))
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { flattenTree(it, out); it.recycle() }
        }
    }

    private fun countNodes(root: AccessibilityNodeInfo): Int {
        var count = 1
        for (i in 0 until root.childCount) {
            root.getChild(i)?.let { count += countNodes(it); it.recycle() }
        }
        return count
    }
    
    fun handleSystemPermissions(root: AccessibilityNodeInfo): Boolean {
        val allowTexts = listOf("允许", "始终允许", "同意")
        for (text in allowTexts) {
            val nodes = findNodesByExactText(root, text)
            for (node in nodes) {
                if (node.isClickable) {
                    Log.i(TAG, "Entrance Purifier: auto-click system permission '$text'")
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    node.recycle()
                    return true
                }
                node.recycle()
            }
        }
        return false
    }
    
    private fun findNodesByExactText(node: AccessibilityNodeInfo, text: String): MutableList<AccessibilityNodeInfo> {
        val result = mutableListOf<AccessibilityNodeInfo>()
        
        if (node.text?.toString() == text || node.contentDescription?.toString() == text) {
            result.add(AccessibilityNodeInfo.obtain(node))
        }
        
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let {
                result.addAll(findNodesByExactText(it, text))
                it.recycle()
            }
        }
        
        return result
    }
    
    private fun findNodesByDescPattern(node: AccessibilityNodeInfo, patterns: List<String>, outList: MutableList<AccessibilityNodeInfo>) {
        val desc = node.contentDescription?.toString() ?: ""
        if (desc.isNotBlank() && patterns.any { desc.contains(it) }) {
            outList.add(AccessibilityNodeInfo.obtain(node))
        }
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { findNodesByDescPattern(it, patterns, outList); it.recycle() }
        }
    }

    fun resolveAppPackage(goal: String): String? {
        if (goal.contains(".") && !goal.contains(" ")) {
            return goal
        }
        for ((name, pkg) in APP_PACKAGE_MAP) {
            if (goal.contains(name)) {
                Log.i(TAG, "应用路由: 匹配到应用名 '$name' -> 包名 '$pkg'")
                return pkg
            }
        }
        for ((name, pkg) in APP_PACKAGE_MAP) {
            val shortName = name.take(2)
            if (goal.contains(shortName)) {
                Log.i(TAG, "应用路由: 模糊匹配 '$shortName' -> '$pkg'")
                return pkg
            }
        }
        Log.w(TAG, "应用路由: 无法从指令中解析应用: $goal")
        return null
    }

    fun launchApp(packageName: String): Pair<Boolean, String?> {
        Log.i(TAG, "=== 跨应用启动: $packageName ===")
        try {
            val pm = packageManager
            val launchIntent = pm.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                startActivity(launchIntent)
                Log.i(TAG, "Intent启动应用成功: $packageName")
                Thread.sleep(2000)
                waitForAppForeground(packageName, 5000L)
                return Pair(true, null)
            }
            val errorMsg = "系统找不到包名为 $packageName 的应用，可能未安装或无权限查询。"
            Log.w(TAG, errorMsg)
            return Pair(false, errorMsg)
        } catch (e: Exception) {
            val errorMsg = "启动失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            return Pair(false, errorMsg)
        }
    }

    private fun waitForAppForeground(targetPackage: String, timeoutMs: Long) {
        val startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            val root = rootInActiveWindow
            if (root != null) {
                val currentPkg = root.packageName?.toString() ?: ""
                if (currentPkg == targetPackage) {
                    Log.i(TAG, "应用已出现在前台: $targetPackage (等待 ${System.currentTimeMillis() - startTime}ms)")
                    root.recycle()
                    return
                }
                root.recycle()
            }
            Thread.sleep(300)
        }
        Log.w(TAG, "等待应用前台超时: $targetPackage")
    }

    fun isAppInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        NetworkClient.appContext = applicationContext
        if (agentExecutor == null) {
            agentExecutor = AgentExecutor(this, NetworkClient(), TTSManager(this))
        }
        MemoryBank.init(this)
        ReflexCache.init(this)
        SequenceReflexCache.init(this)
        GhostAppProfiler.init(this)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        if (instance == null) instance = this
        Log.i(TAG, "OmniAccessibilityService connected")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            currentApp = event.packageName?.toString() ?: "unknown"
            Log.d(TAG, "App changed to: $currentApp")
            if (currentApp == "com.hihonor.systemmanager") {
                Log.i(TAG, "Honor systemmanager detected, auto-clicking '允许' after 500ms...")
                val mainHandler = Handler(mainLooper)
                mainHandler.postDelayed({
                    val root = rootInActiveWindow
                    if (root != null) {
                        val handled = handleSystemPermissions(root)
                        Log.i(TAG, "Honor auto-allow: $handled")
                        root.recycle()
                    }
                }, 500)
            }
        }
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            val pkg = event.packageName?.toString() ?: ""
            // Keyboard and own-app changes are not reported as content changes
            if (pkg.isNotEmpty()
                && !pkg.contains("inputmethod", true)
                && !pkg.contains(".ime.", true)
                && !pkg.contains("omnitouch", true)) {
                _contentChangeEvents.tryEmit(Unit)
            }
        }
    }

    override fun onInterrupt() {}

    fun extractCompressedUITree(): List<Map<String, Any>> {
        val currentTime = System.currentTimeMillis()

        if (currentTime - lastUITreeExtractionTime < MIN_EXTRACTION_INTERVAL) {
            return emptyList()
        }
        lastUITreeExtractionTime = currentTime

        val rawRoot = rootInActiveWindow
        if (rawRoot != null) {
            try {
                val pkg = rawRoot.packageName?.toString() ?: ""
                val children = rawRoot.childCount
                val isGhost = GhostAppProfiler.isGhost(pkg) || pkg.contains("hiboard") || pkg.contains("systemui")
                // Some windows expose an almost empty tree until the UI is nudged by opening and closing the shade
                if (isGhost && children <= 1) {
                    Log.w(TAG, "Defibrillator: ghost ($pkg, $children children) → shaking UI tree awake")
                    try {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
                        Thread.sleep(150)
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
                        Thread.sleep(400)
                    } catch (_: Exception) {}
                }
            } finally {
                rawRoot.recycle()
            }
        }

        val rootNodes = getTargetAppRoots()
        val allNodes = mutableListOf<Map<String, Any>>()
        passwordFieldRects.clear()
        
        for (root in rootNodes) {
            allNodes.addAll(traverseNode(root))
            root.recycle()
        }
        
        return compressUITree(allNodes)
    }
    
    fun extractUITreeWithStats(): Map<String, Any> {
        val rootNodes = getTargetAppRoots()
        if (rootNodes.isEmpty()) {
            Log.w(TAG, "无法获取根节点")
            performScroll("DOWN")
            return mapOf("error" to "No root node")
        }

        val allNodes = mutableListOf<Map<String, Any>>()
        var targetPackage = "unknown"
        passwordFieldRects.clear()

        for (root in rootNodes) {
            targetPackage = root.packageName?.toString() ?: targetPackage
            allNodes.addAll(traverseNode(root))
            root.recycle()
        }

        val compressedNodes = compressUITree(allNodes)

        Log.i(TAG, "多窗口合并: 窗口数=${rootNodes.size}, 最终节点数=${compressedNodes.size}")

        return mapOf(
            "nodes" to compressedNodes,
            "packageName" to targetPackage,
            "stats" to mapOf(
                "total_processed" to allNodes.size,
                "total_sent" to compressedNodes.size,
                "current_app" to targetPackage
            )
        )
    }

    fun getTargetAppRoots(): List<AccessibilityNodeInfo> {
        val result = mutableListOf<AccessibilityNodeInfo>()
        try {
            val allWindows = windows ?: return result.also {
                rootInActiveWindow?.let { it1 -> result.add(it1) }
            }
            if (allWindows.isEmpty()) {
                rootInActiveWindow?.let { result.add(it) }
                return result
            }
            // The foreground app is the focused/active window that is neither this app nor the system UI
            var activePackage = ""
            for (window in allWindows) {
                if (window.isFocused || window.isActive) {
                    val root = try { window.root } catch (_: Exception) { null } ?: continue
                    val pkg = root.packageName?.toString() ?: ""
                    if (pkg != "com.mellebex.omnitouch2" && pkg != "com.android.systemui" && pkg.isNotEmpty()) {
                        activePackage = pkg
                        root.recycle()
                        break
                    }
                    root.recycle()
                }
            }
            if (activePackage.isEmpty()) {
                rootInActiveWindow?.let { result.add(it) }
                return result
            }
            for (window in allWindows) {
                val root = try { window.root } catch (_: Exception) { null } ?: continue
                val type = window.type
                val pkg = root.packageName?.toString()
                if ( type != AccessibilityWindowInfo.TYPE_INPUT_METHOD && pkg == activePackage ) {
                    result.add(root)
                } else {
                    root.recycle()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取多窗口根节点失败", e)
        }
        return result
    }
    
    private fun traverseNode(
        node: AccessibilityNodeInfo,
    ): List<Map<String, Any>> {
        val result = mutableListOf<Map<String, Any>>()
        
        val rect = Rect()
        node.getBoundsInScreen(rect)
        
        val nodeId = generateStableId(node, rect)
        
        val nodeMap = mutableMapOf<String, Any>()
        
        nodeMap["id"] = nodeId
        
        nodeMap["class"] = node.className?.toString()?.substringAfterLast(".") ?: ""
        
        val rawText = node.text?.toString()?.trim() ?: ""
        val contentDesc = node.contentDescription?.toString()?.trim() ?: ""
        val text = if (rawText.isNotEmpty()) rawText else contentDesc
        
        val isPasswordField = node.isPassword ||
            ((node.className?.contains("EditText") == true) &&
                (node.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) ==
                (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD))
        if (isPasswordField) {
            passwordFieldRects.add(Rect(rect))
            nodeMap["text"] = "[PROTECTED]"
        } else {
            nodeMap["text"] = desensitizeText(text)
        }
        nodeMap["isPassword"] = isPasswordField
        
        nodeMap["bounds"] = mapOf(
            "left" to rect.left,
            "top" to rect.top,
            "right" to rect.right,
            "bottom" to rect.bottom
        )
        
        nodeMap["clickable"] = node.isClickable
        nodeMap["focusable"] = node.isFocusable
        nodeMap["enabled"] = node.isEnabled
        nodeMap["visible"] = node.isVisibleToUser
        nodeMap["checkable"] = node.isCheckable
        nodeMap["checked"] = node.isChecked
        nodeMap["scrollable"] = node.isScrollable
        nodeMap["longClickable"] = node.isLongClickable
        
        val centerX = (rect.left + rect.right) / 2
        val centerY = (rect.top + rect.bottom) / 2
        nodeMap["center"] = mapOf("x" to centerX, "y" to centerY)
        
        val width = rect.right - rect.left
        val height = rect.bottom - rect.top
        nodeMap["size"] = mapOf("width" to width, "height" to height)

        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { childNode ->
                result.addAll(traverseNode(childNode))
                childNode.recycle()
            }
        }
        
        if (isValuableNode(node, rect, text)) {
            result.add(nodeMap)
        }
        
        return result
    }
    
    fun generateStableId(
        node: AccessibilityNodeInfo, 
        rect: Rect
    ): String {
        val className = node.className?.toString() ?: ""
        val text = node.text?.toString() ?: ""
        val desc = node.contentDescription?.toString() ?: ""
        
        val raw = "$className|$text|$desc|${rect.left}|${rect.top}"
        
        val hash = raw.hashCode()
        val positiveHash = if (hash < 0) -hash else hash
        return "node_${positiveHash}"
    }
    
    fun generateStableId(node: AccessibilityNodeInfo): String {
        val rect = Rect()
        node.getBoundsInScreen(rect)
        return generateStableId(node, rect)
    }
    
    // Masks phone numbers, ID card numbers, bank card numbers and 6-digit codes
    private fun desensitizeText(text: String): String {
        if (text.isEmpty()) return ""
        
        var desensitized = text
        
        val phonePattern = Pattern.compile("\\b1[3-9]\\d{9}\\b")
        desensitized = phonePattern.matcher(desensitized).replaceAll("***********")
        
        val idPattern = Pattern.compile("\\b[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]\\b")
        desensitized = idPattern.matcher(desensitized).replaceAll("******************")
        
        val bankPattern = Pattern.compile("\\b\\d{16,19}\\b")
        desensitized = bankPattern.matcher(desensitized).replaceAll("*******************")
        
        val codePattern = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)")
        desensitized = codePattern.matcher(desensitized).replaceAll("******")
        
        return desensitized
    }
    
    private fun isValuableNode(node: AccessibilityNodeInfo, rect: Rect, text: String): Boolean {
        if (!node.isVisibleToUser) return false
        
        val width = rect.right - rect.left
        val height = rect.bottom - rect.top
        if (width < 10 || height < 10) return false
        
        if (rect.right <= 0 || rect.bottom <= 0 || rect.left >= resources.displayMetrics.widthPixels ||
            rect.top >= resources.displayMetrics.heightPixels) {
            return false
        }
        
        val hasInteraction = node.isClickable || 
                            node.isFocusable || 
                            node.isCheckable || 
                            node.isScrollable || 
                            node.isLongClickable
        
        val className = node.className
        val isImportantView = className?.contains("Button") == true ||
                             className?.contains("EditText") == true ||
                             className?.contains("CheckBox") == true ||
                             className?.contains("RadioButton") == true ||
                             className?.contains("Switch") == true
        
        val hasMeaningfulText = text.trim().let { 
            it.length > 1 && !it.matches(Regex("^[\\s.,!?;:]*$"))
        }

        val hasReallyMeaningfulText = hasMeaningfulText && text.trim().let {
            it.length > 3 && !it.matches(Regex("^[0-9\\s.,!?;:]*$"))
        }
        
        val isPureContainer = className?.toString()?.let { cls ->
            (cls.contains("Layout") || cls.contains("ViewGroup")) &&
            !hasInteraction && !hasMeaningfulText && node.contentDescription == null
        } ?: false
        
        val isUselessFrameLayout = className?.toString()?.let { cls ->
            cls == "android.widget.FrameLayout" && !hasInteraction && !hasMeaningfulText && node.contentDescription == null
        } ?: false
        
        return when {
            hasInteraction -> true
            
            isImportantView -> true
            
            hasReallyMeaningfulText && className?.contains("TextView") == true -> {
                !isPureContainer && !isUselessFrameLayout
            }
            
            className?.toString()?.let { cls ->
                cls.contains("ImageView") && (hasInteraction || node.contentDescription != null)
            } ?: false -> true
            
            else -> false
        } && !isPureContainer && !isUselessFrameLayout
    }
    
    private fun compressUITree(nodes: List<Map<String, Any>>): List<Map<String, Any>> {
        if (nodes.isEmpty()) return emptyList()
        
        val filtered = mutableListOf<Map<String, Any>>()
        val seenIds = mutableSetOf<String>()
        
        nodes.forEach { node ->
            val nodeId = node["id"] as? String ?: return@forEach
            if (nodeId in seenIds) return@forEach
            
            val className = node["class"] as? String ?: ""
            val text = node["text"] as? String ?: ""
            val clickable = node["clickable"] as? Boolean == true
            val scrollable = node["scrollable"] as? Boolean == true
            val hasInteraction = clickable || scrollable || node["focusable"] as? Boolean == true
            val isImportantView = className.contains("Button") || className.contains("EditText") ||
                            className.contains("CheckBox") || className.contains("RadioButton") ||
                            className.contains("Switch")
            val trimmedText = text.trim()
            val hasMeaningfulText = trimmedText.length > 3 && !trimmedText.matches(Regex("^[0-9\\s.,!?;:]*$"))
            val isImageView = className.contains("ImageView")
            
            val isValuable = (hasInteraction && !isImageView) || isImportantView ||
                            (hasMeaningfulText && className.contains("TextView")) ||
                            (isImageView && text.isNotEmpty())
            
            if (isValuable) {
                seenIds.add(nodeId)
                filtered.add(node)
            }
        }
        
        val scored = filtered.sortedWith(NodeScoreComparator())
        val topN = 50
        Log.i(TAG, "UI压缩: ${scored.size}个有价值节点 → top $topN")
        
        return scored.take(topN).map { node ->
            val lean = mutableMapOf<String, Any>()
            lean["id"] = node["id"] ?: "unknown"
            lean["text"] = node["text"] ?: ""
            val nClass = node["class"] as? String ?: ""
            lean["type"] = when {
                nClass.contains("Button") -> "button"
                nClass.contains("EditText") -> "input"
                nClass.contains("ImageView") -> "image"
                else -> "view"
            }
            if (node["clickable"] == true) lean["clickable"] = true
            if (node["scrollable"] == true) lean["scrollable"] = true
            val bounds = node["bounds"] as? Map<String, Int>
            if (bounds != null) {
                lean["rect"] = listOf(bounds["left"] ?: 0, bounds["top"] ?: 0, bounds["right"] ?: 0, bounds["bottom"] ?: 0)
            }
            lean
        }
    }
    
    fun getCompressedUITreeJson(): String {
        val compressedTree = extractCompressedUITree()
        return JSONArray(compressedTree).toString()
    }
    
    fun clickNode(nodeId: String, snapshotNode: Map<String, Any>? = null): Boolean {
        Log.i(TAG, "=== REAL CLICK ===")
        Log.i(TAG, "Target node: $nodeId")

        val rootNodes = getTargetAppRoots()
        if (rootNodes.isEmpty()) return false

        val targetNode = SelfHealingEngine.findClickTarget(nodeId, snapshotNode, rootNodes, ::findNodeById)
        if (targetNode == null) {
            Log.w(TAG, "三层防线全部失败: $nodeId")
            return false
        }

        val bounds = Rect(); targetNode.getBoundsInScreen(bounds)
        val targetText = targetNode.text?.toString() ?: targetNode.contentDescription?.toString() ?: ""
        val targetCls = targetNode.className?.toString()?.substringAfterLast(".") ?: ""
        SelfHealingEngine.recordElement(currentApp, nodeId, targetText, targetCls, bounds.left, bounds.top, bounds.right, bounds.bottom)

        var success = false
        
        if (targetNode.isClickable) {
            success = targetNode.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            Log.i(TAG, "ACTION_CLICK 结果: $success")
        }
        
        if (!success) {
            success = ActionModule.clickNode(targetNode, this)
        }
        
        targetNode.recycle()
        return success
    }

    // Taps with a small random offset and delay so the tap looks less mechanical
    fun clickAt(x: Float, y: Float): Boolean {
        val rng = Random()
        val jx = x + (rng.nextGaussian() * 4.0).toInt().coerceIn(-8, 8)
        val jy = y + (rng.nextGaussian() * 4.0).toInt().coerceIn(-8, 8)
        Log.i(TAG, "坐标点击: ($x, $y) → jitter ($jx, $jy)")
        Thread.sleep((40 + rng.nextInt(80)).toLong())
        val path = Path().apply { moveTo(jx, jy) }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, 200))
            .build()
        val result = dispatchGesture(gesture, null, null)
        Log.i(TAG, "坐标点击结果: $result")
        return result
    }

    fun doubleClickAt(x: Float, y: Float): Boolean {
        val rng = Random()
        val jx = x + (rng.nextGaussian() * 4.0).toInt().coerceIn(-8, 8)
        val jy = y + (rng.nextGaussian() * 4.0).toInt().coerceIn(-8, 8)
        Log.i(TAG, "双击: ($x, $y) → jitter ($jx, $jy)")
        
        val path1 = Path().apply { moveTo(jx, jy) }
        val gesture1 = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path1, 0, 200)).build()
        dispatchGesture(gesture1, null, null)
        
        Thread.sleep((100 + rng.nextInt(50)).toLong())
        
        val gesture2 = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path1, 0, 200)).build()
        val result = dispatchGesture(gesture2, null, null)
        Log.i(TAG, "双击结果: $result")
        return result
    }
    
    fun clickNodeCenter(nodeId: String): Boolean {
        val rootNodes = getTargetAppRoots()
        if (rootNodes.isEmpty()) return false
        
        var node: AccessibilityNodeInfo? = null
        for (root in rootNodes) {
            node = findNodeById(root, nodeId)
            if (node != null) break
        }

        if (node == null) return false
        
        val rect = Rect()
        node.getBoundsInScreen(rect)
        val x = rect.centerX().toFloat()
        val y = rect.centerY().toFloat()
        
        node.recycle()
        return doubleClickAt(x, y)
    }
    
    fun findNodeBoundsById(targetId: String): android.graphics.Rect? {
        val root = rootInActiveWindow ?: return null
        try {
            val node = findNodeById(root, targetId) ?: return null
            val rect = Rect()
            node.getBoundsInScreen(rect)
            node.recycle()
            return rect
        } finally {
            root.recycle()
        }
    }

    fun findNodeById(
        node: AccessibilityNodeInfo,
        targetId: String
    ): AccessibilityNodeInfo? {
        val rect = Rect()
        node.getBoundsInScreen(rect)
        val currentNodeId = generateStableId(node, rect)
        
        if (currentNodeId == targetId) {
            return node
        }
        
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { childNode ->
                val result = findNodeById(childNode, targetId)
                // A matching child is itself the result and is returned unrecycled
                if (result !== childNode) childNode.recycle()
                if (result != null) return result
            }
        }
        
        return null
    }
    
    fun inputText(nodeId: String, text: String): Boolean {
        val dbg = java.io.File(filesDir, "omnitouch_input_debug.txt")
        logInput(dbg, "=== INPUT: '$text' nodeId='$nodeId' ===")

        var targetNode: AccessibilityNodeInfo? = null
        for (attempt in 1..3) {
            targetNode = resolveTargetNode(nodeId)
            if (targetNode != null) break
            if (attempt < 3) Thread.sleep(400)
        }

        if (targetNode != null) {
            logInput(dbg, "  targetNode: class=${targetNode.className} editable=${targetNode.isEditable}")
            val ok = ActionModule.inputText(targetNode, text, this)
            targetNode.recycle()
            if (ok) { logInput(dbg, "  OK"); return true }
            logInput(dbg, "  FAIL")
        } else {
            logInput(dbg, "  FAIL: no target node")
        }

        if (isKeyboardVisible()) {
            val ok = tryClipboardPaste(text)
            logInput(dbg, "  clipboard fallback: $ok")
            return ok
        }

        logInput(dbg, "  FALLBACK: scan UI tree for editable node → tap → paste")
        val fbOk = focusAndPaste(text)
        logInput(dbg, "  focus-and-paste fallback: $fbOk")
        return fbOk
    }
    private fun logInput(dbg: java.io.File, msg: String) {
        try { dbg.appendText("${System.currentTimeMillis()} $msg\n") } catch (_: Exception) {}
    }

    private fun focusAndPaste(text: String): Boolean {
        val appRoots = getTargetAppRoots()
        for (root in appRoots) {
            try {
                val editNode = findAnyEditText(root) ?: continue
                val rect = Rect()
                editNode.getBoundsInScreen(rect)
                val cx = rect.centerX().toFloat()
                val cy = rect.centerY().toFloat()
                editNode.recycle()
                if (rect.width() > 0 && rect.height() > 0 && cx > 0 && cy > 0) {
                    Log.i(TAG, "FocusAndPaste: tap editable at ($cx, $cy) bounds=$rect")
                    clickAt(cx, cy)
                    // Wait up to 2s for the keyboard to show before pasting
                    val deadline = System.currentTimeMillis() + 2000
                    var kbReady = false
                    while (System.currentTimeMillis() < deadline) {
                        Thread.sleep(150)
                        if (isKeyboardVisible()) { kbReady = true; break }
                    }
                    if (!kbReady) {
                        Log.w(TAG, "FocusAndPaste: keyboard never appeared")
                        return false
                    }
                    val pasteOk = tryClipboardPaste(text)
                    Log.i(TAG, "FocusAndPaste: paste result=$pasteOk")
                    return pasteOk
                }
            } finally { try { root.recycle() } catch (_: Exception) {} }
        }
        Log.w(TAG, "FocusAndPaste: no editable node in tree")
        return false
    }

    private fun resolveTargetNode(nodeId: String): AccessibilityNodeInfo? {
        if (nodeId.isNotEmpty()) {
            val rootNodes = getTargetAppRoots()
            for (root in rootNodes) {
                val node = findNodeById(root, nodeId)
                root.recycle()
                if (node != null) return node
            }
        }
        val appRoots = getTargetAppRoots()
        for (root in appRoots) {
            val found = findAnyEditText(root)
            root.recycle()
            if (found != null) return found
        }
        return null
    }

    private fun findAnyEditText(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val cls = node.className?.toString() ?: ""
        if (cls.contains("EditText") && node.isEnabled) {
            if (isVoiceButton(node)) return null
            return AccessibilityNodeInfo.obtain(node)
        }
        if (node.isEditable && node.isEnabled) {
            if (isVoiceButton(node)) return null
            return AccessibilityNodeInfo.obtain(node)
        }
        // Custom search boxes: input-like class or editable, with a search/edit/input resource id
        val hint = node.viewIdResourceName ?: ""
        val cn = node.className?.toString() ?: ""
        if ((hint.isNotBlank() && node.isEnabled && (node.isEditable || cn.contains("Edit") || cn.contains("Search"))
            && (hint.lowercase().contains("search") || hint.lowercase().contains("edit") || hint.lowercase().contains("input")))) {
            if (isVoiceButton(node)) return null
            return AccessibilityNodeInfo.obtain(node)
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findAnyEditText(child)
            child.recycle()
            if (found != null) return found
        }
        return null
    }

    private fun isVoiceButton(node: AccessibilityNodeInfo): Boolean {
        val desc = node.contentDescription?.toString()?.lowercase() ?: ""
        val text = node.text?.toString()?.lowercase() ?: ""
        val combined = "$desc $text"
        val voiceKeywords = listOf("语音", "voice", "microphone", "麦克风", "话筒", "mic", "录音", "说话")
        if (voiceKeywords.any { it in combined }) {
            Log.i(TAG, "Skipping voice button: $desc / $text")
            return true
        }
        return false
    }

    @Suppress("DEPRECATION")
    private fun tryClipboardPaste(text: String): Boolean {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("omni_input", text))
            Thread.sleep(150)

            val root = rootInActiveWindow
            if (root != null) {
                try {
                    for (attempt in 1..4) {
                        val target = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                        if (target == null) {
                            Thread.sleep(400); continue
                        }
                        val ok = target.performAction(AccessibilityNodeInfo.ACTION_PASTE)
                        Log.i(TAG, "Clipboard ACTION_PASTE[attempt $attempt]: $ok")
                        target.recycle()
                        if (ok) return true
                        Thread.sleep(400)
                    }
                } finally { root.recycle() }
            }

            val appRoots = getTargetAppRoots()
            for (appRoot in appRoots) {
                try {
                    val editNode = findAnyEditText(appRoot) ?: continue
                    val ok = editNode.performAction(AccessibilityNodeInfo.ACTION_PASTE)
                    Log.i(TAG, "Clipboard EDIT_PASTE: $ok")
                    editNode.recycle()
                    if (ok) return true
                } finally { appRoot.recycle() }
            }

            // Last resort: KEYCODE_PASTE then KEYCODE_ENTER through the shell
            val proc = Runtime.getRuntime().exec(arrayOf("sh", "-c",
                "input keyevent 279 && sleep 0.3 && input keyevent 66"))
            val outThread = Thread { proc.inputStream.bufferedReader().use { br -> br.readLine() } }
            val errThread = Thread { proc.errorStream.bufferedReader().use { br -> br.readLine() } }
            outThread.start()
            errThread.start()
            var exitCode = -1
            try { exitCode = proc.waitFor() } catch (_: InterruptedException) {}
            Log.i(TAG, "Clipboard shell paste exit=$exitCode")
            return exitCode == 0
        } catch (e: Exception) {
            Log.e(TAG, "Clipboard paste failed", e)
            return false
        }
    }
    fun performScroll(direction: String): Boolean {
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        return ActionModule.performScrollByDirection(direction, screenWidth, screenHeight, this)
    }
    
    fun performBack(): Boolean {
        Log.i(TAG, "Performing BACK")
        return performGlobalAction(GLOBAL_ACTION_BACK)
    }
    
    fun performHome(): Boolean {
        Log.i(TAG, "Performing HOME")
        return performGlobalAction(GLOBAL_ACTION_HOME)
    }

    fun performEnter(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("input keyevent 66")
            process.waitFor()
            val ok = process.exitValue() == 0
            if (!ok) Log.w(TAG, "performEnter: shell keyevent 66 failed (expected on Honor)")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "performEnter failed: ${e.message}")
            false
        }
    }
    fun performSearchKey(): Boolean = performSearchKeyDetailed().success

    data class SearchKeyResult(val success: Boolean, val method: String, val spotX: Float? = null, val spotY: Float? = null)

    // Taps near the bottom-right corner (where the IME search/enter key usually is) and treats a hidden keyboard as success
    fun performSearchKeyDetailed(): SearchKeyResult {
        return try {
            val spotX = resources.displayMetrics.widthPixels - 60f
            val spotY = resources.displayMetrics.heightPixels - 60f
            Log.i(TAG, "performSearchKey: blind bottom-right at ($spotX, $spotY)")
            val gb = GestureDescription.Builder()
            val path = Path().apply { moveTo(spotX, spotY) }
            gb.addStroke(GestureDescription.StrokeDescription(path, 0, 1))
            dispatchGesture(gb.build(), null, null)
            var waited = 0L
            var ok = false
            while (waited < 2500L) {
                Thread.sleep(200); waited += 200
                if (!isKeyboardVisible()) { ok = true; break }
            }
            Log.i(TAG, "performSearchKey: done, keyboardDismissed=$ok (waited ${waited}ms)")
            SearchKeyResult(ok, if (ok) "blind_bottom_right" else "blind_failed", spotX, spotY)
        } catch (e: Exception) {
            Log.w(TAG, "performSearchKey failed: ${e.message}")
            SearchKeyResult(false, "none")
        }
    }

    fun performRecentApps(): Boolean = performGlobalAction(GLOBAL_ACTION_RECENTS)
    fun performNotifications(): Boolean = performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
    fun isKeyboardPackage(pkg: String): Boolean {
        val p = pkg.lowercase()
        return p.contains("inputmethod") || p.contains("keyboard") ||
               p.contains(".ime.") || p.contains(".input_") ||
               p.contains("sogou") || p.contains("sohu") ||
               p.contains("gboard") || p.contains("swiftkey") ||
               p.contains("baidu.input") || p.contains("touchpal") ||
               p.contains("iflytek.input")
    }

    fun isKeyboardVisible(): Boolean {
        try {
            val w = windows
            if (w != null) {
                for (window in w) {
                    val type = window.type
                    if (type == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                        Log.d(TAG, "键盘检测: 窗口类型=IME")
                        return true
                    }
                }
            }
        } catch (_: Exception) {}
        
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            if (imm?.isAcceptingText == true) {
                Log.d(TAG, "键盘检测: IME accepting text")
                return true
            }
        } catch (_: Exception) {}
        
        try {
            val root = rootInActiveWindow
            if (root != null) {
                val pkg = root.packageName?.toString() ?: ""
                root.recycle()
                if (pkg.contains("inputmethod") || pkg.contains(".ime.") || pkg.contains(".input_")) {
                    Log.d(TAG, "键盘检测: 焦点包=$pkg")
                    return true
                }
                root.recycle()
            }
        } catch (_: Exception) {}

        // A focused window much shorter than the screen suggests the keyboard is covering the rest
        try {
            val root = rootInActiveWindow
            if (root != null) {
                val rect = Rect()
                root.getBoundsInScreen(rect)
                root.recycle()
                val screenH = resources.displayMetrics.heightPixels.toFloat()
                val windowH = rect.height().toFloat()
                if (windowH > 0 && screenH > 0 && windowH / screenH < 0.75f) {
                    Log.d(TAG, "键盘检测: 窗口高度=${(windowH/screenH*100).toInt()}%% 屏幕")
                    return true
                }
            }
        } catch (_: Exception) {}

        return false
    }

    fun dismissSystemDialog() {
        Log.i(TAG, "检测到系统弹窗，尝试自动关闭...")
        val root = rootInActiveWindow
        if (root == null) {
            windows?.forEach { window -> window.root?.let { r -> findAndClickAllow(r); r.recycle() } }
            return
        }
        try { findAndClickAllow(root) } finally { root.recycle() }
    }
    
    private fun findAndClickAllow(node: AccessibilityNodeInfo) {
        val allowKeywords = listOf("允许", "始终允许", "确定", "Allow", "OK", "Yes")
        val queue = LinkedList<AccessibilityNodeInfo>()
        queue.add(node)
        while (queue.isNotEmpty()) {
            val n = queue.removeFirst()
            val text = n.text?.toString() ?: ""
            val desc = n.contentDescription?.toString() ?: ""
            if (allowKeywords.any { it.equals(text, ignoreCase = true) || it.equals(desc, ignoreCase = true) } &&
                n.isClickable) {
                Log.i(TAG, "自动点击弹窗按钮: $text")
                n.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                return
            }
            for (i in 0 until n.childCount) n.getChild(i)?.let { queue.add(it) }
        }
    }
    
    fun captureScreenshotAsBase64(callback: (String?) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            takeScreenshot(
                Display.DEFAULT_DISPLAY,
                mainExecutor,
                object : TakeScreenshotCallback {
                    override fun onSuccess(screenshot: ScreenshotResult) {
                        try {
                            val srcBitmap = Bitmap.wrapHardwareBuffer(
                                screenshot.hardwareBuffer,
                                screenshot.colorSpace
                            )
                            if (srcBitmap != null) {
                                // Downscale so the longer side is at most 720px
                                val maxDimension = 720f
                                val w = srcBitmap.width.toFloat()
                                val h = srcBitmap.height.toFloat()
                                val scale = if (w > h) maxDimension / w else maxDimension / h
                                val scaledBitmap = if (scale < 1f) {
                                    Bitmap.createScaledBitmap(srcBitmap,
                                        (w * scale).toInt().coerceAtLeast(1),
                                        (h * scale).toInt().coerceAtLeast(1), true)
                                } else srcBitmap
                                val finalBitmap = if (passwordFieldRects.isNotEmpty()) {
                                    // Paint black boxes over password fields before the image leaves the device
                                    val mutableBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)
                                    if (mutableBitmap != scaledBitmap && scaledBitmap != srcBitmap) scaledBitmap.recycle()
                                    val canvas = Canvas(mutableBitmap)
                                    val maskPaint = Paint().apply {
                                        color = Color.BLACK
                                        style = Paint.Style.FILL
                                    }
                                    for (rect in passwordFieldRects) {
                                        val r = Rect(
                                            (rect.left * scale).toInt(),
                                            (rect.top * scale).toInt(),
                                            (rect.right * scale).toInt(),
                                            (rect.bottom * scale).toInt()
                                        )
                                        canvas.drawRect(r.left.toFloat(), r.top.toFloat(),
                                            r.right.toFloat(), r.bottom.toFloat(), maskPaint)
                                    }
                                    canvas.setBitmap(null)
                                    Log.i(TAG, "截图脱敏: 遮盖了 ${passwordFieldRects.size} 个密码输入框")
                                    passwordFieldRects.clear()
                                    mutableBitmap
                                } else scaledBitmap
                                val outputStream = ByteArrayOutputStream()
                                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                                val screenshotBytes = outputStream.toByteArray()
                                val base64Screenshot = Base64.encodeToString(
                                    screenshotBytes,
                                    Base64.NO_WRAP
                                )
                                Log.i(
                                    TAG,
                                    "截图压缩成功: ${srcBitmap.width}x${srcBitmap.height}→${finalBitmap.width}x${finalBitmap.height}, ${base64Screenshot.length / 1024}KB")
                                if (finalBitmap != srcBitmap) finalBitmap.recycle()
                                srcBitmap.recycle()
                                callback(base64Screenshot)
                            } else {
                                Log.w(TAG, "截图转换失败: bitmap为空")
                                callback(null)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "截图处理异常", e)
                            callback(null)
                        } finally {
                            screenshot.hardwareBuffer.close()
                        }
                    }
                    
                    override fun onFailure(errorCode: Int) {
                        Log.e(TAG, "截图失败, errorCode: $errorCode")
                        callback(null)
                    }
                }
            )
        } else {
            Log.w(TAG, "Android版本低于R, 不支持截图API")
            callback(null)
        }
    }
    
    fun getUITreeStats(): Map<String, Any> {
        val compressedTree = extractCompressedUITree()
        return mapOf(
            "total_nodes" to compressedTree.size,
            "compressed_nodes" to compressedTree.size,
            "compression_ratio" to 100,
            "current_app" to currentApp
        )
    }
}

// Orders nodes for the size-limited UI snapshot, highest score first
private class NodeScoreComparator : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        return compareValuesBy(b, a) { scoreNode(it) }
    }
    companion object {
        fun scoreNode(n: Map<String, Any>): Int {
            var s = 0
            val cls = n["class"] as? String ?: ""
            val clickable = n["clickable"] as? Boolean ?: false
            if (clickable) s += 50
            val sz = n["size"] as? Map<String, Int> ?: emptyMap()
            val w = sz["width"] ?: 0; val h = sz["height"] ?: 0
            if (w * h > 5000) s += 20
            if (cls.contains("Button") || cls.contains("EditText")) s += 30
            if ((n["text"] as? String ?: "").isNotBlank()) s += 15
            return s
        }
    }
}
