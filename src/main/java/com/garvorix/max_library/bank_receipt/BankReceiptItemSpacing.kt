/*
 * Gives each receipt row a 10 dp right gap, converted to pixels with the device's display density.
 */
package com.garvorix.max_library.bank_receipt

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

//回单列表每项右侧留出间距
class BankReceiptItemSpacing : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // At density 3.0 the 10 dp becomes 30 px, and toInt drops any fraction.
        outRect.right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, view.resources.displayMetrics).toInt()
    }
}
