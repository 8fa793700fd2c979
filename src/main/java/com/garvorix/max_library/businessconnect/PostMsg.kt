package com.garvorix.max_library.businessconnect

/**
 * 商务合作提交返回
 */
class PostMsg(var success: Boolean = false)
