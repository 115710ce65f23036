/*
 * Wraps one private SharedPreferences file in a process-wide singleton, built through
 * SingletonHolder from the first Context passed in. The typed getters and setters all go through
 * the generic get and set operators, which choose the SharedPreferences call from the runtime type
 * of the default or value. Writes through set are synchronous commits, while remove applies
 * asynchronously.
 */
package com.quavorix.docscanner.sdk.helpers

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

class PreferenceProvider private constructor(context: Context) {

    private val sharedPreferences: SharedPreferences? =
        context.getSharedPreferences("mobscannersdk", Context.MODE_PRIVATE)


    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: String, defaultValue: T): T {

        // The default's runtime class drives both the branch and the cast; a type outside the five
        // handled returns the default unchanged, e.g. get(key, 1.0) yields 1.0 because Double
        // matches no branch.
        var v: T = defaultValue
        val c = v.javaClass
        if (sharedPreferences != null) {
            if (defaultValue is String) {
                v = c.cast(sharedPreferences!!.getString(key, defaultValue)) as T


            } else if (defaultValue is Long) {
                v = c.cast(sharedPreferences!!.getLong(key, defaultValue)) as T

            } else if (defaultValue is Int) {
                v = c.cast(sharedPreferences!!.getInt(key, defaultValue)) as T

            } else if (defaultValue is Float) {
                v = c.cast(sharedPreferences!!.getFloat(key, defaultValue)) as T

            } else if (defaultValue is Boolean) {
                v = c.cast(sharedPreferences!!.getBoolean(key, defaultValue)) as T
            }
        }

        return v

    }


    internal operator fun <T : Any> set(key: String, value: T): Boolean {

        // An empty key or an unsupported value type writes nothing and returns false.
        if (sharedPreferences != null && !TextUtils.isEmpty(key)) {


            val editor = sharedPreferences!!.edit()

            if (value is String) {
                editor.putString(key, value)

            } else if (value is Long) {

                editor.putLong(key, value)
            } else if (value is Int) {
                editor.putInt(key, value)

            } else if (value is Float) {

                editor.putFloat(key, value)

            } else if (value is Boolean) {
                editor.putBoolean(key, value)
            } else {
                return false
            }


            // commit blocks until the write is stored and reports success, and every
            // set*Preference method returns that Boolean.
            return editor.commit()
        }

        return false
    }


    fun getStringPreference(key: String, defaultValue: String = ""): String {
        return get(key, defaultValue)
    }

    fun getLongPreference(key: String, defaultValue: Long = 0): Long {
        return get(key, defaultValue)
    }

    fun getIntegerPreference(key: String, defaultValue: Int = 0): Int {
        return get(key, defaultValue)
    }

    fun getBooleanPreference(key: String, defaultValue: Boolean = false): Boolean {
        return get(key, defaultValue)
    }


    fun setStringPreference(key: String, value: String): Boolean {
        return set(key, value)
    }

    fun setLongPreference(key: String, value: Long): Boolean {
        return set(key, value)
    }

    fun setIntegerPreference(key: String, value: Int): Boolean {
        return set(key, value)
    }

    fun setBooleanPreference(key: String, value: Boolean): Boolean {
        return set(key, value)
    }

    fun remove(key: String) {
        if (sharedPreferences != null) {
            // apply returns before the write reaches disk and gives no result, unlike set.
            sharedPreferences!!.edit().remove(key).apply()
        }
    }

    /**
     * Callers reach the instance with PreferenceProvider.getInstance(context); contexts passed
     * after the first are ignored.
     */
    companion object : SingletonHolder<PreferenceProvider, Context>(::PreferenceProvider)
}
