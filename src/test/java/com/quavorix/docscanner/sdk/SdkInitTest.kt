/*
 * Checks how MobScannerSDK.init refuses bad credentials, and that the public entry points throw
 * before initialisation. Every test starts uninitialised. The outcome of init's callback is
 * captured as a string, either "success" or the error message, so each refusal is compared by its
 * exact text.
 */
package com.quavorix.docscanner.sdk

import android.app.Activity
import android.content.pm.ApplicationInfo
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator
import com.quavorix.docscanner.sdk.v1.MobScannerFragmentCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun notInitialized() = TestSdk.setInitialized(false)

    /**
     * The result is only seen if init calls back before it returns; an empty string means neither
     * callback ran synchronously.
     */
    private fun init(key: String, uuid: String): String {
        var result = ""
        MobScannerSDK.init(key, uuid, app, object : ISdkInitCallback {
            override fun onInitSuccess() { result = "success" }
            override fun onInitError(message: String) { result = message }
        })
        return result
    }

    @Test
    fun unknownKeyIsRefused() {
        assertEquals("Invalid API Key and UUID details", init("unknown-key", "0f8e5a52-unknown"))
        assertFalse(MobScannerSDK.isInitialized)
    }

    @Test
    fun demoUuidIsRefusedOnlyInNonDebuggableApp() {
        val demo = app.getString(R.string.demo_uuid)
        // With FLAG_DEBUGGABLE cleared, the demo UUID gets its own message. With the flag set
        // again, the demo UUID passes that check but still fails with the general key message, and
        // init stays false.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals("Invalid UUID or API Key", init("any-key", demo))
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals("Invalid API Key and UUID details", init("any-key", demo))
        assertFalse(MobScannerSDK.isInitialized)
    }

    @Test
    fun entryPointsRefuseBeforeInit() {
        val message = "MobScannerSDK not initialized. Call MobScannerSDK.init() from Application class to use the SDK"
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Each lambda calls one public entry point, and all three must throw
        // SdkNotInitializedException with the same message.
        val calls = listOf(
            { InputImagePicker.fromCamera(activity) },
            { MobScannerActivityCreator.Builder().with(activity).setInputFiles(arrayListOf("a.jpg")).build().create() },
            { MobScannerFragmentCreator.Builder().build(); Unit },
        )
        for (call in calls) {
            assertEquals(message, assertThrows(SdkNotInitializedException::class.java) { call() }.message)
        }
    }
}
