/*
 * Body-less presenter that ties BaseActivityP to SuccessActivity as its type argument.
 */
package com.garvorix.max_library.common

import com.garvorix.max_library.base.BaseActivityP

class Psuccer : BaseActivityP<SuccessActivity>()
