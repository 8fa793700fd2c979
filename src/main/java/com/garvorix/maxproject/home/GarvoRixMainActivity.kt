/*
 * Builds the home page, one button per entry, and routes each tap to a recognition feature of the
 * GarvoRixMax library. The settings entry opens directly; any other entry goes to getParamUrl,
 * which sends a signed timestamp with the type, when GarvoRixMax.token is empty, and otherwise to
 * dispatchType, which asks the presenter for getGaussToken. openActivityForType stores a result
 * listener for a type on GarvoRixMax and starts the matching library page. Results come back
 * through those listeners and are shown by FragmentHostActivity, a display activity of this app or
 * a toast.
 */
package com.garvorix.maxproject.home

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.garvorix.max_library.aifont.AiFontActivityXG
import com.garvorix.max_library.bank_card.BankCardActivity
import com.garvorix.max_library.bank_receipt.BankFragment
import com.garvorix.max_library.bank_receipt.BankReciptDisplayActivity
import com.garvorix.max_library.bank_receipt.BankReciptScanActivity
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.business_license.BusinessLicenseActivity
import com.garvorix.max_library.businessconnect.BusinessConnectActivity
import com.garvorix.max_library.car_certificate.CarCertificateActivity
import com.garvorix.max_library.car_driver.CarDriverActivity
import com.garvorix.max_library.car_plate.CarPlateActivity
import com.garvorix.max_library.car_vin.CarVinActivity
import com.garvorix.max_library.card.CardActivity
import com.garvorix.max_library.carverify.CarDengjiContentFragment
import com.garvorix.max_library.carverify.CarIdScanActivity
import com.garvorix.max_library.carverify.CarInfoFragment
import com.garvorix.max_library.driving.CarDrivingActivity
import com.garvorix.max_library.idcard.IdCardActivity
import com.garvorix.max_library.idcard.IdCardDetails
import com.garvorix.max_library.interfaces.AiFontLinstener
import com.garvorix.max_library.interfaces.BankCardLinstener
import com.garvorix.max_library.interfaces.BankLinstener
import com.garvorix.max_library.interfaces.BusinessLicenseLinstener
import com.garvorix.max_library.interfaces.CarCertificateLinstener
import com.garvorix.max_library.interfaces.CarDriverLinstener
import com.garvorix.max_library.interfaces.CarDrivingLinstener
import com.garvorix.max_library.interfaces.CarPlateLinstener
import com.garvorix.max_library.interfaces.CarVinLinstener
import com.garvorix.max_library.interfaces.CardLinstener
import com.garvorix.max_library.interfaces.ReceiptBXLinstener
import com.garvorix.max_library.interfaces.ReceiptLinstener
import com.garvorix.max_library.interfaces.ReceiptMultipleLinstener
import com.garvorix.max_library.interfaces.ResultLinstener
import com.garvorix.max_library.livecheck.LiveCheckActivity
import com.garvorix.max_library.receipt.ReceiptSacnActivity
import com.garvorix.max_library.receipt_bx.ReceiptSacnBXActivity
import com.garvorix.max_library.receipt_multiple.ReceiptSacnMultipleActivity
import com.garvorix.max_library.util.RSAUtil
import com.garvorix.maxproject.R
import com.garvorix.maxproject.business_license.BusinessLicenseFragment
import com.garvorix.maxproject.car_certificate.CarCertificateFragment
import com.garvorix.maxproject.car_driver.DriverFrontFragment
import com.garvorix.maxproject.car_driving.DrivingFrontFragment
import com.garvorix.maxproject.car_plate.CarPlateDisplayActivity
import com.garvorix.maxproject.car_vin.CarVinDisplayActivity
import com.garvorix.maxproject.card.BankCardFragment
import com.garvorix.maxproject.card.CardFragment
import com.garvorix.maxproject.receipt.ReceiptFragment
import com.garvorix.maxproject.setting.SettingActivity
import jmvp.utils.ToastUtilsShargoo
import org.json.JSONArray

/**
 * 首页：每个功能一个入口，点击后刷新token再打开对应页面，结果由各回调展示
 */
class GarvoRixMainActivity : BaseActivity<PMain>() {

    // 入口名称 和 type (0 留给初始化)
    private val entries = arrayOf(
        "身份证识别" to 1,
        "银行卡识别" to 2,
        "名片识别" to 3,
        "行驶证识别" to 4,
        "驾驶证识别" to 5,
        "合格证识别" to 6,
        "营业执照识别" to 7,
        "车牌识别" to 8,
        "VIN码识别" to 9,
        "发票识别" to 10,
        "发票连续识别" to 11,
        "发票报销识别" to 12,
        "银行回单扫描" to 13,
        "银行回单列表" to 14,
        "活体检测" to 15,
        "身份认证" to 16,
        "机动车登记证识别" to 17,
        "AI字体" to 18,
        "商务合作" to 19,
        "设置" to 20
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_garvorix_main
    }

    /**
     * Each activity gets its own PMain; later calls reach it through p and skip the call when p is
     * null.
     */
    override fun newP(): PMain {
        return PMain()
    }

    /**
     * Buttons appear in the order of entries and each click captures its own type. The start-up
     * call uses type 0, which matches no branch of openActivityForType.
     */
    override fun initData(savedInstanceState: Bundle?) {
        for ((name, type) in entries) {
            val button = Button(this)
            button.text = name
            button.setOnClickListener { onEntryClick(type) }
            findViewById<LinearLayout>(R.id.ll_entries).addView(button)
        }
        getParamUrl(0)
    }

    private fun getParamUrl(type: Int) {
        // The same time string is both sent and signed, so the signature always covers exactly the
        // value the server receives.
        val time = System.currentTimeMillis().toString()
        // A failed signature goes out as an empty string rather than stopping the request; a null
        // presenter skips the request altogether.
        p?.getParam_url(time, RSAUtil.getSignByRespData("YOUR_RSA_PRIVATE_KEY", time) ?: "", type)
    }

    private fun onEntryClick(type: Int) {
        // Type 20 is checked first, so settings opens whether or not a token exists.
        if (type == 20) {
            startActivity(Intent(this, SettingActivity::class.java))
        } else if (GarvoRixMax.token.isEmpty()) {
            // Without a token, the tapped type travels with the token request instead of opening
            // anything here.
            getParamUrl(type)
        } else {
            // With a token already held, the tap goes straight to the token refresh in
            // dispatchType.
            dispatchType(type)
        }
    }

    /**
     * 有token后刷新高斯token，成功后打开type对应的页面
     */
    fun dispatchType(type: Int) {
        p?.getGaussToken(type)
    }

    /**
     * Each branch assigns its listener on GarvoRixMax before starting the page, replacing whatever
     * listener an earlier tap of the same type left there. A type not listed here, including 0 and
     * 20, does nothing.
     */
    fun openActivityForType(type: Int) {
        when (type) {
            1 -> {
                // Like type 17, this listener also handles errors, by toasting their message.
                GarvoRixMax.idcard = object : ResultLinstener {
                    override fun onSuccess(data: String?) {
                        // The ID card result opens IdCardDetails with the result string in its
                        // "data" extra.
                        startActivity(Intent(this@GarvoRixMainActivity, IdCardDetails::class.java).putExtra("data", data))
                    }

                    override fun onError(code: Int, msg: String?) {
                        ToastUtilsShargoo.Toast(this@GarvoRixMainActivity, msg)
                    }
                }
                start(IdCardActivity::class.java)
            }
            2 -> {
                GarvoRixMax.bankCardLinstener = object : BankCardLinstener {
                    override fun onSuccess(data: String) {
                        // showFragments hands the string unchanged to the fragment as its "data"
                        // argument, under the given page title.
                        showFragments("银行卡识别结果", BankCardFragment::class.java to data)
                    }
                }
                start(BankCardActivity::class.java)
            }
            3 -> {
                GarvoRixMax.cardLinstener = object : CardLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("名片识别结果", CardFragment::class.java to data)
                    }
                }
                start(CardActivity::class.java)
            }
            4 -> {
                GarvoRixMax.carDriving = object : CarDrivingLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("行驶证识别结果", DrivingFrontFragment::class.java to data)
                    }
                }
                start(CarDrivingActivity::class.java)
            }
            5 -> {
                GarvoRixMax.carDriver = object : CarDriverLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("驾驶证识别结果", DriverFrontFragment::class.java to data)
                    }
                }
                start(CarDriverActivity::class.java)
            }
            6 -> {
                GarvoRixMax.carCertificateLinstener = object : CarCertificateLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("合格证识别结果", CarCertificateFragment::class.java to data)
                    }
                }
                start(CarCertificateActivity::class.java)
            }
            7 -> {
                GarvoRixMax.businessLicenseLinstener = object : BusinessLicenseLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("营业执照识别结果", BusinessLicenseFragment::class.java to data)
                    }
                }
                start(BusinessLicenseActivity::class.java)
            }
            8 -> {
                GarvoRixMax.carPlateLinstener = object : CarPlateLinstener {
                    override fun onSuccess(data: String) {
                        // Plate and VIN results skip the fragment host and open their own display
                        // activity with the result in "data".
                        startActivity(Intent(this@GarvoRixMainActivity, CarPlateDisplayActivity::class.java).putExtra("data", data))
                    }
                }
                start(CarPlateActivity::class.java)
            }
            9 -> {
                GarvoRixMax.carVinLinstener = object : CarVinLinstener {
                    override fun onSuccess(data: String) {
                        startActivity(Intent(this@GarvoRixMainActivity, CarVinDisplayActivity::class.java).putExtra("data", data))
                    }
                }
                start(CarVinActivity::class.java)
            }
            10 -> {
                GarvoRixMax.receiptLinstener = object : ReceiptLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("发票识别结果", ReceiptFragment::class.java to data)
                    }
                }
                start(ReceiptSacnActivity::class.java)
            }
            11 -> {
                GarvoRixMax.receiptMultipleLinstener = object : ReceiptMultipleLinstener {
                    override fun onSuccess(data: String) {
                        // Continuous recognition returns a JSON array, which showReceiptList turns
                        // into one receipt fragment per element.
                        showReceiptList("发票连续识别结果", data)
                    }
                }
                // invoiceIntent adds the current token and the device's Android ID to the intent,
                // unlike the plain start used elsewhere.
                startActivity(invoiceIntent(ReceiptSacnMultipleActivity::class.java))
            }
            12 -> {
                GarvoRixMax.receiptBXLinstener = object : ReceiptBXLinstener {
                    override fun onSuccess(data: String) {
                        showReceiptList("发票报销识别结果", data)
                    }
                }
                // Only the reimbursement page also receives maxNumber, here 10.
                startActivity(invoiceIntent(ReceiptSacnBXActivity::class.java).putExtra("maxNumber", 10))
            }
            13 -> {
                // The bank receipt listener is registered through setBankOcr rather than by a
                // field assignment.
                GarvoRixMax.setBankOcr(object : BankLinstener {
                    override fun onSuccess(data: String) {
                        showFragments("银行回单识别结果", BankFragment::class.java to data)
                    }
                })
                start(BankReciptScanActivity::class.java)
            }
            // 列表页自己接收回单结果
            14 -> start(BankReciptDisplayActivity::class.java)
            15 -> {
                // Live check and identity verification share toastResult, so either result only
                // appears as a toast.
                GarvoRixMax.liveListener = toastResult
                start(LiveCheckActivity::class.java)
            }
            16 -> {
                GarvoRixMax.authentication = toastResult
                // Identity verification is started by GarvoRixMax itself rather than through start
                // with an activity class.
                GarvoRixMax.startIdVerify()
            }
            17 -> {
                GarvoRixMax.MVRC = object : ResultLinstener {
                    override fun onSuccess(data: String?) {
                        // Both fragments get the same result string, with a null result replaced
                        // by an empty string.
                        showFragments("机动车登记证识别结果",
                            CarInfoFragment::class.java to (data ?: ""),
                            CarDengjiContentFragment::class.java to (data ?: ""))
                    }

                    override fun onError(code: Int, msg: String?) {
                        ToastUtilsShargoo.Toast(this@GarvoRixMainActivity, msg)
                    }
                }
                start(CarIdScanActivity::class.java)
            }
            18 -> {
                GarvoRixMax.aiFountImgLinstener = object : AiFontLinstener {
                    override fun onSuccess(data: String) {
                        // 拍照结果在工作线程回调
                        runOnUiThread { ToastUtilsShargoo.Toast(this@GarvoRixMainActivity, data) }
                    }
                }
                start(AiFontActivityXG::class.java)
            }
            // Business cooperation starts with no listener set, since nothing from it is shown on
            // this page.
            19 -> start(BusinessConnectActivity::class.java)
        }
    }

    // 活体检测、身份认证没有展示页，结果以 Toast 显示
    private val toastResult = object : ResultLinstener {
        override fun onSuccess(data: String?) {
            ToastUtilsShargoo.Toast(this@GarvoRixMainActivity, data)
        }

        // Errors from either page show only their message; the code is not used.
        override fun onError(code: Int, msg: String?) {
            ToastUtilsShargoo.Toast(this@GarvoRixMainActivity, msg)
        }
    }

    private fun start(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    /**
     * 发票连续识别/报销识别需要 token 和 设备id
     */
    private fun invoiceIntent(cls: Class<*>): Intent {
        // ANDROID_ID can come back null, in which case an empty device_id is sent.
        return Intent(this, cls)
            .putExtra("token", GarvoRixMax.token)
            .putExtra("device_id", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "")
    }

    private fun showFragments(title: String, vararg fragments: Pair<Class<out Fragment>, String>) {
        // The spread passes the pairs on as open's vararg in the same order, which is the order
        // the fragments appear on the page.
        FragmentHostActivity.open(this, title, *fragments)
    }

    /**
     * 多张发票：每张一个 ReceiptFragment
     */
    private fun showReceiptList(title: String, data: String) {
        // A result that is not a JSON array makes JSONArray throw JSONException out of the
        // listener's onSuccess.
        val array = JSONArray(data)
        // optString turns each element into text, so an object element arrives as its JSON string;
        // a two-element array opens two ReceiptFragments, and an empty array opens the host with
        // only its title.
        val fragments = Array<Pair<Class<out Fragment>, String>>(array.length()) { ReceiptFragment::class.java to array.optString(it) }
        showFragments(title, *fragments)
    }
}
