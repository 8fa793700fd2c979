/*
 * Lets the user pick receipt images from the gallery and shows each recognised receipt in its own
 * fragment, switched by a horizontal strip of thumbnails. A pick starts at the add tile or the
 * collection button, passes through getPermissions and the gallery result, and then
 * onActivityResult hands the image Uri to the presenter p. succerData stamps the picked path onto
 * a parsed result and sends it as JSON to the listener from GarvoRixMax. addData registers a
 * listener that turns such JSON into a list entry and a BankFragment keyed by imgPath, with
 * isCollection choosing between appending and replacing the selected receipt.
 */
package com.garvorix.max_library.bank_receipt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.garvorix.max_library.R
import com.garvorix.max_library.adapter.BankOcrItemAdapter
import com.garvorix.max_library.adapter.OnItemclickListener
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.interfaces.BankLinstener
import com.garvorix.max_library.util.BitmapUtils
import com.garvorix.max_library.util.FragmentControl
import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.view.dialog.MsgShargooDialog

class BankReciptDisplayActivity : BaseActivity<PBankReciptDisplayActivity>() {
    /**
     * Set in initData before addData registers its listener, since that listener adds, removes and
     * selects fragments through it by imgPath key.
     */
    lateinit var fragmentControl: FragmentControl
    /**
     * True when the pick came from the collection button, so the next received receipt takes the
     * place of the selected one; the add tile resets it to false.
     */
    var isCollection = false
    val TAG = "BankReciptDisplayActivity"
    override fun getLayoutId(): Int = R.layout.activity_bank_recipt_display

    override fun initData(savedInstanceState: Bundle?) {
        fragmentControl = object : FragmentControl(R.id.fl_content, false, supportFragmentManager) {
            override fun initFragment() {
            }

            override fun selectedChange(selectKey: String) {
            }
        }
        fragmentControl.initControl()
        findViewById<TextView>(R.id.tv_collection).setOnClickListener {
            isCollection = true
            getPermissions()
        }

        // initRecycler must run first so the "add" tile is already in the list; addData's index
        // logic relies on that tile being the last entry.
        initRecycler()
        addData()
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            finish()
        }
    }

    /**
     * Holds the thumbnails in display order, with the "add" tile always kept last; every change is
     * followed by notifyDataSetChanged on mAdapter.
     */
    var mAdapterData = arrayListOf<BankOcrReciptBean>()
    var mAdapter = BankOcrItemAdapter(mAdapterData)
    private fun addData() {
        GarvoRixMax.setBankOcr(object : BankLinstener {
            override fun onSuccess(data: String) {
                LogUtil.i("接收到的数据", data)
                val receipt = Gson().fromJson(data, BankResBean::class.java)
                val bundle = Bundle()
                bundle.putString("data", data)
                // in collection mode the selected receipt is replaced by the new one
                var index = mAdapterData.size - 1
                // The loop stops before the last entry, so the "add" tile is never deselected or
                // removed. Example: [a, b selected, add] in collection mode gives index 1, and the
                // insert below yields [a, new, add].
                for (i in 0 until mAdapterData.size - 1) {
                    val item = mAdapterData[i]
                    if (isCollection && item.isSelect) {
                        mAdapterData.removeAt(i)
                        fragmentControl.removeFragment(item.imgPath)
                        index = i
                    }

                    item.isSelect = false
                }
                // Inserting at index keeps the tile last: with only [add], size 1 gives index 0
                // and the result is [new, add].
                mAdapterData.add(index, BankOcrReciptBean(receipt.imgPath, true))
                val fragment = BankFragment()
                fragment.arguments = bundle
                fragmentControl.addFragment(
                    fragment, receipt.imgPath
                )
                fragmentControl.selectOrAddFrame(supportFragmentManager, receipt.imgPath)
                mAdapter.notifyDataSetChanged()
                // Scrolls to the last entry, which is the "add" tile, so the strip ends up showing
                // its right end.
                smoothMoveToPosition(
                    findViewById<RecyclerView>(R.id.recycler),
                    mAdapterData.size - 1
                )

            }
        })
    }

    private fun getPermissions() {
        // The success lambda uses request code 200, which is the only code onActivityResult
        // handles; on denial either dialog button closes the activity.
        requestPermissionsBase(passPermissons = {
            startActivityForResult(BitmapUtils.getGalleryIntent(Intent()), 200);


        }, forbitPermissons = {
            MsgShargooDialog.MsgBuild(this)
                .setTitle_2("权限不足请先打开权限")
                .setCancelListener(listener = {
                    finish()
                }).setYesListener(listener = {
                    finish()
                }).show()

        }, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    private fun initRecycler() {
        // "add" is a marker path, not a file; the click handler compares against it to tell the
        // tile apart from receipts.
        mAdapterData.add(BankOcrReciptBean("add", false));
        findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
        mAdapter.setOnClickItemListener(object : OnItemclickListener<BankOcrReciptBean> {
            override fun onItemclickListener(position: Int, item: BankOcrReciptBean) {
                if (TextUtils.equals("add", item.imgPath)) {
                    isCollection = false
                    getPermissions()
                } else {
                    // Clears every flag before marking the tapped item, so at most one receipt is
                    // selected after a tap.
                    for (i in mAdapterData) {
                        i.isSelect = false
                    }
                    item.isSelect = true
                    fragmentControl.selectOrAddFrame(
                        supportFragmentManager, item.imgPath!!
                    )
                    mAdapter.notifyDataSetChanged()
                }
            }

        })
        mAdapter.setOnClickItemChildListener(BankReceiptDeleteListener(this))
        findViewById<RecyclerView>(R.id.recycler).addItemDecoration(BankReceiptItemSpacing())
    }

    var imagePath: String = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data;
                // Stored before the null check because succerData later copies imagePath onto the
                // result, so it must hold the latest pick.
                imagePath = BitmapUtils.getPath(this, uri)
                if (uri != null) {
                    p?.getData(uri)
                }



            }
        }
    }

    override fun newP(): PBankReciptDisplayActivity {
        return PBankReciptDisplayActivity()
    }

    fun succerData(bankJson: BankResBean) {
        LogUtil.i(TAG, "收到数据银行回单数据" + bankJson)
        bankJson.imgPath = imagePath
        val bankLinstener = GarvoRixMax.getBankOcrLinstener()
        if (null != bankLinstener) {
            val json = Gson().toJson(bankJson)
            bankLinstener.onSuccess(json)
        }

    }

    /**
     * Cancelling the error dialog closes the activity, while confirming only dismisses it and
     * keeps the current receipts.
     */
    fun onErrorData(errorcode: String, errorMsg: String) {
        MsgShargooDialog.MsgBuild(this)
            .setTitle_2(errorMsg)
            .setCancelListener {
                finish()
            }
            .setYesListener(listener = {
            })
            .show()
    }

    private fun smoothMoveToPosition(mRecyclerView: RecyclerView, position: Int) {
        // firstItem and lastItem are the adapter positions of the first and last attached child
        // views.
        val firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0))
        val lastItem =
            mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.childCount - 1))
        if (position < firstItem) {
            mRecyclerView.smoothScrollToPosition(position)
        } else if (position <= lastItem) {
            // A visible target is scrolled by its left offset so it lands at the left edge.
            // Example: firstItem 2, position 4 gives child index 2; if its left is 300 the strip
            // moves 300 pixels.
            val movePosition = position - firstItem
            if (movePosition >= 0 && movePosition < mRecyclerView.childCount) {
                val left: Int = mRecyclerView.getChildAt(movePosition)
                    .left
                mRecyclerView.smoothScrollBy(left, 0)
            }
        } else {
            mRecyclerView.smoothScrollToPosition(position)
        }
    }

}
