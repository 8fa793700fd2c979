/*
 * Exposes BankCardActivity.rectidcard of one activity instance as a mutable property reference:
 * get and set go straight to the field, while name, owner and signature describe it for
 * reflection.
 */
package com.garvorix.max_library.bank_card

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import org.opencv.core.Rect

class BankCardActivityGetXYClosure(activity:BankCardActivity)
    : MutablePropertyReference0(activity){
    override fun get(): Any? {
        return (receiver as BankCardActivity).rectidcard
    }
    /**
     * The cast makes set fail on null or any value that is not a Rect.
     */
    override fun set(value: Any?) {
        (receiver as BankCardActivity).rectidcard=value as Rect
    }
    override val name: String
        get() = "rectidcard"
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BankCardActivity::class.java)
    }
    override fun getSignature(): String {
        return "getRectidcard()Lorg/opencv/core/Rect;"
    }
}
