/*
 * An OpenCV camera preview that draws one message in white 20sp text centred over the frame.
 * setMsg rotates the text by the angle from setTextAngle, setMsgHorizontal fixes it at 90 degrees,
 * and each setter asks for a redraw through postInvalidate.
 */
package com.garvorix.max_library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import org.opencv.android.JavaCameraView

/**
 * 在相机预览上方显示提示文字的相机 view
 */
class TextJavaCamerView(context: Context, attrs: AttributeSet) : JavaCameraView(context, attrs) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var msg = ""
    private var isHorizontal = false
    private var textAngle = 0

    init {
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
        // SurfaceView subclasses skip onDraw by default; clearing willNotDraw lets the text be
        // drawn over the preview.
        setWillNotDraw(false)
    }

    /** 竖向提示, 随 setTextAngle 的角度旋转 */
    fun setMsg(msg: String) {
        this.msg = msg
        isHorizontal = false
        postInvalidate()
    }

    /** 横向提示(文字旋转 90 度) */
    fun setMsgHorizontal(msg: String) {
        this.msg = msg
        isHorizontal = true
        postInvalidate()
    }

    /** 手机方向变化时文字的角度 */
    fun setTextAngle(angle: Int) {
        textAngle = angle
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (msg.isEmpty()) return
        val cx = width / 2f
        val cy = height / 2f
        canvas.save()
        canvas.rotate(if (isHorizontal) 90f else textAngle.toFloat(), cx, cy)
        // Lowering the baseline by half of ascent plus descent centres the glyphs on cy: with
        // ascent -20 and descent 5 the baseline sits 7.5 below cy.
        canvas.drawText(msg, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        canvas.restore()
    }
}
