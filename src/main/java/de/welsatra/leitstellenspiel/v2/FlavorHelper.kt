/*
 * Hard-codes the build-flavor flags: isLegacyApp is true, while isMC and isPC are both false.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

import de.welsatra.common.SupportSystem

class FlavorHelper {
    companion object {
        val isMC: Boolean
            get() = false

        val isPC: Boolean
            get() = false

        val isLegacyApp: Boolean
            get() = true

        /**
         * Returns the MC or PC routing URL from the support settings, and with both flags false as
         * set here it always returns null.
         */
        fun getRoutingServiceURL(context: Context): String? {
            val settings = SupportSystem.getSupportSettings(context)
            return if (isMC) {
                settings.routingServiceURLMC
            } else if (isPC) {
                settings.routingServiceURLPC
            } else {
                null
            }
        }
    }
}
