// Replacement for the handwriting grid screen of android.king.signature (not served): lineLength
// cells a row, each fontSize dp wide, on which the finger's strokes are drawn.
package android.king.signature

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

class GridActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lineLength = intent.getIntExtra("lineLength", 10)
        val fontSize = intent.getIntExtra("fontSize", 50)
        setContentView(GridView(this, lineLength, fontSize))
    }
}

class GridView(context: Context, private val lineLength: Int, fontSize: Int) : View(context) {
    private val cellSize = fontSize * resources.displayMetrics.density
    private val gridPaint = Paint().apply { color = Color.rgb(230, 160, 160); strokeWidth = 2f }
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = cellSize / 12
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    val strokes = Path()

    init {
        setBackgroundColor(Color.WHITE)
    }

    override fun onDraw(canvas: Canvas) {
        // lineLength cells always fit the width: fontSize dp each, or narrower on a small screen.
        val cell = minOf(cellSize, width.toFloat() / lineLength)
        val right = cell * lineLength
        var y = 0f
        while (y <= height) {
            canvas.drawLine(0f, y, right, y, gridPaint)
            y += cell
        }
        for (column in 0..lineLength) {
            canvas.drawLine(column * cell, 0f, column * cell, height.toFloat(), gridPaint)
        }
        canvas.drawPath(strokes, inkPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> strokes.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> strokes.lineTo(event.x, event.y)
        }
        invalidate()
        return true
    }
}
