/*
 * Draws the round start button and spins a quarter arc while running. startSpeed and reset set the
 * state, start or cancel an endless animator that sweeps from 0 to 360 every 1.5 s, and redraw. On
 * each animator frame the value becomes the arc's start angle, and the view is invalidated.
 */
package com.github.kr328.clash.weight

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.kr328.clash.model.State
import com.rocket.app.R

/** The round start button: the theme colour with its word while stopped, a turning arc while running. */
class NewSpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    var currentStatus = State.STOPPED
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val arc = RectF()
    private var angle = 0f
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            angle = it.animatedValue as Float
            invalidate()
        }
    }

    fun startSpeed() {
        currentStatus = State.RUNNING
        animator.start()
        invalidate()
    }

    fun reset() {
        currentStatus = State.STOPPED
        animator.cancel()
        angle = 0f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Cancelling on detach stops the endless animator from invalidating a view that is no
        // longer shown.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val running = currentStatus == State.RUNNING
        val theme = context.getColor(R.color.themeColor)
        val white = context.getColor(R.color.white)
        val cx = width / 2f
        val cy = height / 2f
        // The circle fills 85% of the smaller half-size; for example, a 200 by 100 view gives r =
        // 42.5.
        val r = minOf(cx, cy) * 0.85f
        paint.style = Paint.Style.FILL
        paint.color = if (running) white else theme
        canvas.drawCircle(cx, cy, r, paint)
        if (running) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = r * 0.08f
            paint.color = theme
            // The arc sits at 90% of the radius inside the circle, with a stroke 8% of r wide.
            arc.set(cx - r * 0.9f, cy - r * 0.9f, cx + r * 0.9f, cy + r * 0.9f)
            canvas.drawArc(arc, angle, 90f, false, paint)
            // The fill style is restored for the text drawn below.
            paint.style = Paint.Style.FILL
        }
        paint.color = if (running) theme else white
        paint.textSize = r * 0.35f
        val word = context.getString(if (running) R.string.stop else R.string.start)
        // Subtracting half of ascent plus descent centres the text vertically on cy.
        canvas.drawText(word, cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
