/*
 * Presenter for IdCardDetails, with no members of its own beyond BaseActivityP.
 */
package com.garvorix.max_library.idcard

import com.garvorix.max_library.base.BaseActivityP

class PIdCardDetails : BaseActivityP<IdCardDetails>()
