/*
 * Draws an overlay that fills the whole view with colorFill except for a circular hole of radius
 * centred in the view, with an optional text banner and a one-shot red outline drawn over it.
 * onMeasure clamps radius before drawing. onDraw then paints the banner, then the mask through
 * tangentCircleHorn, then any pending mouth outline. On API 21 and up the hole comes from
 * Path.addArc; below that it is built from four cubic Bezier quarters. Setting msg or calling
 * drawMouth from any thread schedules a redraw through postInvalidate.
 */
package com.garvorix.max_library.livecheck.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.RequiresApi
import com.garvorix.max_library.R
import com.garvorix.max_library.util.LogUtil
import kotlin.math.min

class RoundView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var mHeight  = 0
    var mWidth   = 0
    var mouthPath: Path? = null
    val TAG = "RoundView"
    val paint: Paint = Paint()
    private val outSidePaint: Paint = Paint()
    private val textPaint: Paint = Paint()
    /**
     * Assigning the same text again is ignored, so no redraw is queued. A blank value hides the
     * banner in onDraw.
     */
    var msg: String = ""
        set(value) {
            if (value == msg) return
            field = value
            postInvalidate()
        }
    /**
     * 圆外遮罩区域的填充色
     */
    var colorFill: Int = Color.WHITE

    /**
     * 圆的半径(内圆的半径)
     */
    var radius = 0f

    /**
     * obtainStyledAttributes is called with the nullable context, so a null context fails at the
     * !! that follows. A radius of 0 means no radius was set and leaves sizing to onMeasure.
     */
    init {
        val array = context?.obtainStyledAttributes(attrs, R.styleable.RoundView)
        colorFill = array!!.getColor(R.styleable.RoundView_colorFill, Color.WHITE)
        radius = array.getFloat(R.styleable.RoundView_radius, 0f) //定义半径
        array.recycle()
        LogUtil.d(TAG, "三个参数的 color=${colorFill} radius=${radius}")
        // Runs after colorFill is read because outSidePaint copies the colour here only once. A
        // later change to colorFill does not reach the paint.
        initPaint()
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun drawApiCircle(canvas: Canvas) {
        LogUtil.d(TAG, "使用5.0的API绘制")
        // The arc is added as its own contour and then joined by lines to the view's corners. The
        // rectangle is traced in the opposite turning direction to the arc, so inside the circle
        // the winding cancels to zero and stays unfilled, while the rest of the view is filled.
        val path = Path()
        // 移动到圆的最右侧点
        path.moveTo(
            (width / 2.toFloat()) + radius,
            (height / 2.toFloat())
        )
        // 画出那个圆圈
        path.addArc(
            (width / 2.toFloat()) - radius,
            (height / 2.toFloat()) - radius,
            (width / 2.toFloat()) + radius,
            (height / 2.toFloat()) + radius
            , 0f, 360f
        )
        //沿视图边框绘制外框
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(0f, 0f)
        path.lineTo(0f, height.toFloat())
        path.lineTo(
            width.toFloat(),
            height.toFloat()
        )
        path.lineTo(width.toFloat(), 0f)
        path.close()
        canvas.drawPath(path, outSidePaint)
    }

    private fun drawBesselCircle(canvas: Canvas) {
        LogUtil.d(TAG, "使用贝塞尔绘制")
        // 定义绘制整个圆需要使用到的几个锚点
        val sp = FloatArray(8)
        //定义四个控制锚点的坐标
        val dp = FloatArray(16)

        sp[0] = width / 2.toFloat() + radius // horizontal
        sp[1] = height / 2.toFloat()
        sp[2] = width / 2.toFloat()
        sp[3] = height / 2.toFloat() + radius // vertical
        sp[4] = width / 2.toFloat() - radius // horizontal
        sp[5] = height / 2.toFloat()
        sp[6] = width / 2.toFloat()
        sp[7] = height / 2.toFloat() - radius // vertical

        // This is the standard cubic-Bezier quarter-circle constant. With radius 100, each control
        // point sits about 55.2 px from its anchor along the tangent.
        val bezierCircleRatio = 0.5522848f

        // 控制点相对锚点的偏移量
        val offsetX: Float = radius * bezierCircleRatio
        val offsetY: Float = radius * bezierCircleRatio

        // 右下的四分之一
        dp[0] = sp[0]
        dp[1] = sp[1] + offsetY
        dp[2] = sp[2] + offsetX
        dp[3] = sp[3]

        // 左下的四分之一
        dp[4] = sp[2] - offsetX
        dp[5] = sp[3]
        dp[6] = sp[4]
        dp[7] = sp[5] + offsetY

        // 左上的四分之一
        dp[8] = sp[4]
        dp[9] = sp[5] - offsetY
        dp[10] = sp[6] - offsetX
        dp[11] = sp[7]

        // 右上的四分之一
        dp[12] = sp[6] + offsetX
        dp[13] = sp[7]
        dp[14] = sp[0]
        dp[15] = sp[1] - offsetY

        val path = Path() // This represents a shape composed of lines and curves

        // Anchors run right, bottom, left, top, which matches the clockwise direction of the arc
        // version. The closing rectangle therefore cuts the same hole.
        path.moveTo(sp[0], sp[1])

        // Make a shape by calling many beziers curves cubicTo
        path.cubicTo(dp[0], dp[1], dp[2], dp[3], sp[2], sp[3])
        path.cubicTo(dp[4], dp[5], dp[6], dp[7], sp[4], sp[5])
        path.cubicTo(dp[8], dp[9], dp[10], dp[11], sp[6], sp[7])
        path.cubicTo(dp[12], dp[13], dp[14], dp[15], sp[0], sp[1])

        // Make fulfilled Shape
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(0f, 0f)
        path.lineTo(0f, height.toFloat())
        path.lineTo(
            width.toFloat(),
            height.toFloat()
        )
        path.lineTo(width.toFloat(), 0f)
        // Make sure to close it
        path.close()
        canvas.drawPath(path, outSidePaint)
    }

    private fun initPaint() {
        outSidePaint.color = colorFill
        outSidePaint.isAntiAlias = true
        outSidePaint.style = Paint.Style.FILL

        paint.color = Color.parseColor("#CC575757")
        paint.style = Paint.Style.FILL

        textPaint.color = Color.parseColor("#FEFEFE")
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            15f,
            resources.displayMetrics
        )
        textPaint.textAlign = Paint.Align.CENTER
    }


    /**
     * 绘制嘴
     */
    fun drawMouth(
        x: Float, y: Float,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        x3: Float, y3: Float
    ) {
        // Replaces any earlier unrendered outline with a closed four-point shape. The shape lasts
        // for one draw only.
        mouthPath = Path()
        mouthPath?.moveTo(x, y)
        mouthPath?.lineTo(x1, y1)
        mouthPath?.lineTo(x2, y2)
        mouthPath?.lineTo(x3, y3)
        mouthPath?.lineTo(x, y)
        mouthPath?.close()
        LogUtil.d(
            "嘴的坐标为:", "${x}:\n" +
                    "${y}:\n" +
                    "${x1}\n" +
                    "${y1}\n" +
                    "${x2}\n" +
                    "${y2}\n" +
                    "${x3}\n" +
                    "${y3}"
        )
        //接下来通知绘制嘴的事件
        postInvalidate()
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The banner is a 38dp strip across the top of the view. Because textPaint is
        // centre-aligned, the text is centred horizontally with its baseline at 26dp.
        if (msg.isNotBlank()) {
            canvas?.drawRect(
                0f,
                0f,
                width.toFloat(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    38f,
                    resources.displayMetrics
                ),
                paint
            )
            canvas?.drawText(
                msg,
                width.toFloat() / 2,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 26f,
                    resources.displayMetrics
                ),
                textPaint
            )

        }
        // canvas is force-unwrapped here, although it was null-checked with ?. above.
        tangentCircleHorn(canvas!!)

        // The outline is drawn once and then cleared, so the next redraw without a new drawMouth
        // call removes it.
        if (mouthPath != null) {
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                color = Color.RED
            }
            canvas.drawPath(mouthPath!!, paint)
            mouthPath = null
        }


    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        val min: Int = min(mWidth, mHeight)
        // Example: a 300x200 spec gives min 200. A radius of 0, or of 100 or more, becomes 100.
        // Once clamped, the radius is kept, so a later larger measure does not grow it back.
        if (radius <= 0 || radius >= min / 2.toFloat()) { // ensure you get min value
            radius = min / 2.toFloat()
        }
    }


    fun tangentCircleHorn(canvas: Canvas) {
        // Picks the arc path when the platform supports it and the Bezier approximation otherwise.
        // Both produce the same masked shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawApiCircle(canvas)
        } else {
            drawBesselCircle(canvas)
        }
    }


}
