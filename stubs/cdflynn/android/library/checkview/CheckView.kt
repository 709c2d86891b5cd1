// Stand-in for the CheckView library (not served): check() shows a filled green circle, uncheck() clears it;
// the state is the view's activated flag.
package cdflynn.android.library.checkview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CheckView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(67, 160, 71) }

    fun check() {
        isActivated = true
        invalidate()
    }

    fun uncheck() {
        isActivated = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (isActivated) canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
