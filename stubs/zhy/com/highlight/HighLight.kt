/*
 * Stand-in for the HighLight guide library (zhy.com.highlight), which no registry serves: an overlay
 * over the screen with a hole around one target at a time and its guide layout beside it. With
 * isNext each tap moves to the next target and calls the next callback for it; a tap on the last
 * target calls the click callback, and removes the overlay when autoRemove is set.
 */
package zhy.com.highlight

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import zhy.com.highlight.shape.LightShape

class HighLight(private val activity: Activity) {
    var autoRemove = true
    /** The overlay always takes the taps; kept for the callers that set it. */
    var intercept = true
    var isNext = false
    private val items = mutableListOf<Item>()
    private var clickCallback: () -> Unit = {}
    private var nextCallback: (HighLight, View, View) -> Unit = { _, _, _ -> }
    private var overlay: Overlay? = null
    private var index = -1

    /**
     * The library's MarginInfo also carries rightMargin and bottomMargin, but here only left and
     * top place the tip.
     */
    class MarginInfo(var leftMargin: Float, var topMargin: Float)

    private class Item(
        val view: View, val layoutId: Int,
        val onPos: (Float, Float, RectF, MarginInfo) -> Unit, val shape: LightShape
    )

    fun setClickCallback(callback: () -> Unit) = apply { clickCallback = callback }

    fun setOnNextCallback(callback: (HighLight, View, View) -> Unit) = apply { nextCallback = callback }

    fun addHighLight(
        view: View, layoutId: Int, onPos: (Float, Float, RectF, MarginInfo) -> Unit, shape: LightShape
    ) = apply { items += Item(view, layoutId, onPos, shape) }

    fun show() {
        if (overlay != null || items.isEmpty()) return
        val root = activity.window.decorView as ViewGroup
        overlay = Overlay(activity).also { view ->
            view.setOnClickListener { onTap() }
            root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        index = -1
        // Without isNext, the library shows every target's hole and tip at once, whereas this stub
        // shows only the first and ends on the first tap.
        next()
    }

    fun next() {
        val view = overlay ?: return
        if (index + 1 >= items.size) return
        val item = items[++index]
        val location = IntArray(2).also { item.view.getLocationInWindow(it) }
        val rect = RectF(
            location[0].toFloat(), location[1].toFloat(),
            (location[0] + item.view.width).toFloat(), (location[1] + item.view.height).toFloat()
        )
        val margin = MarginInfo(rect.left, rect.bottom)
        item.onPos(view.width - rect.right, view.height - rect.bottom, rect, margin)
        view.removeAllViews()
        val tip = LayoutInflater.from(activity).inflate(item.layoutId, view, false)
        view.addView(tip, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = margin.leftMargin.toInt()
            topMargin = margin.topMargin.toInt()
        })
        view.hole = rect
        view.shape = item.shape
        view.invalidate()
        nextCallback(this, item.view, tip)
    }

    fun remove() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    private fun onTap() {
        if (isNext && index + 1 < items.size) {
            next()
        } else {
            clickCallback()
            if (autoRemove) remove()
        }
    }

    private class Overlay(context: Context) : FrameLayout(context) {
        var hole = RectF()
        var shape: LightShape? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(0xB3000000.toInt())
            shape?.draw(canvas, paint, hole)
        }
    }
}
