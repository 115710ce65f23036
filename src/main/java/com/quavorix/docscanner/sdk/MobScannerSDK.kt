/*
 * Gates the SDK behind a license check and holds process-wide theme and initialization state. init
 * rejects the demo UUID in non-debuggable builds, then accepts a verification cached in
 * preferences when the stored API key and account match. Otherwise it searches a bundled JSON
 * asset for the account, this app's package and the API key. A match caches the details in
 * preferences, sets isInitialized and calls onInitSuccess, and every other outcome calls
 * onInitError.
 */
package com.quavorix.docscanner.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.annotation.StyleRes
import com.quavorix.docscanner.sdk.helpers.PreferenceProvider
import com.quavorix.docscanner.sdk.interfaces.ISdkInitCallback
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MobScannerSDK {

    companion object{
        /**
         * Style resource id for callers to read and set; it stays 0 until someone assigns it.
         */
        @StyleRes
        @JvmStatic
        var theme:Int = 0
        /**
         * Only init sets this to true, and nothing shown resets it.
         */
        @JvmStatic
        var isInitialized: Boolean = false
            private set
        /**
         * These names come from string resources on each init call that passes the demo check, and
         * serve both as preference keys and as JSON field names.
         */
        private var apiKeyName = ""
        private var vendorKey = ""
        private var accountIdKey = ""
        private var trialUserKey = ""
        private var verifiedKey=""
        private var bundleKey = ""
        private var expiryKey = ""
        /**
         * Runs synchronously, and each call ends in exactly one callback: success on the cached or
         * asset match, error on every other path.
         */
        @JvmStatic
        fun init(apiKey: String, uuid: String, applicationContext: Context, initCallback: ISdkInitCallback
        ){
            val applicationInfo: ApplicationInfo = applicationContext.applicationInfo
            // The flag is a bit in applicationInfo.flags, so it is masked out and compared with
            // zero.
            val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // The demo UUID is accepted only in debuggable builds.
            if(!debuggable && uuid == applicationContext.getString(R.string.demo_uuid)){
                initCallback.onInitError("Invalid UUID or API Key")
                return
            }

            apiKeyName =  applicationContext.getString(R.string.api_key)
            vendorKey = applicationContext.getString(R.string.vendor)
            accountIdKey = applicationContext.getString(R.string.accountId)
            trialUserKey = applicationContext.getString(R.string.IS_TRIAL_USER)
            verifiedKey = applicationContext.getString(R.string.KEY_VERIFIED)
            expiryKey = applicationContext.getString(R.string.KEY_EXPIRY)
            bundleKey = applicationContext.getString(R.string.KEY_BUNDLE)
            val pref = PreferenceProvider.getInstance(applicationContext)
            // Fast path that skips reading the asset; all three checks must hold, so a caller
            // passing a different key than the stored one falls through to the asset lookup.
            if(
                pref.getBooleanPreference(verifiedKey,false) &&
                pref.getStringPreference(apiKeyName,"") == apiKey &&
                pref.getStringPreference(accountIdKey,"") == uuid){
                isInitialized = true
                initCallback.onInitSuccess()
                return
            }

            val appID = applicationContext.applicationInfo.packageName
            var verified = false
                // Look up the account and this app's package in the bundled auth file
                try {
                    val inputStream: InputStream = applicationContext.assets.open(applicationContext.getString(R.string.auth_file_name))
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer)
                    inputStream.close()
                    val json = String(buffer, StandardCharsets.UTF_8)
                    // Expected shape is an array of account objects, each with an "apps" array
                    // whose entries carry bundle, API key and vendor fields.
                    val array = JSONArray(json)
                    for (i in 0 until array.length()) {
                        val item: JSONObject = array.getJSONObject(i)
                        // A missing field makes getString throw JSONException, which is caught
                        // below and ends in the error callback.
                        if (item.getString(accountIdKey) == uuid) {
                            val apps = item.getJSONArray("apps")
                            for (ii in 0 until apps.length()) {
                                val subItem = apps.getJSONObject(ii)
                                if (subItem.getString(bundleKey) == appID &&
                                    subItem.getString(apiKeyName) == apiKey
                                ) {
                                    val p = PreferenceProvider.getInstance(applicationContext)
                                    p.setBooleanPreference(trialUserKey,false);
                                    p.setStringPreference(vendorKey, subItem.getString(vendorKey))
                                    // A match from the asset marks the user as non-trial with an
                                    // expiry of "NA".
                                    p.setStringPreference(expiryKey, "NA")
                                    p.setStringPreference(accountIdKey, uuid)
                                    p.setStringPreference(apiKeyName, apiKey)
                                    p.setBooleanPreference(verifiedKey,true)
                                    isInitialized = true
                                    verified = true
                                    initCallback.onInitSuccess()
                                    return
                                }
                            }
                            // Only the first entry with a matching account is searched, so later
                            // entries with the same UUID are ignored.
                            break
                        }
                    }

                } catch (ex: IOException) {
                    // Read and parse failures are only logged, so the caller sees the generic
                    // error message.
                    ex.message?.let { Log.e("Exception", it) }
                } catch (e: JSONException) {
                    e.message?.let { Log.e("Exception", it) }
                }
            // This point is reached only without a match, because every success path returns
            // early.
            if(!verified) {
                initCallback.onInitError("Invalid API Key and UUID details")
            }
        }

    }

}
