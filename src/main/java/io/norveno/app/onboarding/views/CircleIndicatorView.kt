package io.norveno.app.onboarding.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** A row of page dots; the current page's dot in the active colour, the others in the inactive one. */
class CircleIndicatorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x80FFFFFF.toInt() }
    private var count = 0
    private var current = 0

    fun setActiveIndicatorColor(@ColorRes color: Int) { activePaint.color = ContextCompat.getColor(context, color); invalidate() }
    fun setInactiveIndicatorColor(@ColorRes color: Int) { inactivePaint.color = ContextCompat.getColor(context, color); invalidate() }
    fun setPageIndicators(count: Int) { this.count = count; invalidate() }
    fun setCurrentPage(position: Int) { current = position; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 4f
        val step = radius * 4
        val start = (width - step * (count - 1)) / 2
        for (i in 0 until count) canvas.drawCircle(start + i * step, height / 2f, radius, if (i == current) activePaint else inactivePaint)
    }
}
