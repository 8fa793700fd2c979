/*
 * Defines a presenter contract that binds to a view of type V, then releases it.
 */
package jmvp.mvp

interface IPresent<V> {
    fun attachV(view: V)
    fun detachV()
}
