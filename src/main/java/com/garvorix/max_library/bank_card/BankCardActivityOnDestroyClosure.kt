/*
 * Gives a mutable property reference to tensorflowUtils on one BankCardActivity: get and set act
 * on the field, and name, owner and signature identify it.
 */
package com.garvorix.max_library.bank_card

import com.shargoodata.tf.TensorflowUtils
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class BankCardActivityOnDestroyClosure(activity: BankCardActivity)
    : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BankCardActivity).tensorflowUtils
    }
    /**
     * The cast makes set throw on null or any other type, so this reference can replace the field
     * but never clear it.
     */
    override fun set(value: Any?) {
        (receiver as BankCardActivity).tensorflowUtils = value as TensorflowUtils
    }
    override val name: String
        get() = "tensorflowUtils"
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BankCardActivity::class.java)
    }
    override fun getSignature(): String {
        return "getTensorflowUtils()Lcom/shargoodata/tf/TensorflowUtils;"
    }
}
