/*
 * Presenter bound to the receipt fragment; adds nothing beyond BaseActivityP's view binding.
 */
package app.mvp.present.receipt

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.maxproject.receipt.ReceiptFragment

class ReceiptPresenter : BaseActivityP<ReceiptFragment>()
