/*
 * Stand-in for the HighLight library's shapes (zhy.com.highlight.shape): how the hole around a
 * target is cut, widened by dx and dy.
 */
package zhy.com.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * blurRadius goes unused here, whereas the library blurs the hole's edge with it.
 */
abstract class LightShape(val dx: Float = 15f, val dy: Float = 15f, val blurRadius: Float = 15f) {
    fun draw(canvas: Canvas, paint: Paint, rect: RectF) =
        drawShape(canvas, paint, RectF(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy))

    protected abstract fun drawShape(canvas: Canvas, paint: Paint, rect: RectF)
}
