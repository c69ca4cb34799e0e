package io.teldano.hqsdk_core_legacy.api.impl

import okhttp3.Dns
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Resolves through the system and orders the addresses as the mode says; the sort is stable, so
 * each family keeps the system's order.
 */
class DnsSelector(private val mode: Mode) : Dns {
    enum class Mode { IPV4_FIRST }

    override fun lookup(hostname: String): List<InetAddress> = when (mode) {
        // false sorts before true, so IPv4 addresses come first.
        Mode.IPV4_FIRST -> Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
    }
}
