/*
 * Exposes CardActivity.tensorflowUtils as a mutable property reference, so holders can read or
 * replace the activity's TensorflowUtils through the Kotlin reflection property API;
 * CardActivityOnDestroyClosure targets the same property in the same way.
 */
package com.garvorix.max_library.card

import com.shargoodata.tf.TensorflowUtils
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class CardActivityModelHaveDoneClosure1x1(activity: CardActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as CardActivity).tensorflowUtils
    }

    /**
     * Fails for null or for any value that is not a TensorflowUtils.
     */
    override fun set(value: Any?) {
        (receiver as CardActivity).tensorflowUtils = value as TensorflowUtils
    }

    override val name: String
        get() = "tensorflowUtils"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CardActivity::class.java)
    }

    override fun getSignature(): String {
        return "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
    }
}
