package com.quavorix.docscanner.sdk.interfaces

import androidx.fragment.app.Fragment

/** Used to create or retrieve standalone mobscanner fragments*/
interface IStandAloneFragment {
    /**
     * Non-null by signature, so implementations must always return a fragment.
     */
    fun getFragment(): Fragment
}
