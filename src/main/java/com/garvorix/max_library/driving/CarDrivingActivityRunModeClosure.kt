/*
 * Wraps a CarDrivingActivity as a get/set handle on its tensorflowUtils property and reports fixed
 * strings for its name, owner class and getter signature.
 */
package com.garvorix.max_library.driving

import com.shargoodata.tf.TensorflowUtils

import kotlin.reflect.KClass

// Bound reference to the activity's tensorflowUtils property.
class CarDrivingActivityRunModeClosure(private val activity: CarDrivingActivity) {
    fun get(): TensorflowUtils? = activity.tensorflowUtils

    fun set(value: TensorflowUtils?) {
        // A null argument throws NullPointerException here.
        activity.tensorflowUtils = value!!
    }

    val name: String
        get() = "tensorflowUtils"

    val owner: KClass<CarDrivingActivity>
        get() = CarDrivingActivity::class

    val signature: String
        get() = "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
}
