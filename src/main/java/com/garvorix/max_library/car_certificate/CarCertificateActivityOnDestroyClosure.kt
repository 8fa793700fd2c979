/*
 * Reads and writes a CarCertificateActivity's tensorflowUtils property without static typing, and
 * reports the property's name, declaring class and JVM getter signature.
 */
package com.garvorix.max_library.car_certificate

import com.shargoodata.tf.TensorflowUtils
import kotlin.reflect.KDeclarationContainer

class CarCertificateActivityOnDestroyClosure(private val receiver: CarCertificateActivity) {
  fun get(): Any? {
    return receiver.tensorflowUtils
  }

  fun set(value: Any?): Unit {
    // The cast fails for null or for any non-TensorflowUtils value.
    receiver.tensorflowUtils = value as TensorflowUtils
  }

  fun getName(): String = "tensorflowUtils"

  fun getOwner(): KDeclarationContainer = CarCertificateActivity::class

  fun getSignature(): String = "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
}
