/*
 * Shows vehicle certificate details decoded from JSON in the fragment arguments. The base class
 * takes the layout from getLayoutId and builds the presenter with newP. initData reads the "data"
 * string, decodes it with Gson into carCertificateData, and writes each field into the matching
 * EditText. With no argument or an empty string it returns early, which leaves carCertificateData
 * null and the form as laid out.
 */
package com.garvorix.maxproject.car_certificate

import app.mvp.presenter.certificate.PCarCertificateFragment
import android.os.Bundle
import android.widget.EditText
import com.google.gson.Gson
import com.garvorix.max_library.base.BaseFragment
import com.garvorix.max_library.car_certificate.CarCertificateDataBean
import com.garvorix.maxproject.R

class CarCertificateFragment : BaseFragment<PCarCertificateFragment>() {


    override fun newP(): PCarCertificateFragment {
        return PCarCertificateFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_car_certificate
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The empty default and a null arguments bundle both end at the early return below, so
        // only non-empty text reaches Gson.
        val json = arguments?.getString("data", "")
        if (json.isNullOrEmpty()) {
            return
        }
        // Gson throws on malformed JSON. A literal "null" string decodes to null, which the let
        // below skips.
        carCertificateData = Gson().fromJson(json, CarCertificateDataBean::class.java)
        // Each field goes to the EditText whose id carries its name. A null field shows as an
        // empty box. requireView() throws if initData runs before the fragment view exists.
        carCertificateData?.let {
            requireView().findViewById<EditText>(R.id.edit_CertificationNo).setText(it.certificationNo)
            requireView().findViewById<EditText>(R.id.edit_CertificateDate).setText(it.certificateDate)
            requireView().findViewById<EditText>(R.id.edit_CarBrand).setText(it.carBrand)
            requireView().findViewById<EditText>(R.id.edit_Manufacturer).setText(it.manufacturer)
            requireView().findViewById<EditText>(R.id.edit_CarName).setText(it.carName)
            requireView().findViewById<EditText>(R.id.edit_CarModel).setText(it.carModel)
            requireView().findViewById<EditText>(R.id.edit_VinNo).setText(it.vinNo)
            requireView().findViewById<EditText>(R.id.edit_CarColor).setText(it.carColor)
            requireView().findViewById<EditText>(R.id.edit_EngineType).setText(it.engineType)
            requireView().findViewById<EditText>(R.id.edit_EngineNo).setText(it.engineNo)
            requireView().findViewById<EditText>(R.id.edit_FuelType).setText(it.fuelType)
            requireView().findViewById<EditText>(R.id.edit_Displacement).setText(it.displacement)
            requireView().findViewById<EditText>(R.id.edit_Power).setText(it.power)
            requireView().findViewById<EditText>(R.id.edit_EmissionStandard).setText(it.emissionStandard)
            requireView().findViewById<EditText>(R.id.edit_TyreNum).setText(it.tyreNum)
            requireView().findViewById<EditText>(R.id.edit_Wheelbase).setText(it.wheelbase)
            requireView().findViewById<EditText>(R.id.edit_AxleNum).setText(it.axleNum)
            requireView().findViewById<EditText>(R.id.edit_SteeringType).setText(it.steeringType)
            requireView().findViewById<EditText>(R.id.edit_TotalWeight).setText(it.totalWeight)
            requireView().findViewById<EditText>(R.id.edit_SaddleMass).setText(it.saddleMass)
            requireView().findViewById<EditText>(R.id.edit_LimitPassenger).setText(it.limitPassenger)
            requireView().findViewById<EditText>(R.id.edit_SpeedLimit).setText(it.speedLimit)
            requireView().findViewById<EditText>(R.id.edit_ManufactureDate).setText(it.manufactureDate)
        }
    }

    /**
     * Keeps the decoded certificate after initData, and is null until a non-empty data argument
     * has been parsed.
     */
    var carCertificateData: CarCertificateDataBean? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
