/*
 * Shows a chat history in a RecyclerView, drawing every ChatMessage with one row layout that holds
 * both a user bubble and an agent bubble; bind() shows one bubble according to the message type.
 * Agent results can carry a loosely typed cardData map, which bind() turns into views inside a
 * card container: an insight line, product rows in one of two item formats, and a row of action
 * buttons. Taps call back into ChatActivity (send a reply, speak, open or convert an item, run an
 * agent command) by casting the view's context, so those calls are skipped when the context is
 * another class. User images are decoded on the IO dispatcher in the context's lifecycleScope and
 * set on the main thread only while the holder still shows the same URI.
 */
package com.mellebex.omnitouch2

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 聊天消息列表适配器
 * 展示用户消息 + Agent 执行结果
 */
class ChatAdapter : ListAdapter<ChatMessage, ChatAdapter.MessageViewHolder>(DiffCallback) {

    /**
     * Rows count as the same item when their ids match. Contents are compared with equals(), so
     * whether a changed field rebinds a row depends on how ChatMessage defines equals.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<ChatMessage>() {
        override fun areItemsTheSame(old: ChatMessage, new: ChatMessage): Boolean {
            return old.id == new.id
        }
        override fun areContentsTheSame(old: ChatMessage, new: ChatMessage): Boolean {
            return old == new
        }
    }

    /**
     * Every message uses the same layout and no view type is read, so a holder can be recycled for
     * any message type. bind() must therefore reset the views that other types may have changed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
        return MessageViewHolder(v)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Holds both bubbles of one row. The card and chip containers are emptied and rebuilt on every
     * bind, while the bubble views are only shown, hidden or given new text.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvUser: TextView = itemView.findViewById(R.id.tv_user_message)
        private val tvUserTime: TextView = itemView.findViewById(R.id.tv_user_time)
        val ivUserImage: ImageView = itemView.findViewById(R.id.iv_user_image)
        private val tvAgent: TextView = itemView.findViewById(R.id.tv_agent_message)
        private val tvAgentTime: TextView = itemView.findViewById(R.id.tv_agent_time)
        private val userBubble: View = itemView.findViewById(R.id.bubble_user)
        private val agentBubble: View = itemView.findViewById(R.id.bubble_agent)

        // 结果卡片（含动态内容区）
        private val cardResult: View = itemView.findViewById(R.id.card_result)
        private val tvCardTitle: TextView = itemView.findViewById(R.id.tv_card_title)
        private val containerCardItems: ViewGroup = itemView.findViewById(R.id.container_card_items)
        private val tvCardFooter: TextView = itemView.findViewById(R.id.tv_card_footer)
        private val containerChips: ViewGroup = itemView.findViewById(R.id.container_chips)

        fun bind(msg: ChatMessage) {
            // A new formatter is created on each bind and prints hours and minutes in the device
            // locale, so a timestamp at 14:05 local time shows "14:05".
            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            val timeStr = fmt.format(Date(msg.timestamp))

            // 默认隐藏卡片
            cardResult.visibility = View.GONE
            tvCardFooter.visibility = View.GONE
            // bindResultCard and bindChips only ever add views. Without clearing both containers
            // here, a recycled holder would pile the previous message's rows on top of the new
            // ones.
            containerCardItems.removeAllViews()
            containerChips.removeAllViews()
            containerChips.visibility = View.GONE

            when (msg.type) {
                MessageType.USER_TEXT -> {
                    ivUserImage.visibility = View.GONE
                    tvUser.visibility = View.VISIBLE
                    tvUser.text = msg.text
                    // 点击弹出复制菜单
                    tvUser.setOnClickListener { v -> showTextMenu(v, msg.text) }
                    tvUserTime.text = timeStr
                    tvUserTime.visibility = View.VISIBLE
                    userBubble.visibility = View.VISIBLE
                    agentBubble.visibility = View.GONE
                }
                // The image view starts hidden. loadUserImage either makes it visible or, when
                // there is no URI, writes a text placeholder instead.
                MessageType.USER_IMAGE -> {
                    ivUserImage.visibility = View.GONE
                    tvUser.visibility = View.GONE
                    userBubble.visibility = View.VISIBLE
                    agentBubble.visibility = View.GONE
                    // 点击查看大图
                    ivUserImage.setOnClickListener { showFullImage(msg) }
                    loadUserImage(msg)
                    // The caption is applied after loadUserImage, so a non-blank caption replaces
                    // the placeholder text that loadUserImage writes for a blank URI.
                    if (!msg.text.isNullOrBlank()) {
                        tvUser.text = msg.text
                        tvUser.visibility = View.VISIBLE
                    }
                    tvUserTime.text = timeStr
                    tvUserTime.visibility = View.VISIBLE
                }
                MessageType.AGENT_STATUS -> {
                    // Status rows show dimmed text with an hourglass prefix and no time stamp.
                    tvAgent.text = "⏳ ${msg.text}"
                    tvAgent.alpha = 0.6f
                    // A recycled holder may still carry an earlier message's copy listener.
                    tvAgent.setOnClickListener(null)
                    tvAgentTime.visibility = View.GONE
                    agentBubble.visibility = View.VISIBLE
                    userBubble.visibility = View.GONE
                }
                MessageType.AGENT_RESULT -> {
                    // 从 cardData 读取（新格式）或旧格式兼容
                    val cardData = msg.cardData
                    // The card is drawn only when both cardData and cardType are present.
                    // Otherwise the result shows as plain text with the same copy menu.
                    if (cardData != null && msg.cardType != null) {
                        tvAgent.text = msg.text
                        tvAgent.alpha = 1f
                        // 点击气泡文字 → 复制弹窗
                        tvAgent.setOnClickListener { v -> showTextMenu(v, msg.text) }
                        bindResultCard(msg, cardData)
                    } else {
                        tvAgent.text = msg.text
                        tvAgent.alpha = 1f
                        tvAgent.setOnClickListener { v -> showTextMenu(v, msg.text) }
                    }
                    tvAgentTime.text = timeStr
                    tvAgentTime.visibility = View.VISIBLE
                    agentBubble.visibility = View.VISIBLE
                    userBubble.visibility = View.GONE
                }
                MessageType.AGENT_TEXT -> {
                    tvAgent.text = msg.text
                    tvAgent.alpha = 1f
                    // 点击复制
                    tvAgent.setOnClickListener { v -> showTextMenu(v, msg.text) }
                    tvAgentTime.text = timeStr
                    tvAgentTime.visibility = View.VISIBLE
                    agentBubble.visibility = View.VISIBLE
                    userBubble.visibility = View.GONE
                    // 展示选项 Chip
                    val options = msg.options
                    // Chips appear only for a non-empty options list. The chip container was
                    // already cleared and hidden at the top of bind().
                    if (!options.isNullOrEmpty()) {
                        bindChips(options)
                    }
                }
                else -> {
                    // Any other type falls back to a plain agent bubble with a time stamp.
                    tvAgent.text = msg.text
                    tvAgentTime.text = timeStr
                    tvAgentTime.visibility = View.VISIBLE
                    agentBubble.visibility = View.VISIBLE
                    userBubble.visibility = View.GONE
                }
            }
        }

        /** 绑定选项 Chips — 点一下直接发送 */
        private fun bindChips(options: List<String>) {
            val ctx = itemView.context
            containerChips.visibility = View.VISIBLE
            // One chip is added per option, stacked with a small bottom margin. A tap sends the
            // bare option text, without the ▸ prefix, through ChatActivity.sendMessageText, the
            // same as if the user had typed that reply.
            options.forEach { option ->
                val chip = TextView(ctx).apply {
                    text = "▸ $option"
                    textSize = 13f
                    setTextColor(0xFF4F46E5.toInt())
                    setBackgroundColor(0xFFEEF2FF.toInt())
                    setPadding(12, 8, 12, 8)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 6 }
                    setOnClickListener {
                        (ctx as? ChatActivity)?.sendMessageText(option)
                    }
                }
                containerChips.addView(chip)
            }
        }

        /** 动态绑定结果卡片 — 自动适配统一格式和旧格式的 item */
        private fun bindResultCard(msg: ChatMessage, cardData: Map<String, Any?>) {
            val ctx = itemView.context
            // _platform is the card-level platform name. It is used as the fallback platform in
            // item taps and agent searches, and a fixed default name is used when it is absent or
            // not a string.
            val cardPlatform = cardData["_platform"] as? String ?: "淘宝"

            // 标题
            val title = cardData["title"] as? String ?: "完成"
            // cardType "info" gets a check-mark prefix and any other type gets a crown. For
            // example, an "info" card with no title shows "✅ 完成".
            tvCardTitle.text = "${if (msg.cardType == "info") "✅" else "👑"} $title"
            cardResult.visibility = View.VISIBLE

            // AI 一句话洞察
            val aiInsight = cardData["ai_insight"] as? String
            if (!aiInsight.isNullOrBlank()) {
                val insightTv = TextView(ctx).apply {
                    text = "💡 $aiInsight"
                    textSize = 13f
                    setTextColor(0xFF1E40AF.toInt())
                    setBackgroundColor(0xFFEFF6FF.toInt())
                    setPadding(10, 8, 10, 8)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 8 }
                }
                containerCardItems.addView(insightTv)
            }

            // Because of type erasure, this cast only checks that the value is a List. Each
            // element is then used as a string-keyed map.
            val items = cardData["items"] as? List<Map<String, Any?>>
            if (!items.isNullOrEmpty()) {
                // 判断是否是统一格式（含 platform_name）
                val isUniversal = items.any { it.containsKey("platform_name") }
                for (item in items) {
                    if (isUniversal) {
                        bindUniversalItem(ctx, item, cardPlatform)
                    } else {
                        bindLegacyItem(ctx, item, cardPlatform)
                    }
                }
            } else {
                // 无 items，显示文本摘要
                val summary = cardData["summary"] as? String ?: msg.text
                // With no items, the card shows summary, or the message text when summary is
                // missing or not a string.
                val tv = TextView(ctx).apply {
                    text = summary
                    textSize = 13f
                    setTextColor(0xFF4B5563.toInt())
                    setPadding(0, 2, 0, 2)
                }
                containerCardItems.addView(tv)
            }

            // ── 操作按钮行（判是否有 actions）────────────────
            val actions = cardData["actions"] as? List<*>
            // The divider and action row are added only for a non-empty actions list.
            if (!actions.isNullOrEmpty()) {
                // 分割线
                val divider = TextView(ctx).apply {
                    text = "—"
                    textSize = 10f
                    setTextColor(0xFFD1D5DB.toInt())
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 4; bottomMargin = 2 }
                }
                containerCardItems.addView(divider)

                val actionRow = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                for (act in actions) {
                    // Entries that are not maps, or that lack a string label, are skipped. A
                    // missing type defaults to copy.
                    val actMap = act as? Map<String, Any?> ?: continue
                    val label = actMap["label"] as? String ?: continue
                    val type = actMap["type"] as? String ?: "copy"
                    val chip = TextView(ctx).apply {
                        text = label
                        textSize = 12f
                        setTextColor(0xFF6366F1.toInt())
                        setBackgroundColor(0xFFEEF2FF.toInt())
                        setPadding(14, 7, 14, 7)
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginEnd = 10 }
                        setOnClickListener {
                            // Each click gets this action's own map plus the whole cardData. Copy
                            // and save read the card, and only link reads the action.
                            handleCardAction(type, actMap, cardData)
                        }
                        isClickable = true
                        isFocusable = true
                    }
                    actionRow.addView(chip)
                }
                containerCardItems.addView(actionRow)
                tvCardFooter.visibility = View.GONE
            }
        }

        /** 处理卡片操作按钮点击 */
        private fun handleCardAction(type: String, action: Map<*, *>, cardData: Map<String, Any?>) {
            val ctx = itemView.context
            // Types other than copy, link and save do nothing.
            when (type) {
                "copy" -> {
                    // 拼装比价文本
                    val sb = StringBuilder()
                    // Builds the clip from title, summary and one line per item. For title "A", no
                    // summary and an item {platform_name "P", main_title "N", highlight_price
                    // "9"}, the text is "A\n[P] N  9". Legacy items fall back to label and value.
                    val title = cardData["title"] as? String ?: ""
                    val summary = cardData["summary"] as? String ?: ""
                    if (title.isNotBlank()) sb.append(title).append('\n')
                    if (summary.isNotBlank()) sb.append(summary).append('\n')
                    // items 不是 List 时跳过
                    val items = cardData["items"] as? List<Map<String, Any?>>
                    items?.forEach { item ->
                        val platform = item["platform_name"] as? String ?: ""
                        val name = item["main_title"] as? String ?: item["label"] as? String ?: ""
                        val price = item["highlight_price"] as? String ?: item["value"] as? String ?: ""
                        val tag = if (platform.isNotEmpty()) "[$platform] " else ""
                        sb.append("$tag$name  $price").append('\n')
                    }
                    // 写入剪贴板
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // trim() drops the trailing newline left by the last appended line.
                    val clip = ClipData.newPlainText("比价结果", sb.toString().trim())
                    // After the clip is set, speech happens only when the context is a
                    // ChatActivity with a non-null agentExecutor. The toast shows in every case.
                    clipboard.setPrimaryClip(clip)
                    (ctx as? ChatActivity)?.agentExecutor?.speak("已复制到剪贴板")
                    Toast.makeText(ctx, "已复制，可粘贴到微信或备忘录", Toast.LENGTH_SHORT).show()
                }
                "link" -> {
                    // A link action without a string url is silently ignored. If starting the
                    // activity throws, for example because no app handles the URI, a toast is
                    // shown instead of crashing.
                    val url = action["url"] as? String ?: return
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(ctx, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                }
                "save" -> {
                    val title = cardData["title"] as? String ?: "待购商品"
                    val summary = cardData["summary"] as? String ?: ""
                    // Each save writes a new key ending in the current millisecond time, so saving
                    // the same card twice creates two entries. The value is stored as "title |
                    // summary".
                    MemoryBank.savePreference("wishlist_${System.currentTimeMillis()}", "$title | $summary")
                    (ctx as? ChatActivity)?.agentExecutor?.speak("已加入待购清单")
                    Toast.makeText(ctx, "已加入待购清单，下次打开App可查看", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /** 绑定统一格式 item */
        private fun bindUniversalItem(ctx: Context, item: Map<String, Any?>, cardPlatform: String) {
            // is_best_choice must be an actual Boolean. A string such as "true" is treated as
            // false, and only a true value gets the highlighted background.
            val isBest = item["is_best_choice"] as? Boolean ?: false
            val container = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(12, 10, 12, 10)
                setBackgroundColor(if (isBest) 0xFFF0FDF4.toInt() else 0xFFF9FAFB.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 8 }

                // 点击商品 → 打开详情页
                setOnClickListener {
                    // Tap order: click_url, else goods_sign, is opened as a URL; else a non-blank
                    // item_id goes to ChatActivity.convertAndOpenItem; else the agent is asked to
                    // search the platform for the title.
                    val act = ctx as? ChatActivity
                    // platform_name from the item wins, and the card's _platform is the fallback.
                    val platform = item["platform_name"] as? String ?: cardPlatform
                    val title = item["main_title"] as? String ?: ""

                    // 优先用 click_url，其次 goods_sign
                    var url = item["click_url"] as? String ?: item["goods_sign"] as? String

                    // An empty-string click_url is non-null, so goods_sign is never consulted and
                    // the tap goes to the item_id or search branch.
                    if (!url.isNullOrBlank()) {
                        try {
                            if (url.startsWith("//")) url = "https:$url"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // 按域名识别目标主App，尝试唤起
                                val pkg = resolveCpsPackage(url)
                                // Once a package is set, startActivity throws
                                // ActivityNotFoundException if that app is not installed, and that
                                // lands in the catch below.
                                if (pkg != null) setPackage(pkg)
                            }
                            act?.startActivity(intent)
                            // The spoken title is cut to its first 15 characters.
                            act?.agentExecutor?.speak("已打开${(item["main_title"] as? String ?: "").take(15)}")
                        } catch (e: Exception) {
                            Log.e("ChatAdapter", "open url failed", e)
                            Toast.makeText(ctx, "请安装淘宝App", Toast.LENGTH_SHORT).show()
                        }
                    } else if (!(item["item_id"] as? String).isNullOrBlank()) {
                        // 走转链+打开流程
                        act?.convertAndOpenItem(item)
                    } else {
                        // 兜底：Agent 搜索
                        act?.executeDirect("帮我在${platform}搜索${title}")
                    }
                }
                isClickable = true
                isFocusable = true
            }
            // 第一行：平台标签 + 商品名称 + 价格
            val row1 = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // The platform tag is added only for a non-empty platform_name. There is no fallback
            // to the card platform here, unlike in the tap handler.
            val platform = item["platform_name"] as? String ?: ""
            if (platform.isNotEmpty()) {
                val tag = TextView(ctx).apply {
                    text = platform
                    textSize = 11f
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundColor(0xFF6366F1.toInt())
                    setPadding(6, 2, 6, 2)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = 8 }
                }
                row1.addView(tag)
            }
            val nameTv = TextView(ctx).apply {
                text = (item["main_title"] as? String) ?: ""
                textSize = 14f
                setTextColor(0xFF111827.toInt())
                // A zero width with weight 1 makes the name fill the space between the tag and the
                // price, which keeps the price at the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            row1.addView(nameTv)
            val priceTv = TextView(ctx).apply {
                text = (item["highlight_price"] as? String) ?: ""
                textSize = 16f
                setTextColor(0xFFDC2626.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }
            row1.addView(priceTv)
            container.addView(row1)

            containerCardItems.addView(container)
        }

        /** 点击菜单 */
        private fun showTextMenu(anchor: View, text: String) {
            val ctx = itemView.context
            // A popup with a single item whose id 1 means Copy. The listener returns true, so
            // every click is consumed, and the text copied is the one captured at bind time.
            val popup = PopupMenu(ctx, anchor)
            popup.menu.add(0, 1, 0, "复制")
            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == 1) {
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("omnitouch", text))
                }
                true
            }
            popup.show()
        }

        // ========== 图片加载 ==========

        /** 上次加载的 URI 字符串，用于防止重复加载 */
        private var lastLoadedUri: String? = null
        /**
         * The current decode job of this holder. It is cancelled before a new load starts, so each
         * holder runs at most one thumbnail decode at a time.
         */
        private var imageJob: Job? = null

        /** 加载用户发送的图片：已显示同一张则直接复用，否则异步读取 */
        private fun loadUserImage(msg: ChatMessage) {
            val uriStr = msg.imageUri
            // Without a URI, a camera-emoji text stands in for the image and the image view stays
            // hidden, as bind() left it.
            if (uriStr.isNullOrBlank()) {
                tvUser.text = "📷 图片"
                tvUser.visibility = View.VISIBLE
                return
            }

            // 已加载过同一张图且当前仍在显示 → 直接复用
            if (uriStr == lastLoadedUri && ivUserImage.drawable != null) {
                ivUserImage.visibility = View.VISIBLE
                return
            }

            // 首次加载 or URI 变了 → 清空旧图，准备异步加载
            lastLoadedUri = uriStr
            ivUserImage.setImageResource(0)  // 清空旧图片，防止闪烁
            ivUserImage.visibility = View.VISIBLE  // 显示空 ImageView 占位，有内容时会填充

            // 异步加载，不阻塞 UI；重新绑定或 Activity 销毁时取消
            val ctx = itemView.context
            imageJob?.cancel()
            // The context is cast to LifecycleOwner, so the job runs in the host's lifecycleScope
            // and is cancelled when that lifecycle ends.
            imageJob = (ctx as LifecycleOwner).lifecycleScope.launch(Dispatchers.IO) {
                val bitmap = try {
                    // A null stream, an undecodable file or any exception all give null, and the
                    // placeholder ImageView then stays empty. The bubble is small, so the image is
                    // sampled down: longest side / 480, at least 1.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // The first pass reads only the dimensions. With inJustDecodeBounds set,
                    // decodeStream returns no bitmap and fills outWidth and outHeight.
                    ctx.contentResolver.openInputStream(Uri.parse(uriStr))?.use { BitmapFactory.decodeStream(it, null, opts) }
                    // For example, 4000×3000 gives 4000/480 = 8, and 400×300 gives 0, which is
                    // raised to 1. BitmapFactory rounds values that are not powers of two down to
                    // a power of two.
                    opts.inSampleSize = maxOf(1, maxOf(opts.outWidth, opts.outHeight) / 480)
                    opts.inJustDecodeBounds = false
                    // A second stream is opened because the first one was consumed by the bounds
                    // pass.
                    ctx.contentResolver.openInputStream(Uri.parse(uriStr))?.use { BitmapFactory.decodeStream(it, null, opts) }
                } catch (e: Exception) {
                    null
                }
                // The bitmap is set on the main thread because the ImageView may only be changed
                // there.
                withContext(Dispatchers.Main) {
                    // 期间已绑定到其他消息则丢弃结果
                    if (bitmap != null && uriStr == lastLoadedUri) {
                        ivUserImage.setImageBitmap(bitmap)
                    }
                }
            }
        }

        /** 点击查看大图 */
        private fun showFullImage(msg: ChatMessage) {
            // Decodes the full-size image without sampling, off the main thread. A missing URI or
            // a failed decode shows nothing, and tapping the image in the dialog closes it.
            val uriStr = msg.imageUri ?: return
            val ctx = itemView.context
            (ctx as LifecycleOwner).lifecycleScope.launch(Dispatchers.IO) {
                val bitmap = try {
                    ctx.contentResolver.openInputStream(Uri.parse(uriStr))?.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
                if (bitmap == null) return@launch
                withContext(Dispatchers.Main) {
                    val dialog = Dialog(ctx)
                    val iv = ImageView(ctx).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                        setOnClickListener { dialog.dismiss() }
                    }
                    dialog.setContentView(iv)
                    dialog.show()
                }
            }
        }

        // ========== 全平台 CPS 路由 ==========

        /**
         * 根据URL域名匹配目标主App的包名，使其优先拉起而非走系统浏览器。
         * 未识别的域名返回 null，由系统选择。
         */
        private fun resolveCpsPackage(url: String): String? {
            val host = try { Uri.parse(url).host ?: "" } catch (e: Exception) { "" }
            // Parse errors and URIs without a host give an empty host, which matches no rule and
            // returns null. Matching is by substring of the host, so subdomains of a listed domain
            // map to the same package.
            return when {
                // ---- 淘宝系 ----
                host.contains("taobao.com") || host.contains("alicdn.com") ->
                    "com.taobao.taobao"
                // ---- 抖音 ----
                host.contains("jinritemai.com") || host.contains("douyin.com") ||
                host.contains("snssdk.com") ->
                    "com.ss.android.ugc.aweme"
                // ---- 其他未识别 → 返回null让系统选择 ----
                else -> null
            }
        }

        /** 兜底绑定老格式 item */
        private fun bindLegacyItem(ctx: Context, item: Map<String, Any?>, cardPlatform: String) {
            // Legacy rows are a single text line, "▸ label  value", for items that have no
            // platform_name.
            val label = item["label"] as? String ?: ""
            val value = item["value"] as? String ?: ""
            val row = TextView(ctx).apply {
                text = "▸ $label  $value"
                textSize = 13f
                setTextColor(0xFF4F46E5.toInt())
                setBackgroundColor(0xFFF5F3FF.toInt())
                setPadding(10, 6, 10, 6)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 4 }
                setOnClickListener {
                    val act = ctx as? ChatActivity
                    // 优先用 click_url，其次 goods_sign
                    var url = item["click_url"] as? String
                    if (!url.isNullOrBlank()) {
                        try {
                            if (url.startsWith("//")) url = "https:$url"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                val pkg = resolveCpsPackage(url)
                                if (pkg != null) setPackage(pkg)
                            }
                            act?.startActivity(intent)
                            act?.agentExecutor?.speak("已打开${(item["label"] as? String ?: "").take(15)}")
                        } catch (e: Exception) {
                            Log.e("ChatAdapter", "open CPS link failed", e)
                            Toast.makeText(ctx, "请安装淘宝App", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Unlike the universal path, goods_sign is tried here even when click_url
                        // is present but blank.
                        var goodsSignUrl = item["goods_sign"] as? String
                        if (!goodsSignUrl.isNullOrBlank()) {
                            try {
                                if (goodsSignUrl.startsWith("//")) goodsSignUrl = "https:$goodsSignUrl"
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(goodsSignUrl)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    val pkg = resolveCpsPackage(goodsSignUrl)
                                    if (pkg != null) setPackage(pkg)
                                }
                                act?.startActivity(intent)
                                act?.agentExecutor?.speak("已打开${(item["label"] as? String ?: "").take(15)}")
                            } catch (e: Exception) {
                                Log.e("ChatAdapter", "open goods_sign failed", e)
                                Toast.makeText(ctx, "请安装淘宝App", Toast.LENGTH_SHORT).show()
                            }
                        } else if (!(item["item_id"] as? String).isNullOrBlank()) {
                            // Conversion and opening are left to ChatActivity, with the whole item
                            // map passed along.
                            act?.convertAndOpenItem(item)
                        } else {
                            act?.executeDirect("帮我在${cardPlatform}搜索${label}")
                        }
                    }
                }
            }
            containerCardItems.addView(row)
        }
    }
}
