/*
 * Presenter for CarCertificateFragment, with only BaseActivityP's attach and detach view binding.
 */
package app.mvp.presenter.certificate

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.maxproject.car_certificate.CarCertificateFragment

class PCarCertificateFragment : BaseActivityP<CarCertificateFragment>()
