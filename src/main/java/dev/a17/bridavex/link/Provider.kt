/*
 * The mobile network provider the phone sees, from TelephonyManager: its name and the country of
 * the network (or of the SIM when no network is heard), as an upper-case ISO code.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject

object Provider {
    /** `{name, country, mccMnc}`, or null when the phone knows no provider or country. */
    fun json(ctx: Context): JSONObject? = runCatching {
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return null
        val country = tm.networkCountryIso?.takeIf { it.isNotBlank() } ?: tm.simCountryIso?.takeIf { it.isNotBlank() }
        val name = tm.networkOperatorName?.takeIf { it.isNotBlank() }
        if (country == null && name == null) return null
        JSONObject()
            .put("name", name ?: JSONObject.NULL)
            .put("country", country?.uppercase() ?: JSONObject.NULL)
            .put("mccMnc", tm.networkOperator?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
    }.getOrNull()
}
