/*
 * Shows a layout that can paint a filled, numbered square (1 to 4) in any of its four corners.
 * setSelectCornerBox builds the squares from the view's current width and height and stores them
 * in nullable fields; onDraw paints only the fields that are not null. Drawing is switched on only
 * when that method runs, so it must be called after layout has set the size.
 */
package com.garvorix.max_library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import com.garvorix.max_library.util.LogUtil

class RectView : RelativeLayout {
    /**
     * Side of each corner square in pixels, converted from 50dp in the constructor; at density 2.0
     * it is 100f.
     */
    var radius: Float = 0.toFloat()
    /**
     * One fill paint is shared by all corners; onDraw overwrites its color before each square, so
     * the gray set in the constructor never reaches the canvas.
     */
    val paint = Paint()
    val whitePaint = Paint()
    val TAG = "RectView"
    constructor(context: Context):this(context,null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50f,
                resources.displayMetrics
        )
        paint.color = Color.parseColor("#CC575757")
        paint.style = Paint.Style.FILL
        whitePaint.color = Color.parseColor("#ffffff")
        // The label size is 20 raw pixels and is not scaled by density.
        whitePaint.textSize =20f
        whitePaint.isFakeBoldText = true
    }

    private var left_top :RectF? = null
    private var right_top :Rect? = null
    private var left_buttom :Rect? = null
    private var right_buttom :Rect? = null
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Corners are drawn in order 1 to 4, so if the view is smaller than twice the radius, a
        // later square covers an earlier one.
        left_top?.let {
            paint.color = Color.parseColor("#ff0000")
            canvas?.drawRect(it, paint)
            canvas?.drawText("1",it.left, it.top, whitePaint)
            LogUtil.i(TAG,"绘制左上角坐标$left_top")
        }
        right_top?.let {
            paint.color = Color.parseColor("#00ff00")
            canvas?.drawRect(it, paint)
            canvas?.drawText("2",it.left.toFloat(), it.top.toFloat(), whitePaint)
            LogUtil.i(TAG,"绘制左上角坐标$right_top")
        }
        left_buttom?.let {
            paint.color = Color.parseColor("#0000ff")
            canvas?.drawRect(it, paint)
            canvas?.drawText("3",it.left.toFloat(), it.top.toFloat(), whitePaint)
            LogUtil.i(TAG,"绘制左上角坐标$left_buttom")
        }
        right_buttom?.let {
            paint.color = Color.parseColor("#FFEB3B")
            canvas?.drawRect(it, paint)
            canvas?.drawText("4",it.left.toFloat(), it.top.toFloat(), whitePaint)
            LogUtil.i(TAG,"绘制左上角坐标$right_buttom")
        }

    }

    /**
     * 设置四个角(左上、右上、左下、右下)是否显示选中框, 然后重绘
     */
    fun setSelectCornerBox(leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        val size = radius.toInt()
        // The top-left square keeps the float radius, while the other three use the truncated int
        // size: radius 137.5f gives 137.
        left_top = if (leftTop) RectF(0f, 0f, radius, radius) else null
        // Width and height are read at call time; before layout they are 0, giving Rect(-100, 0,
        // 0, 100) for a radius of 100.
        right_top = if (rightTop) Rect(width - size, 0, width, size) else null
        left_buttom = if (leftBottom) Rect(0, height - size, size, height) else null
        right_buttom = if (rightBottom) Rect(width - size, height - size, width, height) else null
        // 在主线程重绘(RelativeLayout 默认不调用 onDraw)
        post {
            setWillNotDraw(false)
            invalidate()
        }
    }

    /**
     * Only passes the layout call to the parent and adds no behavior.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
