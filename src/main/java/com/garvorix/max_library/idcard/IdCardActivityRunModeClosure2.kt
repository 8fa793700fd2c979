/*
 * Delegates reads and writes straight to the activity's saveidcard Rect property.
 */
package com.garvorix.max_library.idcard

import org.opencv.core.Rect
import kotlin.reflect.KMutableProperty0

class IdCardActivityRunModeClosure2(activity: IdCardActivity) :
    KMutableProperty0<Rect> by activity::saveidcard
