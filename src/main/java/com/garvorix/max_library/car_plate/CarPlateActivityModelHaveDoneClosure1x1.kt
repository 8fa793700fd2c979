package com.garvorix.max_library.car_plate

import com.shargoodata.tf.TensorflowUtils

// Bound reference to the activity's tensorflowUtils property
class CarPlateActivityModelHaveDoneClosure1x1(private val activity:CarPlateActivity) {
    /**
     * Reads the activity property on every call, so later sets are seen.
     */
    fun get():TensorflowUtils = activity.tensorflowUtils
    fun set(v:TensorflowUtils) { activity.tensorflowUtils = v }
}
