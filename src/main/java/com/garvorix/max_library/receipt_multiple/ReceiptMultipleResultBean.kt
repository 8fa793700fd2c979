package com.garvorix.max_library.receipt_multiple

/**
 * 连续采集的发票结果，与报销采集同一结构
 */
typealias ReceiptMultipleResultBean = com.garvorix.max_library.receipt_bx.ReceiptBXResultBean
