/*
 * Declares what a screen supplies: layout and menu ids, a presenter factory and data setup.
 */
package jmvp.mvp

import android.os.Bundle

interface IView<out P> {

    fun getLayoutId(): Int

    fun newP(): P

    fun getOptionsMenuId(): Int

    fun initData(savedInstanceState: Bundle?)

}
