/*
 * Forwards reads and writes to the activity's tensorflowUtils property through Kotlin delegation.
 */
package com.garvorix.max_library.idcard

import com.shargoodata.tf.TensorflowUtils
import kotlin.reflect.KMutableProperty0

class IdCardActivityOnDestroyClosure(activity: IdCardActivity) :
    KMutableProperty0<TensorflowUtils> by activity::tensorflowUtils
