/*
 * Acts as a mutable property reference to tensorflowUtils on one bound BusinessLicenseActivity,
 * with reads and writes going straight to that instance's property and the metadata methods naming
 * it for reflection.
 */
package com.garvorix.max_library.business_license

import com.shargoodata.tf.TensorflowUtils
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to [BusinessLicenseActivity.tensorflowUtils].
 */
class BusinessLicenseActivityOnDestroyClosure(activity: BusinessLicenseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (boundReceiver as BusinessLicenseActivity).tensorflowUtils
    }

    /**
     * Fails at the cast unless value is a non-null TensorflowUtils.
     */
    override fun set(value: Any?) {
        (boundReceiver as BusinessLicenseActivity).tensorflowUtils = value as TensorflowUtils
    }

    override val name: String get() {
        return "tensorflowUtils"
    }

    override fun getOwner(): KDeclarationContainer {
        return BusinessLicenseActivity::class
    }

    override fun getSignature(): String {
        return "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
    }
}
