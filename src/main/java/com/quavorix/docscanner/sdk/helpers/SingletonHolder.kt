/*
 * Creates one instance lazily from a creator and an argument, returning it for all later calls
 * whatever argument they pass.
 */
package com.quavorix.docscanner.sdk.helpers

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Rechecking under the lock stops racing threads from each creating an instance.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
