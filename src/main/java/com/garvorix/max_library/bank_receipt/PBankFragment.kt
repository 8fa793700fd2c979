/*
 * Presenter for BankFragment, with no code beyond the BaseActivityP parent.
 */
package com.garvorix.max_library.bank_receipt

import com.garvorix.max_library.base.BaseActivityP

class PBankFragment : BaseActivityP<BankFragment>()
