/*
 * Builds a HomeKit bridge root from a caller-made web handler and address. The library's own
 * builder only takes the HTTP server it created itself, and HomekitRoot's constructors are
 * package-private, so this sits in the library's package. The root advertises over mDNS on the
 * given address and holds the bridge's information accessory (aid 1) before anything else.
 */
package io.github.hapjava.server.impl

import io.github.hapjava.server.HomekitAuthInfo
import io.github.hapjava.server.HomekitWebHandler
import java.net.InetAddress

/**
 * Root construction for a HAP bridge whose web handler wraps the library's server.
 */
object HapRoots {

    /**
     * A root served by [web] and advertised on [host], with the bridge information accessory
     * (name [label], the given maker, model, serial and revisions) already added. Accessories
     * are added and start is called by the caller.
     */
    fun bridge(
        web: HomekitWebHandler, host: InetAddress, auth: HomekitAuthInfo,
        label: String, category: Int, manufacturer: String, model: String,
        serial: String, firmware: String, hardware: String,
    ): HomekitRoot = HomekitRoot(label, category, web, host, auth).apply {
        addAccessory(HomekitBridge(label, serial, model, manufacturer, firmware, hardware))
    }
}
