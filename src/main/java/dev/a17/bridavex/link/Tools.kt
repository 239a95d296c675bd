/*
 * Gathers one snapshot of home state into a single Report: the current network, a condensed
 * internet-quality summary, people present, the phone's own state, new-device count, crowd and
 * place. Every key is put unconditionally, with JSON null standing in for a missing part.
 */
package dev.a17.bridavex.link

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A condensed brief: current network, internet quality, people at
 * home, this phone, new devices, crowd and place, in one answer.
 */
object Tools {
    fun json(ctx: Context): Report {
        // With no current network, the internet summary is skipped and becomes null.
        val net = Networks.current(ctx)
        // Counts only: samples is the array length, or 0 when absent; typicalMs and load fall back
        // to JSON null.
        val internet = net?.let { home ->
            NetQuality.json(ctx, home, 24, false).json.let { q ->
                JSONObject()
                    .put("slow", q.optInt("slowCount"))
                    .put("outages", q.optInt("outages"))
                    .put("samples", q.optJSONArray("samples")?.length() ?: 0)
                    .put("typicalMs", q.opt("typicalMs") ?: JSONObject.NULL)
                    .put("load", NetLoad.latest(ctx, home) ?: JSONObject.NULL)
            }
        }
        val people = JSONArray()
        // When nobody is at home, people stays an empty array, not null.
        if (PresenceWatcher.atHome(ctx)) {
            // The phone's own entry is dropped by IP match, but only while PhoneFence has a state,
            // since it is reported under you.
            PresenceWatcher.people(ctx)
                .filterNot { PhoneFence.state(ctx) != null && it.ip == PhoneFence.ip(ctx) }
                .forEach { people.put(JSONObject().put("name", it.name)
                    .put("presence", PresenceWatcher.status(it.ip))) }
        }
        return Report("", JSONObject()
            // null when the phone is on no known network.
            .put("network", net ?: JSONObject.NULL)
            .put("internet", internet ?: JSONObject.NULL)
            .put("people", people)
            .put("you", PhoneFence.state(ctx) ?: JSONObject.NULL)
            .put("newDevices", DeviceBook.newCount(ctx))
            .put("crowd", Crowd.brief(ctx) ?: JSONObject.NULL)
            .put("place", Places.here(ctx) ?: JSONObject.NULL))
    }
}
