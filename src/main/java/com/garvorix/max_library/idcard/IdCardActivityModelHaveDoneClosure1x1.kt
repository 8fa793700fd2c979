/*
 * Delegates get and set straight to the activity's tensorflowUtils property.
 */
package com.garvorix.max_library.idcard

import com.shargoodata.tf.TensorflowUtils
import kotlin.reflect.KMutableProperty0

class IdCardActivityModelHaveDoneClosure1x1(activity: IdCardActivity) :
    KMutableProperty0<TensorflowUtils> by activity::tensorflowUtils
