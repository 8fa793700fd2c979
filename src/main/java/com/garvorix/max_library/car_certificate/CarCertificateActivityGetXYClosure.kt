/*
 * Wraps the saveidcard property of a CarCertificateActivity in untyped get and set, and reports
 * its name, owning class and JVM getter signature.
 */
package com.garvorix.max_library.car_certificate

import org.opencv.core.Rect
import kotlin.reflect.KDeclarationContainer

class CarCertificateActivityGetXYClosure(private val receiver: CarCertificateActivity) {
  fun get(): Any? {
    return receiver.saveidcard
  }

  fun set(value: Any?): Unit {
    receiver.saveidcard = value as Rect
  }

  fun getName(): String = "saveidcard"

  fun getOwner(): KDeclarationContainer = CarCertificateActivity::class

  fun getSignature(): String = "getSaveidcard()Lorg/opencv/core/Rect;"
}
