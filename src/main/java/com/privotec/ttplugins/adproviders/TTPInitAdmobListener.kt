/*
 * Callback interface with one argument-free method named for AdMob initialisation.
 */
package com.privotec.ttplugins.adproviders

import androidx.annotation.Keep

@Keep
interface TTPInitAdmobListener {
    fun admobInitialized()
}
