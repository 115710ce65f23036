package com.quavorix.docscanner.sdk

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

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

    /** Runs the main looper until cond holds: the SDK's Rx and coroutine work runs on real threads. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
