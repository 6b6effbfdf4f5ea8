/* Stand-in for the HighLight library's rectangular hole with rounded corners rx, ry. */
package zhy.com.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class RectLightShape(
    dx: Float = 15f, dy: Float = 15f, blurRadius: Float = 15f, val rx: Float = 6f, val ry: Float = 6f
) : LightShape(dx, dy, blurRadius) {
    override fun drawShape(canvas: Canvas, paint: Paint, rect: RectF) = canvas.drawRoundRect(rect, rx, ry, paint)
}
