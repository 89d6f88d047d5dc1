/*
 * Loads a user image from a content URI into a chat message holder in two decode passes: the first
 * reads only the dimensions, the second decodes with a sample size that shrinks the longest side
 * toward 480 px. Every view change runs on the main dispatcher. A null stream, a null bitmap or
 * any exception hides the image view and shows the placeholder text instead.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import java.io.InputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从 URI 采样解码图片，主线程显示，失败显示占位文本 */
private suspend fun ChatAdapter.loadUserImage(
    uriStr: String,
    ctx: Context,
    holder: ChatAdapter.MessageViewHolder
) {
    try {
        val uri = Uri.parse(uriStr)
        val inputStream: InputStream? = ctx.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            withContext(Dispatchers.Main) {
                holder.ivUserImage.visibility = View.GONE
                holder.tvUser.text = "📷 图片"
                holder.tvUser.visibility = View.VISIBLE
            }
            return
        }

        // 第一次只读尺寸，不真正解码
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeStream(inputStream, null, opts)
        // The bounds pass consumes this stream, so the full decode reopens the URI.
        inputStream.close()

        // 采样比例：最长边除以 480px，至少为 1
        val reqWidth = 480
        // Without resetting this, the second decode would again fill only the dimensions and
        // return no bitmap.
        opts.inJustDecodeBounds = false
        // Integer division: 2000x1500 gives 2000/480 = 4, while 400x300 gives 0, raised to 1. The
        // decoder may round this value down to a power of two.
        opts.inSampleSize = (max(1,
            max(opts.outWidth, opts.outHeight) / reqWidth))

        // 第二次：真正解码
        val stream2 = ctx.contentResolver.openInputStream(uri)
        if (stream2 == null) {
            withContext(Dispatchers.Main) {
                holder.ivUserImage.visibility = View.GONE
                holder.tvUser.text = "📷 图片"
                holder.tvUser.visibility = View.VISIBLE
            }
            return
        }
        val bitmap = BitmapFactory.decodeStream(stream2, null, opts)
        stream2.close()

        // Null here means the stream's data could not be decoded as an image.
        if (bitmap == null) {
            withContext(Dispatchers.Main) {
                holder.ivUserImage.visibility = View.GONE
                holder.tvUser.text = "📷 图片"
                holder.tvUser.visibility = View.VISIBLE
            }
            return
        }

        withContext(Dispatchers.Main) {
            holder.ivUserImage.setImageBitmap(bitmap)
            holder.ivUserImage.visibility = View.VISIBLE
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            holder.ivUserImage.visibility = View.GONE
            holder.tvUser.text = "📷 图片"
            holder.tvUser.visibility = View.VISIBLE
        }
    }
}
