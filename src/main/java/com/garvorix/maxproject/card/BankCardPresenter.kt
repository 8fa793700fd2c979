/*
 * Binds BaseActivityP to a BaseFragment of this same presenter, adding nothing.
 */
package com.garvorix.maxproject.card

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.BaseFragment

class BankCardPresenter : BaseActivityP<BaseFragment<BankCardPresenter>>()
