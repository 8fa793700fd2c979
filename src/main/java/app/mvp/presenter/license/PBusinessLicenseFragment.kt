/*
 * Presenter for BusinessLicenseFragment, with only BaseActivityP's attach and detach view binding.
 */
package app.mvp.presenter.license

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.maxproject.business_license.BusinessLicenseFragment

class PBusinessLicenseFragment : BaseActivityP<BusinessLicenseFragment>()
