/*
 * Exposes the activity's saveRect as a bound mutable property reference: get reads the field, and
 * set writes it after casting to Rect, so a null or non-Rect value throws.
 */
package com.garvorix.max_library.carverify

import org.opencv.core.Rect
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class CarIdScanActivityImgJumpNextClosure(private val activity: CarIdScanActivity) : MutablePropertyReference0(activity) {
    override val name: String get() = "saveRect"
    override fun get(): Any? = activity.saveRect
    override fun set(value: Any?) { activity.saveRect = value as Rect }
    override fun getOwner(): KDeclarationContainer = CarIdScanActivity::class
    override fun getSignature(): String = "getSaveRect()Lorg/opencv/core/Rect;"
}
