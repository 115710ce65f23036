package com.quavorix.docscanner.sdk

/**
 * Test harness: tests begin behind the licence check by setting the SDK's initialised state
 * themselves, never through the product's code.
 */
object TestSdk {
    fun setInitialized(value: Boolean) {
        val field = MobScannerSDK::class.java.getDeclaredField("isInitialized")
        field.isAccessible = true
        field.setBoolean(null, value)
    }
}
