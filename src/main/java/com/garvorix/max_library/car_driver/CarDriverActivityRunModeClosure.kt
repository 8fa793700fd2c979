/*
 * Exposes the activity's tensorflowUtils as a bound mutable property reference: get reads it from
 * the receiver activity, and set writes it back.
 */
package com.garvorix.max_library.car_driver

import com.shargoodata.tf.TensorflowUtils
import kotlin.jvm.internal.MutablePropertyReference0Impl

class CarDriverActivityRunModeClosure (activity: CarDriverActivity): MutablePropertyReference0Impl(activity, CarDriverActivity::class.java, "tensorflowUtils", "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;", 0) {
    override fun get(): Any? {
        return (receiver as CarDriverActivity).tensorflowUtils
    }

    /**
     * A null or non-TensorflowUtils value makes this cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CarDriverActivity).tensorflowUtils = value as TensorflowUtils
    }
}
