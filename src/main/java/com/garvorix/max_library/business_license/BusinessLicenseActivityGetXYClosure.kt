/*
 * Acts as a Kotlin mutable property reference bound to one BusinessLicenseActivity, so its
 * saveidcard property can be read and written through the reflection API.
 */
package com.garvorix.max_library.business_license

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer
import org.opencv.core.Rect

/**
 * Bound reference to [BusinessLicenseActivity.saveidcard].
 */
class BusinessLicenseActivityGetXYClosure(activity: BusinessLicenseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (boundReceiver as BusinessLicenseActivity).saveidcard
    }

    /**
     * Fails at the cast unless value is a non-null Rect.
     */
    override fun set(value: Any?) {
        (boundReceiver as BusinessLicenseActivity).saveidcard = value as Rect
    }

    override val name: String get() {
        return "saveidcard"
    }

    override fun getOwner(): KDeclarationContainer {
        return BusinessLicenseActivity::class
    }

    override fun getSignature(): String {
        return "getSaveidcard()Lorg/opencv/core/Rect;"
    }
}
