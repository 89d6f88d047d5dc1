/*
 * Drives OmniAccessibilityService, ActionModule and TestActivity under Robolectric against
 * accessibility node trees that the inherited phone puts in front with show, showShop or
 * showViews. Each test builds or shows a screen, calls the service or module, and then checks two
 * things: the return value, and what the shadows recorded (performed node actions, dispatched
 * gestures, global actions or window-manager views). Several steps wait 600 ms or drive the main
 * looper before reading the tree. The order show, wait, read, act therefore matters, and a read
 * straight after a show can come back empty.
 */
package com.mellebex.omnitouch2

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Rect
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest : AppTestBase() {

    /**
     * Builds a visible, enabled node of the given class in the package com.example.shop. Because
     * show passes the root's package on, putting such a tree in front makes the service report
     * that package as its current app.
     */
    private fun node(cls: String, text: String, bounds: Rect, clickable: Boolean = false) = AccessibilityNodeInfo.obtain().apply {
        className = cls; packageName = "com.example.shop"; this.text = text
        isVisibleToUser = true; isEnabled = true; isClickable = clickable
        setBoundsInScreen(bounds)
    }

    @Test
    fun serviceReadsScreenClicksWithSelfHealingTypesScrollsAndLaunches() {
        val svc = phone.service
        // The service the phone holds must be the object OmniAccessibilityService.instance
        // returns, so code reaching the service statically acts on this same object.
        assertSame(svc, OmniAccessibilityService.instance)
        assertEquals("com.taobao.taobao", svc.currentApp)
        // the components onCreate initialises
        MemoryBank.savePreference("城市", "杭州")
        // MemoryBank writes into the service's private preferences file omnitouch_memory, which
        // shows it was given a context while the service was created.
        assertEquals("杭州", svc.getSharedPreferences("omnitouch_memory", Context.MODE_PRIVATE).getString("城市", null))
        // GhostAppProfiler accepts an observation straight after the service's creation.
        assertTrue(GhostAppProfiler.observe("com.taobao.taobao", "com.android.launcher", 5, true))

        var clicks = 0
        val root = node("android.widget.FrameLayout", "", Rect(0, 0, 320, 470))
        val phoneText = node("android.widget.TextView", "客服电话 13800138000", Rect(0, 0, 320, 40))
        val buy = node("android.widget.Button", "购买", Rect(0, 50, 200, 90), clickable = true)
        // Counts only ACTION_CLICK and reports success only for it, so clicks ends at 2 only if
        // both clickNode calls below reach this very node with a real click.
        shadowOf(buy).setOnPerformActionListener { action, _ -> (action == AccessibilityNodeInfo.ACTION_CLICK).also { if (it) clicks++ } }
        shadowOf(root).addChild(phoneText); shadowOf(root).addChild(buy)
        phone.show(root)
        assertEquals("com.example.shop", svc.currentApp)

        val tree = svc.extractCompressedUITree()
        // The phone number is masked digit for digit: its eleven digits come back as eleven
        // asterisks, and the text before them is kept.
        assertTrue(tree.toString(), tree.any { it["text"] == "客服电话 ***********" })
        val buyId = tree.single { it["text"] == "购买" }["id"] as String
        assertTrue(svc.clickNode(buyId))
        // The service does not know this id, but the descriptor carries text, short class name and
        // bounds that match the button. The click still lands because the service finds the node
        // again by those attributes.
        assertTrue(svc.clickNode("node_stale", mapOf("text" to "购买", "class" to "Button",
            "bounds" to mapOf("left" to 0, "top" to 50, "right" to 200, "bottom" to 90))))
        assertEquals(2, clicks)

        phone.showShop("com.taobao.taobao")
        // If the first read right after the new screen is empty, the test waits 600 ms and reads
        // once more. The shop screen has exactly one input node, its search box.
        val input = svc.extractCompressedUITree().let { it.ifEmpty { Thread.sleep(600); svc.extractCompressedUITree() } }
            .single { it["type"] == "input" }["id"] as String
        assertTrue(svc.inputText(input, "耳机"))
        // SET_TEXT on the search box re-renders the whole shop screen with the query. The text is
        // therefore checked on the new root's child 1, the search box, and not on the old node.
        assertEquals("耳机", svc.rootInActiveWindow!!.getChild(1).text.toString())

        assertTrue(svc.performScroll("DOWN"))
        assertTrue(svc.performBack())
        assertTrue(svc.performHome())
        // performScroll adds no global action, so only back and home are recorded, in call order.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(svc).globalActionsPerformed)
        // Launching an installed shop goes through the phone's launcher monitor, which shows that
        // shop's screen and so moves currentApp. A package with no launcher activity gives false.
        assertEquals(true to null, svc.launchApp("com.xunmeng.pinduoduo"))
        assertEquals("com.xunmeng.pinduoduo", svc.currentApp)
        assertFalse(svc.launchApp("com.not.installed").first)
    }

    @Test
    @Config(qualifiers = "w1440dp-h2560dp")
    fun screenReadingRules() {
        val svc = phone.service
        val root = node("android.widget.FrameLayout", "", Rect(0, 0, 1440, 2560))
        // This field is placed right and low on the 1440 by 2560 root, at x 1100 to 1400 and y
        // 2000 to 2060.
        val search = node("android.widget.EditText", "耳机", Rect(1100, 2000, 1400, 2060)).apply { inputType = InputType.TYPE_CLASS_TEXT }
        val password = node("android.widget.EditText", "secret", Rect(0, 100, 400, 160))
            .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        shadowOf(root).addChild(search); shadowOf(root).addChild(password)
        phone.show(root)
        // an ordinary text field right and low on a large screen is kept and not masked; a password field is
        Thread.sleep(600)
        // The texts are compared as a set, so the order of the fields in the tree does not matter.
        assertEquals(setOf("耳机", "[PROTECTED]"), svc.extractCompressedUITree().map { it["text"] }.toSet())

        // right after a launch, promotion words on a rich page with no close button get no blind taps
        val page = node("android.widget.FrameLayout", "", Rect(0, 0, 1440, 2560))
        shadowOf(page).addChild(node("android.widget.TextView", "限时秒杀", Rect(100, 800, 600, 860)))
        // Thirty clickable full-width rows, 50 px apart from y 900 to 2450, make the page rich.
        // Together with the promotion text and the lack of a close button, this is the case where
        // dismissPopups must hold back.
        repeat(30) { shadowOf(page).addChild(node("android.widget.TextView", "商品 $it", Rect(0, 900 + it * 50, 1440, 950 + it * 50), clickable = true)) }
        phone.show(page)
        // Setting the last successful launch to now puts the service in the moment right after a
        // launch, which is the condition this rule depends on.
        svc.lastLaunchSuccessTime = System.currentTimeMillis()
        val gestures = shadowOf(svc).gesturesDispatched.size
        assertFalse(svc.dismissPopups())
        // No new gesture was dispatched, so no blind tap happened.
        assertEquals(gestures, shadowOf(svc).gesturesDispatched.size)
    }

    @Test
    fun actionModuleRules() {
        val svc = phone.service
        val expected = mapOf("搜索商品" to "SEARCH", "Email address" to "EMAIL", "请输入密码" to "PASSWORD",
            "手机号" to "PHONE", "年龄" to "NUMBER", "网址" to "URL", "出生日期" to "DATE", "昵称" to "TEXT")
        // Each hint here maps to its expected type. 昵称 matches none of the special types and falls
        // back to TEXT.
        assertEquals(expected, expected.mapValues { ActionModule.detectInputFieldType(it.key, "android.widget.EditText").name })
        // A non-editable class with no text also gives TEXT.
        assertEquals(ActionModule.InputFieldType.TEXT, ActionModule.detectInputFieldType("", "android.widget.ImageView"))

        val refusing = node("android.widget.EditText", "", Rect(0, 0, 100, 40))
        shadowOf(refusing).setOnPerformActionListener { _, _ -> false }
        // A node that refuses every action makes inputText return false.
        assertFalse(ActionModule.inputText(refusing, "x", svc))

        // no clickable ancestor: a tap gesture at the node's centre
        val parent = node("android.widget.LinearLayout", "", Rect(0, 0, 320, 200))
        val label = node("android.widget.TextView", "商品", Rect(20, 40, 120, 80))
        shadowOf(parent).addChild(label)
        shadowOf(parent).setOnPerformActionListener { _, _ -> true }
        // Neither the label nor its parent is clickable yet, so clickNode taps by gesture at the
        // label's centre, (70, 60) for bounds 20,40 to 120,80, even though the parent would accept
        // actions.
        assertTrue(ActionModule.clickNode(label, svc))
        assertEquals(1, shadowOf(svc).gesturesDispatched.size)
        // a clickable ancestor is clicked instead
        parent.isClickable = true
        assertTrue(ActionModule.clickNode(label, svc))
        assertEquals(1, shadowOf(svc).gesturesDispatched.size)
        // The parent received exactly one ACTION_CLICK and the gesture count stayed at 1, so the
        // first call's tap never reached the parent as a node action.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(parent).performedActions)

        // Lowercase left is accepted on a 320 by 470 screen. An unknown direction returns false.
        assertTrue(ActionModule.performScrollByDirection("left", 320, 470, svc))
        assertFalse(ActionModule.performScrollByDirection("sideways", 320, 470, svc))
    }

    @Test
    fun testScreenButtonsWorkAgainstTheService() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val t = controller.get()
        val status = t.findViewById<TextView>(R.id.tv_status)
        assertEquals("Status: Ready for testing", status.text.toString())
        // Mirrors the activity's views as the foreground window, so the buttons' checks, which go
        // through the service, see and act on this screen.
        phone.showViews(t.window.decorView)
        // Each press waits 600 ms, clicks, and then drives the main looper for up to 15 s until
        // the status contains the expected text. The failure message names the button's resource
        // entry and the status it showed.
        fun press(id: Int, expect: String) {
            Thread.sleep(600)
            t.findViewById<Button>(id).performClick()
            assertTrue("${t.resources.getResourceEntryName(id)}: ${status.text}",
                StandInPhone.waitUntil(15_000) { status.text.contains(expect) })
        }
        press(R.id.btn_check_service, "✅ Service connected")
        press(R.id.btn_test_ui_tree, "✅ UI Tree extracted")
        // The stats report the app's own package as current, because its activity is the mirrored
        // foreground tree.
        press(R.id.btn_test_stats, "• Current App: com.mellebex.omnitouch2")
        press(R.id.btn_test_desensitize, "Desensitization Test Results")
        // By this point the status must contain five check marks in all.
        assertEquals(5, Regex("✅").findAll(status.text).count())
        press(R.id.btn_test_text_input, "✅ Text input successful!")
        // The service's SET_TEXT went through the mirrored node into this EditText.
        assertEquals("✅ AI input: Hello OmniTouch! 这是测试文本123。", t.findViewById<EditText>(R.id.et_test_input).text.toString())
        press(R.id.btn_test_field_detection, "Detected: EMAIL")
        assertTrue(status.text.contains("Detected: PASSWORD"))
        press(R.id.btn_test_smart_content, "Tested 10 scenarios")
        press(R.id.btn_test_smart_input, "Success rate: 3/3")
        press(R.id.btn_test_click, "Click test")
        val info = t.findViewById<TextView>(R.id.tv_real_time_info)
        t.findViewById<Button>(R.id.btn_real_time_test).performClick()
        // The first press starts real-time monitoring, which writes the current app into the info
        // view. The second press turns it off.
        assertTrue(StandInPhone.waitUntil { info.text.contains("📱 Current App") })
        t.findViewById<Button>(R.id.btn_real_time_test).performClick()
        assertEquals("Real-time monitoring: OFF", info.text.toString())
        for ((button, field) in listOf(R.id.btn_test_email_input to R.id.et_email_input, R.id.btn_test_phone_input to R.id.et_phone_input,
                R.id.btn_test_url_input to R.id.et_url_input, R.id.btn_test_password_input to R.id.et_password_input)) {
            t.findViewById<Button>(button).performClick()
            // Each of these buttons must move focus to its own field within 3 s.
            assertTrue(StandInPhone.waitUntil(3000) { t.findViewById<EditText>(field).isFocused })
        }
        // closing the screen while the real-time test runs ends the polling and removes the overlay
        t.findViewById<Button>(R.id.btn_real_time_test).performClick()
        // The shadow window manager lists the views added as windows, so the overlay is found by
        // its text.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(t.applicationContext.getSystemService(Context.WINDOW_SERVICE))
        assertTrue(windows.views.any { (it as? TextView)?.text?.startsWith("OmniTouch") == true })
        controller.pause().stop().destroy()
        info.text = "closed"
        // A predicate that never holds makes waitUntil drive the main looper for the full 3 s.
        // This gives any leftover polling the chance to overwrite the info text.
        StandInPhone.waitUntil(3000) { false }
        assertEquals("closed", info.text.toString())
        // After destroy, no window with the overlay text is left.
        assertTrue(windows.views.none { (it as? TextView)?.text?.startsWith("OmniTouch") == true })
    }
}
