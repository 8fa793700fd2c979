/*
 * Handles a row's delete click by editing state the activity owns: its adapter list and its
 * fragment control.
 */
package com.garvorix.max_library.bank_receipt

import com.garvorix.max_library.adapter.OnItemclickListener

//回单列表中删除按钮的点击：移除该回单和它的页面
class BankReceiptDeleteListener(private val activity: BankReciptDisplayActivity) : OnItemclickListener<BankOcrReciptBean> {
    override fun onItemclickListener(position: Int, item: BankOcrReciptBean) {
        activity.mAdapterData.remove(item)
        activity.fragmentControl.removeFragment(item.imgPath)
        // The redraw comes after both removals, so the list shows the shrunk data.
        activity.mAdapter.notifyDataSetChanged()
    }
}
