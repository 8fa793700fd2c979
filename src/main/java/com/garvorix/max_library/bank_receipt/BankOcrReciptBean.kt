package com.garvorix.max_library.bank_receipt

/**
 * 回单列表的一项：图片地址("add" 为添加按钮)和是否选中
 */
class BankOcrReciptBean(var imgPath: String? = "", var isSelect: Boolean = false)
