/*
 * Receives the provider name and consent flags each time consent is forwarded or reported.
 */
package com.privotec.ttplugins.adproviders

import androidx.annotation.Keep
import androidx.annotation.NonNull

@Keep
interface TTPForwardConsentListener {
    fun forwardConsentMode(@NonNull provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean)
}
