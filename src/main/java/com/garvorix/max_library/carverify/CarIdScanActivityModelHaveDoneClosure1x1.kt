/*
 * Wraps the activity's tensorflowUtils field as a bound mutable property reference: get returns
 * the field as it stands, and set stores its argument after a cast that throws on null or any
 * other type.
 */
package com.garvorix.max_library.carverify

import com.shargoodata.tf.TensorflowUtils
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

class CarIdScanActivityModelHaveDoneClosure1x1(private val activity: CarIdScanActivity) : MutablePropertyReference0(activity) {
    override val name: String get() = "tensorflowUtils"
    override fun get(): Any? = activity.tensorflowUtils
    override fun set(value: Any?) { activity.tensorflowUtils = value as TensorflowUtils }
    override fun getOwner(): KDeclarationContainer = CarIdScanActivity::class
    override fun getSignature(): String = "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
}
