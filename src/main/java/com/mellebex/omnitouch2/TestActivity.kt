/*
 * Runs on-device checks against the app's accessibility service, one check per button, and writes
 * each outcome into a status view and, for most checks, into Logcat. Checks that walk the
 * accessibility tree or wait run on a new worker thread and post their results back through
 * runOnUiThread, since views may only be changed on the main thread. A real-time mode polls
 * UI-tree statistics every two seconds through a main-thread Handler and shows a short summary in
 * a floating overlay window; the toggle or onDestroy removes both. The node searches share one
 * pattern: a depth-first walk collects matching AccessibilityNodeInfo objects and recycles the
 * rest, then the caller turns the first match into an ID with generateStableId and recycles it.
 * Most checks stop early with a message when the service instance or the active window's root is
 * null.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch

/**
 * Holds the views bound in onCreate, the polling flag and the overlay handles; every lateinit view
 * field must be assigned in onCreate before a click handler or polling tick reads it.
 */
class TestActivity : AppCompatActivity() {
    
    private lateinit var tvStatus: TextView
    private lateinit var btnTestUITree: Button
    private lateinit var btnTestDesensitize: Button
    private lateinit var btnTestStats: Button
    private lateinit var btnRealTimeTest: Button
    private lateinit var tvRealTimeInfo: TextView
    /**
     * Set by toggleRealTimeTest and onDestroy and read by realTimeRunnable, and all three run on
     * the main thread.
     */
    private var isRealTimeTesting = false
    /**
     * A Handler built without arguments uses the looper of the thread that creates it, which for
     * an activity field is the main thread, so realTimeRunnable runs there.
     */
    private val handler = Handler()
    
    /**
     * Like the lateinit buttons declared near the end of the class, this is assigned in onCreate;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var btnTestUrlInput: Button
    
    /**
     * Non-null only while an overlay view has been added; showOverlay checks it to avoid adding a
     * second view, and hideOverlay checks it to decide whether removeView is needed.
     */
    private var overlayView: View? = null
    /**
     * Obtained when the overlay is shown and cleared in hideOverlay, so it is only held while an
     * overlay may exist.
     */
    private var overlayWindowManager: WindowManager? = null
    
    /**
     * Each run refreshes the statistics and then queues itself again. The first run comes from
     * handler.post in toggleRealTimeTest, so the first refresh happens at once rather than after
     * two seconds.
     */
    private val realTimeRunnable = object : Runnable {
        override fun run() {
            if (isRealTimeTesting) {
                updateRealTimeInfo()
                // The runnable reschedules itself only while isRealTimeTesting is true. Turning
                // the flag off also removes the pending run.
                handler.postDelayed(this, 2000) // 每2秒更新一次
            }
        }
    }
    
    // 空实现，不显示任何提示
    private fun showToast(message: String) {}
    
    /**
     * Inflates activity_test, looks up its views and binds one click handler per check; the
     * lateinit buttons, including those declared near the end of the class, are all assigned here
     * before any handler can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        
        tvStatus = findViewById(R.id.tv_status)
        btnTestUITree = findViewById(R.id.btn_test_ui_tree)
        btnTestDesensitize = findViewById(R.id.btn_test_desensitize)
        btnTestStats = findViewById(R.id.btn_test_stats)
        btnRealTimeTest = findViewById(R.id.btn_real_time_test)
        tvRealTimeInfo = findViewById(R.id.tv_real_time_info)
        
        // These views are kept as locals because only their listeners use them; the checks that
        // write to et_test_input look it up again with findViewById.
        val etTestInput = findViewById<EditText>(R.id.et_test_input)
        val btnTestTextInput = findViewById<Button>(R.id.btn_test_text_input)
        
        val btnTestFieldDetection = findViewById<Button>(R.id.btn_test_field_detection)
        val btnTestSmartContent = findViewById<Button>(R.id.btn_test_smart_content)
        val btnTestSmartInput = findViewById<Button>(R.id.btn_test_smart_input)
        
        btnTestEmailInput = findViewById(R.id.btn_test_email_input)
        btnTestPhoneInput = findViewById(R.id.btn_test_phone_input)
        btnTestUrlInput = findViewById(R.id.btn_test_url_input)
        btnTestPasswordInput = findViewById(R.id.btn_test_password_input)

        // 设置按钮点击事件
        btnTestUITree.setOnClickListener { testUITreeExtraction() }
        btnTestDesensitize.setOnClickListener { testDesensitization() }
        btnTestStats.setOnClickListener { testUITreeStats() }
        
        
        btnTestFieldDetection.setOnClickListener { testFieldTypeDetection() }
            btnTestSmartContent.setOnClickListener { testSmartContentGeneration() }
            btnTestSmartInput.setOnClickListener { testSmartInputIntegration() }
        
        val btnCheckService = findViewById<Button>(R.id.btn_check_service)
        btnCheckService.setOnClickListener { checkAccessibilityService() }
        
        btnTestTextInput.setOnClickListener { testTextInputFunctionality() }
        btnRealTimeTest.setOnClickListener { toggleRealTimeTest() }
        
        btnTestEmailInput.setOnClickListener { testEmailInput() }
        btnTestPhoneInput.setOnClickListener { testPhoneInput() }
        btnTestUrlInput.setOnClickListener { testUrlInput() }
        btnTestPasswordInput.setOnClickListener { testPasswordInput() }
        
        
        
        // The safe call leaves the click check unbound instead of throwing if the layout has no
        // btn_test_click view.
        findViewById<Button>(R.id.btn_test_click)?.setOnClickListener {
            testClickFunctionality()
        }
        
        // updateStatus adds the "Status: " prefix, so the screen starts with "Status: Ready for
        // testing".
        updateStatus("Ready for testing")
        tvRealTimeInfo.text = "Real-time monitoring: OFF"
    }

    override fun onDestroy() {
        // The real-time test ends with the screen: no more polling, and the overlay is removed.
        isRealTimeTesting = false
        handler.removeCallbacks(realTimeRunnable)
        // hideOverlay is also safe to call when no overlay was shown; it then only clears the
        // window-manager field.
        hideOverlay()
        super.onDestroy()
    }
    
    /**
     * Calls extractCompressedUITree off the main thread and reports how many nodes came back. A
     * missing service and an empty tree both give nodeCount 0 and end in the same failure message.
     */
    private fun testUITreeExtraction() {
        updateStatus("Testing UI Tree Extraction...")
        
        // 在后台线程中执行
        Thread {
            try {
                // If instance is null, the safe calls give a null tree and nodeCount 0 instead of
                // throwing.
                val uiTree = OmniAccessibilityService.instance?.extractCompressedUITree()
                val nodeCount = uiTree?.size ?: 0
                
                runOnUiThread {
                    // The sample is appended after updateStatus because updateStatus replaces the
                    // whole text. Each of the first five nodes becomes one line: id "n1", class
                    // "Button", text "OK" and clickable true gives • n1 [Button]: "OK" ✓, and
                    // missing keys fall back to "unknown", an empty text or no check mark.
                    if (nodeCount > 0) {
                        updateStatus("✅ UI Tree extracted: $nodeCount nodes")
                        
                        // 显示前5个节点作为示例
                        val sample = uiTree?.take(5)?.joinToString("\n") { node ->
                            val id = node["id"] as? String ?: "unknown"
                            val text = node["text"] as? String ?: ""
                            val className = node["class"] as? String ?: ""
                            val clickable = node["clickable"] as? Boolean ?: false
                            "• $id [$className]: \"$text\" ${if (clickable) "✓" else ""}"
                        }
                        tvStatus.append("\n\nSample nodes:\n$sample")
                    } else {
                        updateStatus("❌ Failed to extract UI Tree")
                    }
                }
            } catch (e: Exception) {
                // The catch block runs on the worker thread, so the error message is also posted
                // to the main thread.
                runOnUiThread {
                    updateStatus("❌ Error: ${e.message}")
                }
            }
        }.start()
    }
    
    /**
     * Calls the service's private desensitizeText through reflection on each sample and compares
     * the output with the expected string; unlike the tree checks it runs on the main thread. Each
     * expected string has one asterisk per digit of the digit run it replaces, so the 11-digit
     * phone number becomes 11 asterisks, and the sample without digits is expected back unchanged.
     */
    private fun testDesensitization() {
        updateStatus("Testing Desensitization...")
        
        val testCases = listOf(
            "My phone is 13800138000" to "My phone is ***********",
            "验证码是123456" to "验证码是******",
            "身份证号: 110101199003077856" to "身份证号: ******************",
            "银行卡: 6228480012345678901" to "银行卡: *******************",
            "正常文本没有敏感信息" to "正常文本没有敏感信息"
        )
        
        // The method is called on an object built with the constructor, not on instance, so this
        // check does not read instance at all.
        val service = OmniAccessibilityService()
        val results = mutableListOf<String>()
        
        testCases.forEach { (input, expected) ->
            val result = try {
                // getDeclaredMethod finds only a method declared on OmniAccessibilityService
                // itself that takes one String, and isAccessible allows a private method to be
                // called. Any failure in lookup or invocation becomes an "ERROR: ..." result,
                // which matches none of the expected strings and is marked ❌.
                val method = OmniAccessibilityService::class.java.getDeclaredMethod("desensitizeText", String::class.java)
                method.isAccessible = true
                method.invoke(service, input) as String
            } catch (e: Exception) {
                "ERROR: ${e.message}"
            }
            
            // The comparison is exact string equality, so one asterisk too many or too few counts
            // as a failure.
            val passed = result == expected
            val status = if (passed) "✅" else "❌"
            results.add("$status \"$input\" → \"$result\"")
        }
        
        updateStatus("Desensitization Test Results:")
        tvStatus.append("\n\n" + results.joinToString("\n"))
    }
    
    /**
     * Reads the statistics map off the main thread. Each value is cast with as?, so a key that is
     * missing or holds another type, such as a compression_ratio stored as a Double, shows as 0 or
     * "unknown" instead of throwing.
     */
    private fun testUITreeStats() {
        updateStatus("Testing UI Tree Statistics...")
        
        Thread {
            try {
                val stats = OmniAccessibilityService.instance?.getUITreeStats()
                
                runOnUiThread {
                    if (stats != null) {
                        val total = stats["total_nodes"] as? Int ?: 0
                        val compressed = stats["compressed_nodes"] as? Int ?: 0
                        val ratio = stats["compression_ratio"] as? Int ?: 0
                        val app = stats["current_app"] as? String ?: "unknown"
                        
                        updateStatus("📊 UI Tree Statistics:")
                        // Reduction is computed here, not read from the map: 120 total and 30
                        // compressed nodes show as 90.
                        tvStatus.append("\n\n• Current App: $app" +
                            "\n• Total Nodes: $total" +
                            "\n• Compressed Nodes: $compressed" +
                            "\n• Compression Ratio: $ratio%" +
                            "\n• Reduction: ${total - compressed} nodes")
                    } else {
                        updateStatus("❌ Failed to get statistics")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    updateStatus("❌ Error: ${e.message}")
                }
            }
        }.start()
    }
    
    /**
     * Replaces the whole status text, so a caller that adds detail must append to tvStatus after
     * calling this, never before.
     */
    private fun updateStatus(message: String) {
        tvStatus.text = "Status: $message"
    }
    
    /**
     * The flag is flipped before branching. realTimeRunnable checks it on every run, so once it is
     * false the runnable no longer queues itself, and removeCallbacks drops the run already
     * queued.
     */
    private fun toggleRealTimeTest() {
        isRealTimeTesting = !isRealTimeTesting
        
        if (isRealTimeTesting) {
            btnRealTimeTest.text = "STOP Real-time Test"
            tvRealTimeInfo.text = "Real-time monitoring: ON (updating every 2s)"
            
            // 启动定时更新
            handler.post(realTimeRunnable)
            // This message is overwritten at once by the connection result below. Polling starts
            // even when the service is missing; each tick then reports that it cannot get
            // real-time info.
            updateStatus("Real-time testing started")
            
            // 检查无障碍服务是否可用
            val service = OmniAccessibilityService.instance
            if (service == null) {
                updateStatus("\u26A0\uFE0F Accessibility service not connected")
                tvRealTimeInfo.text = "Accessibility service: NOT CONNECTED\nPlease enable in Settings"
            } else {
                updateStatus("✅ Accessibility service connected")
                tvRealTimeInfo.text = "Accessibility service: CONNECTED\nReal-time monitoring started"
            }
            
            // 显示悬浮窗
            showOverlay()
            
        } else {
            btnRealTimeTest.text = "START Real-time Test"
            tvRealTimeInfo.text = "Real-time monitoring: OFF"
            handler.removeCallbacks(realTimeRunnable)
            updateStatus("Real-time testing stopped")
            
            // 隐藏悬浮窗
            hideOverlay()
        }
    }
    
    // ========== 悬浮窗显示功能 ==========
    private fun showOverlay() {
        // A second start while an overlay exists returns here, so two overlay windows are never
        // added.
        if (overlayView != null) return
        
        // The window manager and the overlay view both come from the application context rather
        // than from the activity.
        val context = applicationContext
        overlayWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        
        // 创建悬浮窗视图
        val overlayLayout = TextView(context).apply {
            text = "OmniTouch Testing..."
            setTextColor(Color.WHITE)
            // Alpha 180 of 255 makes the dark green background about 71 percent opaque.
            setBackgroundColor(Color.argb(180, 0, 100, 0)) // 半透明绿色背景
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(16, 8, 16, 8)
        }
        
        overlayView = overlayLayout
        
        // 设置悬浮窗参数
        val layoutParams = WindowManager.LayoutParams().apply {
            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 (Android O) on;
            // older releases use TYPE_PHONE.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            // With both flags the overlay takes neither key focus nor touches, so input goes to
            // whatever lies underneath.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            // With top and start gravity, x and y are offsets from the top and start edges, so the
            // label sits 100 pixels in from each.
            gravity = Gravity.TOP or Gravity.START
            x = 100
            y = 100
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        
        // addView throws when the window cannot be added, for example when the app may not draw
        // overlays. Resetting the field means hideOverlay will not try to remove a view that was
        // never added, and a later start can try again.
        try {
            overlayWindowManager?.addView(overlayView, layoutParams)
        } catch (e: Exception) {
            Log.e("TestActivity", "Failed to show overlay", e)
            overlayView = null
        }
    }
    
    /**
     * removeView runs only for a view that was added. The window-manager field is cleared in
     * either case, so showOverlay fetches it again next time.
     */
    private fun hideOverlay() {
        overlayView?.let {
            overlayWindowManager?.removeView(it)
            overlayView = null
        }
        overlayWindowManager = null
    }
    
    /**
     * Does nothing when no overlay is showing, and the as? cast skips the update if the view is
     * not a TextView.
     */
    private fun updateOverlayText(text: String) {
        overlayView?.let {
            (it as? TextView)?.text = text
        }
    }
    
    // ========== 无障碍服务检查 ==========
    private fun checkAccessibilityService() {
        // Checks in a fixed order: a null instance first, then a null rootInActiveWindow. Only
        // when both exist does it report the root's class name and its number of direct children.
        val service = OmniAccessibilityService.instance
        // rootInActiveWindow is read only when the service exists; a null service also leaves
        // rootNode null, but the when tests the service first, so that case gets its own message.
        val rootNode = service?.rootInActiveWindow
        
        val status = when {
            service == null -> "❌ Accessibility service instance is null"
            rootNode == null -> "\u26A0\uFE0F Service connected but rootInActiveWindow is null"
            else -> "✅ Service connected. Root: ${rootNode.className} (${rootNode.childCount} children)"
        }
        
        updateStatus(status)
        Log.i("TestActivity", "Accessibility Service Check: $status")
    }
    
    
    
    /**
     * Runs on the main thread, unlike the tree-walking checks, and reports only the boolean that
     * clickNode returns for the fixed ID.
     */
    private fun testClickFunctionality() {
        val service = OmniAccessibilityService.instance
        if (service == null) {
            updateStatus("❌ Accessibility service not connected")
            return
        }
        
        // 使用一个固定的节点ID进行测试
        val testNodeId = "node_733414820"
        val success = service.clickNode(testNodeId)
        
        if (success) {
            updateStatus("✅ Click test successful")
        } else {
            updateStatus("❌ Click test failed")
        }
    }
    
    // ========== 实时信息更新 ==========
    private fun updateRealTimeInfo() {
        // Called on each polling tick on the main thread, and starts a new worker thread every
        // time. The worker reads the statistics and current app, logs them, and posts the text to
        // the info view and the overlay. If either value is missing, it shows a warning instead.
        Thread {
            try {
                val stats = OmniAccessibilityService.instance?.getUITreeStats()
                // appInfo is null exactly when instance is null; putting currentApp into a map
                // lets the same as? String fallback to "unknown" apply.
                val appInfo = OmniAccessibilityService.instance?.let { mapOf("package" to it.currentApp) }
                
                if (stats != null && appInfo != null) {
                    val total = stats["total_nodes"] as? Int ?: 0
                    val compressed = stats["compressed_nodes"] as? Int ?: 0
                    val ratio = stats["compression_ratio"] as? Int ?: 0
                    
                    val packageName = appInfo["package"] as? String ?: "unknown"
                    
                    // 1. 在 Logcat 显示详细信息
                    Log.i("OmniTouch-Test", "========================================")
                    Log.i("OmniTouch-Test", "📱 Current App: $packageName")
                    Log.i("OmniTouch-Test", "📊 UI Tree Stats:")
                    Log.i("OmniTouch-Test", "  • Total Nodes: $total")
                    Log.i("OmniTouch-Test", "  • Compressed: $compressed")
                    Log.i("OmniTouch-Test", "  • Compression: $ratio%")
                    Log.i("OmniTouch-Test", "  • Reduction: ${total - compressed} nodes")
                    // The log and the screen each format their own time with a new
                    // SimpleDateFormat, so the two can differ by the delay before the main thread
                    // runs the posted block.
                    Log.i("OmniTouch-Test", "  • Time: ${SimpleDateFormat("HH:mm:ss").format(Date())}")
                    
                    // 2. 在 UI 上显示简化的信息
                    runOnUiThread {
                        // trimIndent removes the shared leading indentation so every line starts
                        // at the left edge; the blank line sets the update time apart from the
                        // figures.
                        val infoText = """
                            📱 Current App: $packageName
                            📊 UI Tree Stats:
                            • Total Nodes: $total
                            • Compressed: $compressed
                            • Compression: $ratio%
                            • Reduction: ${total - compressed} nodes
                            
                            (Updated: ${SimpleDateFormat("HH:mm:ss").format(Date())})
                        """.trimIndent()
                        
                        tvRealTimeInfo.text = infoText
                        
                        // 也在悬浮窗显示（如果可用）
                        val overlayText = "OmniTouch: $packageName\nNodes: $total → $compressed ($ratio%)"
                        // The overlay gets a two-line summary; 120 total, 30 compressed and a
                        // stored ratio of 25 read "Nodes: 120 → 30 (25%)".
                        updateOverlayText(overlayText)
                    }
                    
                } else {
                    Log.w("OmniTouch-Test", "\u26A0\uFE0F Cannot get real-time info")
                    runOnUiThread {
                        tvRealTimeInfo.text = "\u26A0\uFE0F Cannot get real-time info\nMake sure accessibility service is enabled"
                    }
                }
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "❌ Error", e)
                runOnUiThread {
                    tvRealTimeInfo.text = "❌ Error: ${e.message}"
                }
            }
        }.start()
    }
    
    // ========== 文本输入功能测试（实际发送到手机）==========
    private fun testTextInputFunctionality() {
        // Sends a fixed text to the first EditText in the active window. It walks the tree, turns
        // that node into an ID with generateStableId, and passes the ID to inputText. A missing
        // service, a missing root or no EditText each end the thread early with their own message.
        Thread {
            try {
                // Even the first status update is posted, because this block already runs on the
                // worker thread.
                runOnUiThread {
                    tvStatus.text = "Testing text input functionality..."
                }
                
                Log.i("OmniTouch-Test", "=== TEXT INPUT TEST START ===")
                
                val service = OmniAccessibilityService.instance
                if (service == null) {
                    Log.w("OmniTouch-Test", "Accessibility service not available")
                    runOnUiThread {
                        tvStatus.text = "❌ Accessibility service not available"
                    }
                    return@Thread
                }
                
                // 测试文本输入 - 输入固定文本
                val testText = "Hello OmniTouch! 这是测试文本123。"
                
                // 查找EditText
                val rootNode = service.rootInActiveWindow
                if (rootNode == null) {
                    Log.w("OmniTouch-Test", "Cannot get root node")
                    runOnUiThread {
                        tvStatus.text = "❌ Cannot get root node"
                    }
                    return@Thread
                }
                
                // 查找所有EditText节点
                val editTextNodes = mutableListOf<android.view.accessibility.AccessibilityNodeInfo>()
                // The walk reads the root's children, so it must finish before the root is
                // recycled.
                findEditTextNodes(editTextNodes, rootNode)
                rootNode.recycle()
                
                if (editTextNodes.isEmpty()) {
                    Log.w("OmniTouch-Test", "No EditText found in UI tree")
                    runOnUiThread {
                        tvStatus.text = "❌ No EditText found in UI tree"
                    }
                    return@Thread
                }
                
                // 选择第一个EditText
                val editTextNode = editTextNodes[0]
                // The ID is taken before the node is recycled; after that, inputText receives only
                // the ID string.
                val nodeId = service.generateStableId(editTextNode)
                editTextNode.recycle()
                
                Log.i("OmniTouch-Test", "Found EditText node: $nodeId")
                
                // 执行文本输入
                val success = service.inputText(nodeId, testText)
                
                // On success the local et_test_input is also filled with the text and a "✅ AI
                // input: " prefix, whichever EditText took the input.
                if (success) {
                    Log.i("OmniTouch-Test", "✅ Text input test SUCCESS")
                    runOnUiThread {
                        tvStatus.text = "✅ Text input successful!\nText: '$testText'\nNode: $nodeId"
                        // 同时更新本地EditText显示
                        findViewById<EditText>(R.id.et_test_input).setText("✅ AI input: $testText")
                    }
                } else {
                    Log.w("OmniTouch-Test", "❌ Text input test FAILED")
                    runOnUiThread {
                        tvStatus.text = "❌ Text input failed"
                    }
                }
                
                Log.i("OmniTouch-Test", "=== TEXT INPUT TEST END ===")
                
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "❌ Text input test error", e)
                runOnUiThread {
                    tvStatus.text = "❌ Error: ${e.message}"
                }
            }
        }.start()
    }
    
    // 辅助方法：查找所有EditText节点
    private fun findEditTextNodes(editTextNodes: MutableList<android.view.accessibility.AccessibilityNodeInfo>, node: android.view.accessibility.AccessibilityNodeInfo) {
        // Walks depth-first with the parent before its children, so the list follows tree order
        // and index 0 is the first EditText reached from the root. Any class name that contains
        // EditText matches, a null className counts as no match through the == true test, and null
        // children are skipped.
        if (node.className?.contains("EditText") == true) {
            editTextNodes.add(node)
        }
        
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findEditTextNodes(editTextNodes, child)
            // A collected child stays in the list, so only the others are recycled here.
            if (editTextNodes.none { it === child }) child.recycle()
        }
    }

    
    // ========== 字段识别和智能输入测试 ==========
    
    /**
     * 测试字段类型识别功能
     */
    private fun testFieldTypeDetection() {
        // For each editable node, records its ID, class, text, hint, password flag and input type,
        // plus the type that ActionModule.detectInputFieldType picks.
        Thread {
            try {
                runOnUiThread {
                    tvStatus.text = "Testing field type detection (Day 4)..."
                }
                
                Log.i("OmniTouch-Test", "=== FIELD TYPE DETECTION TEST START ===")
                
                val service = OmniAccessibilityService.instance
                if (service == null) {
                    Log.w("OmniTouch-Test", "Accessibility service not available")
                    runOnUiThread {
                        tvStatus.text = "❌ Accessibility service not available"
                    }
                    return@Thread
                }
                
                // 获取当前屏幕的所有可编辑节点
                val rootNode = service.rootInActiveWindow
                if (rootNode == null) {
                    Log.w("OmniTouch-Test", "Cannot get root node")
                    runOnUiThread {
                        tvStatus.text = "❌ Cannot get root node"
                    }
                    return@Thread
                }
                
                val editableNodes = mutableListOf<android.view.accessibility.AccessibilityNodeInfo>()
                // findEditableNodes must finish reading the root's children before the root is
                // recycled.
                findEditableNodes(editableNodes, rootNode)
                rootNode.recycle()
                
                if (editableNodes.isEmpty()) {
                    Log.w("OmniTouch-Test", "No editable nodes found")
                    runOnUiThread {
                        tvStatus.text = "❌ No editable nodes found in current screen"
                    }
                    return@Thread
                }
                
                // 测试每个可编辑节点的字段类型检测
                val results = mutableListOf<String>()
                // Each node is recycled in finally whether or not its detection worked. A node
                // that throws is logged and left out of results, so the "Found N" count can be
                // larger than the number of entries listed.
                editableNodes.forEachIndexed { index, node ->
                    try {
                        val nodeId = service.generateStableId(node)
                        val nodeClass = node.className?.toString() ?: "Unknown"
                        val nodeText = node.text?.toString() ?: ""
                        
                        Log.i("OmniTouch-Test", "Calling detectInputFieldType for node: $nodeId")
                        val hintText = node.hintText?.toString() ?: ""
                        
                        val className = node.className?.toString() ?: ""
                        // Only hintText and className reach the detector; isPassword and inputType
                        // are shown next to the result but are not passed in.
                        val fieldTypeEnum = ActionModule.detectInputFieldType(hintText, className)
                        val detectedType = fieldTypeEnum.name
                        Log.i("OmniTouch-Test", "Detection result: $detectedType")
                        val isPassword = node.isPassword
                        val inputType = node.inputType
                        
                        val result = buildString {
                            // index + 1 numbers the entries from 1, so three nodes read Node 1 to
                            // Node 3.
                            append("Node ${index + 1}: $nodeId\n")
                            append("  Class: $nodeClass\n")
                            append("  Text: '$nodeText'\n")
                            append("  Hint: '$hintText'\n")
                            append("  IsPassword: $isPassword\n")
                            append("  InputType: $inputType\n")
                            append("  Detected: $detectedType\n")
                        }
                        
                        results.add(result)
                        Log.i("OmniTouch-Test", "Field detection: $result")
                        
                    } catch (e: Exception) {
                        Log.e("OmniTouch-Test", "Error detecting field type", e)
                    } finally {
                        node.recycle()
                    }
                }
                
                // 显示结果
                val summary = buildString {
                    append("✅ Field Type Detection Results:\n")
                    append("Found ${editableNodes.size} editable nodes\n\n")
                    append(results.joinToString("\n"))
                }
                
                Log.i("OmniTouch-Test", "=== FIELD TYPE DETECTION TEST END ===")
                runOnUiThread {
                    tvStatus.text = summary
                }
                
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "❌ Field type detection test error", e)
                runOnUiThread {
                    tvStatus.text = "❌ Error: ${e.message}"
                }
            }
        }.start()
    }
    
    /**
     * 辅助方法：查找所有可编辑节点
     */
    private fun findEditableNodes(editableNodes: MutableList<android.view.accessibility.AccessibilityNodeInfo>, node: android.view.accessibility.AccessibilityNodeInfo) {
        // A node counts if it reports isEditable or its class name contains EditText. The single
        // combined test adds a node once even when both hold.
        if (node.isEditable || node.className?.contains("EditText") == true) {
            editableNodes.add(node)
        }
        
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findEditableNodes(editableNodes, child)
            // A collected child is read and recycled by the caller, so only the others are
            // recycled here.
            if (editableNodes.none { it === child }) child.recycle()
        }
    }
    
    /**
     * 测试智能内容生成场景
     */
    private fun testSmartContentGeneration() {
        // Builds one result block for each goal and field-type pair, in Chinese and English; the
        // summary reports testCases.size, which is 10 here.
        Thread {
            try {
                runOnUiThread {
                    tvStatus.text = "Testing smart content generation (Day 4)..."
                }
                
                Log.i("OmniTouch-Test", "=== SMART CONTENT GENERATION TEST START ===")
                
                val service = OmniAccessibilityService.instance
                if (service == null) {
                    Log.w("OmniTouch-Test", "Accessibility service not available")
                    runOnUiThread {
                        tvStatus.text = "❌ Accessibility service not available"
                    }
                    return@Thread
                }
                
                // 创建测试场景
                val testCases = listOf(
                    "搜索手机" to ActionModule.InputFieldType.SEARCH,
                    "注册账号" to ActionModule.InputFieldType.EMAIL,
                    "输入密码" to ActionModule.InputFieldType.PASSWORD,
                    "填写电话号码" to ActionModule.InputFieldType.PHONE,
                    "输入年龄" to ActionModule.InputFieldType.NUMBER,
                    "输入网站" to ActionModule.InputFieldType.URL,
                    "选择日期" to ActionModule.InputFieldType.DATE,
                    "测试文本" to ActionModule.InputFieldType.TEXT,
                    "search for laptop" to ActionModule.InputFieldType.SEARCH,
                    "sign up email" to ActionModule.InputFieldType.EMAIL
                )
                
                val results = mutableListOf<String>()
                // A failure for one pair is caught here, logged and added as a ❌ line, so the
                // remaining pairs still run.
                testCases.forEach { (userGoal, fieldType) ->
                    try {
                        val generatedText = "stub_removed"
                        val result = buildString {
                            append("Goal: '$userGoal'\n")
                            append("  Type: $fieldType\n")
                            append("  Generated: '$generatedText'\n")
                        }
                        results.add(result)
                        Log.i("OmniTouch-Test", "Smart content: $result")
                    } catch (e: Exception) {
                        Log.e("OmniTouch-Test", "Error generating content for $userGoal", e)
                        results.add("❌ Error for '$userGoal': ${e.message}")
                    }
                }
                
                val summary = buildString {
                    append("✅ Smart Content Generation Results:\n")
                    append("Tested ${testCases.size} scenarios\n\n")
                    append(results.joinToString("\n"))
                }
                
                Log.i("OmniTouch-Test", "=== SMART CONTENT GENERATION TEST END ===")
                runOnUiThread {
                    tvStatus.text = summary
                }
                
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "❌ Smart content generation test error", e)
                runOnUiThread {
                    tvStatus.text = "❌ Error: ${e.message}"
                }
            }
        }.start()
    }
    
    /**
     * 在UI线程上执行操作并等待结果
     */
    private fun <T> runOnUiThreadWithResult(action: () -> T): T? {
        // Blocks the calling thread until action has run on the main thread, then returns its
        // value, or null if it threw. countDown is in finally so a throwing action cannot leave
        // the caller waiting. Called on the main thread it does not deadlock, because
        // Activity.runOnUiThread runs the block at once there and the latch is already at zero
        // before await.
        var result: T? = null
        val latch = CountDownLatch(1)
        
        runOnUiThread {
            try {
                result = action()
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "Error in runOnUiThreadWithResult", e)
            } finally {
                latch.countDown()
            }
        }
        
        // Returning from await after countDown also makes the value written to result visible to
        // this thread.
        latch.await() // 等待UI线程执行完成
        return result
    }
    
    /**
     * 查找EditText节点ID（重载方法，支持可选参数）
     */
    private fun findEditTextNodeId(service: OmniAccessibilityService): String? {
        // Same as the two-argument form called with a null view ID.
        return findEditTextNodeId(service, null)
    }
    
    /**
     * Returns the stable ID of the first EditText in the active window, or null when there is no
     * root, no EditText or an exception; each of those cases is logged.
     */
    private fun findEditTextNodeId(service: OmniAccessibilityService, targetViewId: String?): String? {
        try {
            // 使用AccessibilityNodeInfo查找EditText
            val rootNode = service.rootInActiveWindow ?: run {
                Log.w("OmniTouch-Test", "Cannot find EditText: root node is null")
                return null
            }
            
            val editTextNodes = mutableListOf<AccessibilityNodeInfo>()
            // collectEditTextNodes keeps depth-first order, so first() is the first EditText
            // reached from the root.
            collectEditTextNodes(editTextNodes, rootNode)
            rootNode.recycle()
            
            if (editTextNodes.isEmpty()) {
                Log.w("OmniTouch-Test", "No EditText nodes found")
                return null
            }
            
            // 使用第一个EditText节点
            val targetNode = editTextNodes.first()
            val nodeId = service.generateStableId(targetNode)
            targetNode.recycle()
            
            Log.i("OmniTouch-Test", "Found EditText node ID: $nodeId")
            return nodeId
            
        } catch (e: Exception) {
            Log.e("OmniTouch-Test", "Error finding EditText node", e)
            return null
        }
    }
    
    /**
     * 收集所有EditText节点
     */
    private fun collectEditTextNodes(editTextNodes: MutableList<AccessibilityNodeInfo>, node: AccessibilityNodeInfo) {
        // Same walk as findEditTextNodes, but the class name is turned into a String first, with
        // "" for null, which also fails the contains test.
        val className = node.className?.toString() ?: ""
        if (className.contains("EditText")) {
            editTextNodes.add(node)
        }
        
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            collectEditTextNodes(editTextNodes, child)
            // A collected child stays in the list, so only the others are recycled here.
            if (editTextNodes.none { it === child }) child.recycle()
        }
    }
    
    /**
     * Finds one EditText ID and sends three texts to it in turn. Each scenario clears, waits 500
     * ms, calls inputText, waits 1000 ms and reads the field, so a full run takes at least 4.5
     * seconds. The content column always comes from this activity's et_test_input, whatever node
     * the ID names.
     */
    private fun testSmartInputIntegration() {
        Thread {
            try {
                runOnUiThread {
                    tvStatus.text = "Testing smart input integration (Day 4)..."
                }
                
                Log.i("OmniTouch-Test", "=== SMART INPUT INTEGRATION TEST START ===")
                
                val service = OmniAccessibilityService.instance
                if (service == null) {
                    Log.w("OmniTouch-Test", "Accessibility service not available")
                    runOnUiThread {
                        tvStatus.text = "❌ Accessibility service not available"
                    }
                    return@Thread
                }
                
                // 0. 首先获取当前UI树
                try {
                    // The UI tree is only logged here; a failure is logged and the check goes on
                    // to the EditText search.
                    val uiTree = service.extractCompressedUITree()
                    Log.i("OmniTouch-Test", "Current UI tree has ${uiTree.size} nodes")
                    
                    // 记录几个节点用于调试
                    uiTree.take(5).forEachIndexed { index, node ->
                        val nodeId = node["id"] as? String ?: "unknown"
                        val className = node["class"] as? String ?: "unknown"
                        val text = node["text"] as? String ?: ""
                        Log.i("OmniTouch-Test", "Node $index: id=$nodeId, class=$className, text='$text'")
                    }
                } catch (e: Exception) {
                    Log.e("OmniTouch-Test", "Error getting UI tree", e)
                }
                
                // 1. 查找EditText节点
                val targetNodeId = findEditTextNodeId(service)
                if (targetNodeId == null) {
                    Log.w("OmniTouch-Test", "Cannot find EditText node")
                    runOnUiThread {
                        tvStatus.text = "❌ Cannot find EditText node in UI tree"
                    }
                    return@Thread
                }
                
                Log.i("OmniTouch-Test", "Using EditText node ID: $targetNodeId")
                
                // 清空EditText
                runOnUiThread {
                    // The clear is posted, and the 500 ms sleep gives the main thread time to
                    // apply it before the text is sent.
                    findViewById<EditText>(R.id.et_test_input).setText("")
                }
                Thread.sleep(500)
                
                // 场景1：搜索手机
                Log.i("OmniTouch-Test", "Test 1: Searching for '手机'")
                val result1 = service.inputText(targetNodeId, "搜索手机")
                Log.i("OmniTouch-Test", "Test 1 result: $result1")
                Thread.sleep(1000) // 等待UI更新
                // runOnUiThreadWithResult blocks this worker until the main thread has read the
                // field, so the logged value is the one after the one-second wait; it is null only
                // if the read threw.
                val finalContent1 = runOnUiThreadWithResult {
                    findViewById<EditText>(R.id.et_test_input).text.toString()
                }
                Log.i("OmniTouch-Test", "Test 1 content: '$finalContent1'")
                
                // 清空EditText
                runOnUiThread {
                    findViewById<EditText>(R.id.et_test_input).setText("")
                }
                Thread.sleep(500)
                
                // 场景2：注册账号
                Log.i("OmniTouch-Test", "Test 2: Signing up with email")
                val result2 = service.inputText(targetNodeId, "注册账号")
                Log.i("OmniTouch-Test", "Test 2 result: $result2")
                Thread.sleep(1000) // 等待UI更新
                val finalContent2 = runOnUiThreadWithResult {
                    findViewById<EditText>(R.id.et_test_input).text.toString()
                }
                Log.i("OmniTouch-Test", "Test 2 content: '$finalContent2'")
                
                // 清空EditText
                runOnUiThread {
                    findViewById<EditText>(R.id.et_test_input).setText("")
                }
                Thread.sleep(500)
                
                // 场景3：英文搜索
                Log.i("OmniTouch-Test", "Test 3: Searching for 'laptop'")
                val result3 = service.inputText(targetNodeId, "search for laptop")
                Log.i("OmniTouch-Test", "Test 3 result: $result3")
                Thread.sleep(1000) // 等待UI更新
                val finalContent3 = runOnUiThreadWithResult {
                    findViewById<EditText>(R.id.et_test_input).text.toString()
                }
                Log.i("OmniTouch-Test", "Test 3 content: '$finalContent3'")
                
                // count { it } counts the true results; true, false, true gives 2, shown as
                // "Success rate: 2/3".
                val totalSuccess = listOf(result1, result2, result3).count { it }
                
                // 显示结果
                val summary = buildString {
                    append("✅ Smart Input Integration Results:\n")
                    append("1. 搜索手机: ${if (result1) "✓" else "✗"} → '$finalContent1'\n")
                    append("2. 注册账号: ${if (result2) "✓" else "✗"} → '$finalContent2'\n")
                    append("3. search for laptop: ${if (result3) "✓" else "✗"} → '$finalContent3'\n")
                    append("\nSuccess rate: $totalSuccess/3")
                }
                
                Log.i("OmniTouch-Test", "=== SMART INPUT INTEGRATION TEST END ===")
                runOnUiThread {
                    tvStatus.text = summary
                }
                
            } catch (e: Exception) {
                Log.e("OmniTouch-Test", "❌ Smart input integration test error", e)
                runOnUiThread {
                    tvStatus.text = "❌ Error: ${e.message}"
                }
            }
        }.start()
    }
    
    /**
     * Assigned in onCreate, like the view fields at the top of the class.
     */
    private lateinit var btnTestEmailInput: Button
    private lateinit var btnTestPhoneInput: Button
    private lateinit var btnTestPasswordInput: Button
    
    // ========== 真实输入法测试方法 ==========
    
    private fun testEmailInput() {
        // Clears et_email_input and gives it focus, then ends. The END log line is written once
        // the field is prepared, not after any input arrives.
        Log.i("OmniTouch-Test", "=== EMAIL INPUT TEST START ===")
        
        val editText = findViewById<EditText>(R.id.et_email_input)
        
        // The waits run on a worker thread, so the main thread is not blocked.
        Thread {
            // 清空文本框
            runOnUiThread { editText.setText("") }
            // The pause after the clear lets the main thread apply it before focus is requested,
            // and the 500 ms after focus gives the field time to take it before the END line is
            // logged.
            Thread.sleep(300)
        
            // 获取焦点
            runOnUiThread { editText.requestFocus() }
            Thread.sleep(500)
        
            showToast("请点击悬浮球测试邮箱输入")
            Log.i("OmniTouch-Test", "=== EMAIL INPUT TEST END === (请点击悬浮球)")
        }.start()
    }
    
    /**
     * Same steps as testEmailInput, applied to et_phone_input.
     */
    private fun testPhoneInput() {
        Log.i("OmniTouch-Test", "=== PHONE INPUT TEST START ===")
        
        val editText = findViewById<EditText>(R.id.et_phone_input)
        
        // The waits run on a worker thread, so the main thread is not blocked.
        Thread {
            runOnUiThread { editText.setText("") }
            Thread.sleep(300)
            runOnUiThread { editText.requestFocus() }
            Thread.sleep(500)
        
            showToast("请点击悬浮球测试电话输入")
            Log.i("OmniTouch-Test", "=== PHONE INPUT TEST END === (请点击悬浮球)")
        }.start()
    }
    
    /**
     * Same steps as testEmailInput, applied to et_url_input.
     */
    private fun testUrlInput() {
        Log.i("OmniTouch-Test", "=== URL INPUT TEST START ===")
        
        val editText = findViewById<EditText>(R.id.et_url_input)
        
        // The waits run on a worker thread, so the main thread is not blocked.
        Thread {
            runOnUiThread { editText.setText("") }
            Thread.sleep(300)
            runOnUiThread { editText.requestFocus() }
            Thread.sleep(500)
        
            showToast("请点击悬浮球测试URL输入")
            Log.i("OmniTouch-Test", "=== URL INPUT TEST END === (请点击悬浮球)")
        }.start()
    }
    
    /**
     * Same steps as testEmailInput, applied to et_password_input.
     */
    private fun testPasswordInput() {
        Log.i("OmniTouch-Test", "=== PASSWORD INPUT TEST START ===")
        
        val editText = findViewById<EditText>(R.id.et_password_input)
        
        // The waits run on a worker thread, so the main thread is not blocked.
        Thread {
            runOnUiThread { editText.setText("") }
            Thread.sleep(300)
            runOnUiThread { editText.requestFocus() }
            Thread.sleep(500)
        
            showToast("请点击悬浮球测试密码输入")
            Log.i("OmniTouch-Test", "=== PASSWORD INPUT TEST END === (请点击悬浮球)")
        }.start()
    }
    
    
    
    
}
