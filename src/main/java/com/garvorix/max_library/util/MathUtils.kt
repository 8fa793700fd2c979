/*
 * Triangle area by the shoelace formula: for example, (0,0), (4,0), (0,3) gives 12/2 = 6.
 */
package com.garvorix.max_library.util

/**
 * 几何计算
 */
object MathUtils {

    /**
     * 三点构成的三角形面积(点到直线距离 × 线段长 / 2)
     */
    fun pointToLineArea(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Float {
        return Math.abs(x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2)) / 2
    }
}
