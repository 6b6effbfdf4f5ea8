/* Stand-in for the HighLight library's round hole. */
package zhy.com.highlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class CircleLightShape : LightShape() {
    override fun drawShape(canvas: Canvas, paint: Paint, rect: RectF) =
        canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, paint)
}
