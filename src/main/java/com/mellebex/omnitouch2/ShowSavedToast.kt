/*
 * Shows a short toast confirming that an image was saved to the gallery.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.widget.Toast

/** 保存到相册成功后的提示 */
private fun showSavedToast(ctx: Context) {
    Toast.makeText(ctx, "已保存至相册", Toast.LENGTH_SHORT).show()
}
