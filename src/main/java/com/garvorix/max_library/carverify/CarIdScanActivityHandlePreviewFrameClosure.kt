package com.garvorix.max_library.carverify

/**
 * Shared singleton with no state, so one instance serves every caller.
 */
object CarIdScanActivityHandlePreviewFrameClosure : (Boolean) -> Unit {
    // The result of the preview frame handling is ignored
    override fun invoke(it: Boolean) {

    }
}
