/*
 * Binds saveidcard of a given BankCardActivity as a mutable property reference, so callers read
 * and write that Rect through get and set, and name, owner and signature report the property for
 * reflection.
 */
package com.garvorix.max_library.bank_card

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import org.opencv.core.Rect

class BankCardActivityGetXYClosure2(activity:BankCardActivity)
    : MutablePropertyReference0(activity){
    override fun get(): Any? {
        return (receiver as BankCardActivity).saveidcard
    }
    /**
     * Null or a non-Rect value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as BankCardActivity).saveidcard=value as Rect
    }
    override val name: String
        get() = "saveidcard"
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BankCardActivity::class.java)
    }
    override fun getSignature(): String {
        return "getSaveidcard()Lorg/opencv/core/Rect;"
    }
}
