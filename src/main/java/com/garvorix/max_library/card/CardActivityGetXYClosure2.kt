/*
 * Exposes CardActivity.saveidcard as a mutable property reference, so code holding this object can
 * read and replace that Rect through the Kotlin reflection property API.
 */
package com.garvorix.max_library.card

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import org.opencv.core.Rect

class CardActivityGetXYClosure2(activity: CardActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as CardActivity).saveidcard
    }

    /**
     * Fails for null or for any value that is not a Rect.
     */
    override fun set(value: Any?) {
        (receiver as CardActivity).saveidcard = value as Rect
    }

    override val name: String
        get() = "saveidcard"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CardActivity::class.java)
    }

    override fun getSignature(): String {
        return "getSaveidcard()Lorg/opencv/core/Rect;"
    }
}
