/*
 * Click callback that receives the tapped row's index and its data item.
 */
package com.garvorix.max_library.adapter

/**
 * 列表项点击
 */
interface OnItemclickListener<T> {
    fun onItemclickListener(position: Int, item: T)
}
