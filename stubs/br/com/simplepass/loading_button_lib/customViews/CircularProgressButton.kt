// Stand-in for the loading-button library (not served): startAnimation() disables the button and shows "…",
// doneLoadingAnimation(color, bitmap) shows the bitmap on that colour, revertAnimation() brings the button back.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private var idleText: CharSequence? = null
    private var idleBackground: Drawable? = null

    fun startAnimation() {
        if (idleText == null) {
            idleText = text
            idleBackground = background
        }
        text = "…"
        isEnabled = false
    }

    fun doneLoadingAnimation(fillColor: Int, bitmap: Bitmap) {
        text = ""
        setBackgroundColor(fillColor)
        setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, bitmap), null, null)
    }

    fun revertAnimation() {
        if (idleText == null) return
        text = idleText
        background = idleBackground
        setCompoundDrawables(null, null, null, null)
        isEnabled = true
        idleText = null
    }
}
