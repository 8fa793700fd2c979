/*
 * Binds BaseActivityP to DrivingFrontFragment and adds nothing of its own.
 */
package com.garvorix.maxproject.car_driving

import com.garvorix.max_library.base.BaseActivityP

class DrivingFrontPresenter : BaseActivityP<DrivingFrontFragment>()
