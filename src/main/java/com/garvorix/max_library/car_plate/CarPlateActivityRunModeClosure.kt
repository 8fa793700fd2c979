package com.garvorix.max_library.car_plate

import org.opencv.core.Rect

// Bound reference to the activity's minRect property
class CarPlateActivityRunModeClosure(private val activity: CarPlateActivity){
    /**
     * Reads the activity property on every call, so later sets are seen.
     */
    fun get(): Rect = activity.minRect
    fun set(v: Rect) {activity.minRect = v}
}
