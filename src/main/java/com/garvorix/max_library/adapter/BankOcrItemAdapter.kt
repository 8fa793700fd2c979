/*
 * Shows bank receipt thumbnails from a list the caller owns; the adapter never changes it, so
 * callers must notify after edits. An item whose imgPath equals "add" renders as the add tile
 * without a delete button; every other item decodes a downsampled image and shows delete. Item
 * taps go to the item listener and delete taps go to the child listener, each with the position at
 * click time.
 */
package com.garvorix.max_library.adapter

import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvorix.max_library.R
import com.garvorix.max_library.bank_receipt.BankOcrReciptBean

/**
 * 银行回单缩略图列表, imgPath 为 "add" 的一项是添加按钮; 选中项加边框, 删除按钮走子项点击
 */
class BankOcrItemAdapter(private val data: List<BankOcrReciptBean>) :
    RecyclerView.Adapter<BankOcrItemAdapter.ViewHolder>() {
    private var itemListener: OnItemclickListener<BankOcrReciptBean>? = null
    private var itemChildListener: OnItemclickListener<BankOcrReciptBean>? = null

    fun setOnClickItemListener(listener: OnItemclickListener<BankOcrReciptBean>) {
        itemListener = listener
    }

    fun setOnClickItemChildListener(listener: OnItemclickListener<BankOcrReciptBean>) {
        itemChildListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImg: ImageView = view.findViewById(R.id.iv_bank_ocr_img)
        val tvAdd: TextView = view.findViewById(R.id.tv_bank_ocr_add)
        val ivDelete: ImageView = view.findViewById(R.id.iv_bank_ocr_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bank_ocr, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // TextUtils.equals is null-safe, so a null imgPath is treated as a normal image.
        val isAdd = TextUtils.equals("add", item.imgPath)
        holder.tvAdd.visibility = if (isAdd) View.VISIBLE else View.GONE
        holder.ivDelete.visibility = if (isAdd) View.GONE else View.VISIBLE
        if (isAdd) {
            // Clears any bitmap left over in a recycled holder.
            holder.ivImg.setImageBitmap(null)
        } else {
            val options = BitmapFactory.Options()
            // Decodes at a quarter of each side: a 4000×3000 photo becomes 1000×750, a sixteenth
            // of the pixels. An unreadable path makes decodeFile return null, which leaves the
            // image empty.
            options.inSampleSize = 4
            holder.ivImg.setImageBitmap(BitmapFactory.decodeFile(item.imgPath, options))
        }
        holder.itemView.setBackgroundColor(if (item.isSelect) Color.parseColor("#1E88E5") else Color.TRANSPARENT)
        // Listeners are read when clicked, so setting them after binding still works.
        // adapterPosition can be -1 if the item was removed in the meantime.
        holder.itemView.setOnClickListener { itemListener?.onItemclickListener(holder.adapterPosition, item) }
        holder.ivDelete.setOnClickListener { itemChildListener?.onItemclickListener(holder.adapterPosition, item) }
    }

    override fun getItemCount(): Int = data.size
}
