/*
 * Presents the activity's rect4 as a bound mutable property reference whose name and signature
 * describe its getter. Get and set act on the live field, and set rejects null and non-Rect
 * values.
 */
package com.garvorix.max_library.carverify

import org.opencv.core.Rect
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class CarIdScanActivityReSizeMatClosure4(private val activity: CarIdScanActivity) : MutablePropertyReference0(activity) {
    override val name: String get() = "rect4"
    override fun get(): Any? = activity.rect4
    override fun set(value: Any?) { activity.rect4 = value as Rect }
    override fun getOwner(): KDeclarationContainer = CarIdScanActivity::class
    override fun getSignature(): String = "getRect4()Lorg/opencv/core/Rect;"
}
