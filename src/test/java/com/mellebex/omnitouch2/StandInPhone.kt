/*
 * Puts accessibility node trees in front of OmniAccessibilityService and answers their actions as
 * an app's screen would. Every screen goes through show, which sets the service's root and sends a
 * window-state event carrying the root's package, so the service learns the package of each shown
 * tree. showShop builds a fresh shop screen on each search-box SET_TEXT or 搜索 click. showViews
 * instead mirrors a real activity's view tree once and forwards node actions to the views on the
 * main thread. An Instrumentation monitor installed at construction turns launcher starts of the
 * SHOPS packages into showShop calls.
 */
package com.mellebex.omnitouch2

import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration

/**
 * STAND-IN for the phone around the app (the host's part, as the system would do it): creates
 * OmniAccessibilityService as Android does when the user enables it, installs launchable shop
 * apps, and shows a foreground shop screen of accessibility nodes whose SET_TEXT and CLICK change
 * it as a real app would. Launching one of the apps brings its screen to the front.
 */
class StandInPhone {
    /**
     * Created through Robolectric as soon as a StandInPhone is built, so constructing the phone
     * brings the service up.
     */
    val service: OmniAccessibilityService = Robolectric.setupService(OmniAccessibilityService::class.java)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read from the display metrics on each use rather than stored.
     */
    private val width get() = service.resources.displayMetrics.widthPixels
    private val height get() = service.resources.displayMetrics.heightPixels

    /** Names spoken or launched, for the start's output. */
    val launched = mutableListOf<String>()

    init {
        val pm = shadowOf(app.packageManager)
        // Each shop package gets a MainActivity with a MAIN/LAUNCHER filter, so the package
        // manager resolves a launch intent for it. Packages outside SHOPS have none, which is why
        // launchApp fails for them.
        for (pkg in SHOPS.keys) {
            val component = ComponentName(pkg, "$pkg.MainActivity")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                // The package is taken from the component, else from the intent's package. Only
                // launcher starts for shop packages are recorded and answered by showing that
                // shop.
                val pkg = intent.component?.packageName ?: intent.`package`
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && pkg in SHOPS) {
                    launched += pkg!!
                    showShop(pkg)
                }
                // Returning null leaves the start itself to proceed as usual instead of supplying
                // a result for it.
                return null
            }
        })
    }

    /** Puts a root node in front and tells the service, as the system does on a window change. */
    fun show(root: AccessibilityNodeInfo) {
        // The event's package comes from the root, so a tree must carry its package for the
        // service's current app to change.
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = root.packageName
        })
    }

    /** A shop app: title, search box, 搜索 button, then categories or search results, and a tab bar. */
    fun showShop(pkg: String, query: String = "", results: Boolean = false) {
        // y is the running top edge: node() places each row below the previous one and advances y
        // by the row's height.
        var y = 0
        fun node(cls: String, text: String, h: Int = 30) = AccessibilityNodeInfo.obtain().apply {
            className = cls; packageName = pkg; this.text = text
            isVisibleToUser = true; isEnabled = true
            setBoundsInScreen(Rect(0, y, width, y + h)); y += h
        }
        val root = node("android.widget.FrameLayout", "").apply { setBoundsInScreen(Rect(0, 0, width, height)) }
        // The root moved y to 30 when it was built, so y is reset and the first child starts at
        // the top. The rows then lie at: title 0 to 30, search box 30 to 60, button 60 to 90, five
        // category or three result rows of 40 each, then four tabs of 30 each.
        y = 0
        val add = { child: AccessibilityNodeInfo -> shadowOf(root).addChild(child); child }
        add(node("android.widget.TextView", SHOPS.getValue(pkg)))
        val search = add(node("android.widget.EditText", query).apply { isEditable = true; isFocusable = true; isClickable = true })
        // SET_TEXT replaces the whole screen with a new one that shows the query in the box. The
        // old nodes are not updated, so callers must read the new root.
        shadowOf(search).setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT -> {
                    showShop(pkg, args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString() ?: "")
                    true
                }
                AccessibilityNodeInfo.ACTION_FOCUS, AccessibilityNodeInfo.ACTION_CLICK -> true
                else -> false
            }
        }
        val button = add(node("android.widget.Button", "搜索").apply { isClickable = true; isFocusable = true })
        // A click re-renders with the query this screen was built with, and lists results only
        // when that query is not empty.
        shadowOf(button).setOnPerformActionListener { action, _ ->
            (action == AccessibilityNodeInfo.ACTION_CLICK).also { if (it) showShop(pkg, query, results = query.isNotEmpty()) }
        }
        // Prices differ by each shop's position in SHOPS, with offsets -100, 50, 200 and 350. For
        // example, the query 耳机 in the first shop lists 耳机 旗舰款 ¥2899.
        val offset = SHOPS.keys.indexOf(pkg) * 150 - 100
        val rows = if (results) listOf("旗舰款" to 2999, "标准版" to 1999, "青春版" to 1299).map { (m, p) -> "$query $m ¥${p + offset}" }
            else listOf("手机数码", "服饰鞋包", "家用电器", "美妆个护", "食品生鲜")
        rows.forEach { add(node("android.widget.TextView", it, 40).apply { isClickable = true }) }
        listOf("首页", "消息", "购物车", "我的").forEach { add(node("android.widget.TextView", it).apply { isClickable = true }) }
        show(root)
    }

    /** Shows a real activity's views as the foreground window; node actions act on the views. */
    fun showViews(view: View) = show(mirror(view))

    private fun mirror(view: View): AccessibilityNodeInfo {
        // Copies the view's state at this moment. Later changes to the view appear only after
        // showViews is called again.
        val n = AccessibilityNodeInfo.obtain()
        n.className = view.accessibilityClassName
        n.packageName = view.context.packageName
        if (view.id != View.NO_ID) n.viewIdResourceName = view.resources.getResourceName(view.id)
        if (view is TextView) { n.text = view.text; n.hintText = view.hint }
        n.isClickable = view.isClickable; n.isEnabled = view.isEnabled; n.isFocusable = view.isFocusable
        n.isEditable = view is EditText; n.isVisibleToUser = view.isShown
        // Bounds are the part of the view visible on screen, as getGlobalVisibleRect reports it.
        n.setBoundsInScreen(Rect().also { view.getGlobalVisibleRect(it) })
        shadowOf(n).setOnPerformActionListener { action, args ->
            onMain {
                when (action) {
                    AccessibilityNodeInfo.ACTION_CLICK -> view.performClick()
                    AccessibilityNodeInfo.ACTION_FOCUS -> view.requestFocus()
                    // SET_TEXT works only on an EditText; any other view reports false.
                    AccessibilityNodeInfo.ACTION_SET_TEXT -> (view as? EditText)?.let {
                        it.setText(args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)); true
                    } ?: false
                    else -> false
                }
            }
        }
        // Children are mirrored depth first in child order, so node child indices match view child
        // indices.
        if (view is ViewGroup) for (i in 0 until view.childCount) shadowOf(n).addChild(mirror(view.getChildAt(i)))
        return n
    }

    /**
     * On the main thread this runs block directly. From any other thread it posts block to the
     * main looper and blocks the caller until block has run or 10 s have passed.
     */
    private fun <T> onMain(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var result: T? = null
        val done = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post { result = block(); done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    companion object {
        /**
         * A linked map keeps insertion order, which showShop's price offset relies on through
         * indexOf.
         */
        val SHOPS = linkedMapOf("com.taobao.taobao" to "淘宝", "com.jingdong.app.mall" to "京东",
            "com.xunmeng.pinduoduo" to "拼多多", "com.sankuai.meituan" to "美团")

        /** The microphone: a steady tone, 120 ms of 16 kHz 16-bit PCM per chunk, delivered in real time. */
        fun useMicrophone() = ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                    // Sleeps as long as len bytes last at 32000 bytes a second, so 3840 bytes take
                    // 120 ms and reads pace like a live source. Every 16-bit sample gets the same
                    // two bytes.
                    Thread.sleep(len * 1000L / 32000)
                    for (i in off until off + len step 2) { b[i] = 0xE8.toByte(); b[i + 1] = 0x03 }
                    return len
                }
            }
        }

        /** Lets the main looper run until [done] holds or [timeoutMs] passes. */
        fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                // Each round advances looper time by 20 ms and real time by 20 ms, so both posted
                // delays and background threads progress. After the timeout the looper is drained
                // once more before a last check.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (done()) return true
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
            return done()
        }
    }
}
