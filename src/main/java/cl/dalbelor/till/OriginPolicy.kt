/*
 * Parses a configured origin and checks URLs against its scheme, host and effective port.
 * Construction throws IllegalArgumentException unless the host is one of two fixed names, or the
 * loopback origin when allowLocal is set. The origin must also have no path, query or fragment.
 * allows compares case-insensitively and ignores the candidate's path.
 */
package cl.dalbelor.till

import java.net.URI
import java.util.Locale

internal class OriginPolicy(
    val origin: String,
    private val allowLocal: Boolean = false,
) {
    private val expected = requireNotNull(parse(origin)) { "Invalid TILLCO origin" }.also {
        require(it.host in setOf("test.tillco.example", "pos.tillco.example") || (allowLocal && origin == "http://127.0.0.1:18960"))
        require(it.rawPath.orEmpty().isEmpty() && it.rawQuery == null && it.rawFragment == null)
    }

    fun allows(url: String?): Boolean {
        val next = parse(url) ?: return false
        return next.scheme.equals(expected.scheme, true) &&
            next.host.equals(expected.host, true) &&
            next.effectivePort() == expected.effectivePort()
    }

    private fun URI.effectivePort(): Int = if (port == -1) if (scheme == "http") 80 else 443 else port

    private fun parse(url: String?): URI? {
        return try {
            // Rejects whitespace, control characters, DEL and backslash before URI parsing can
            // reinterpret them.
            if (url.isNullOrEmpty() || url.any { it.code <= 32 || it == '\\' || it.code == 127 }) return null
            val next = URI(url)
            val scheme = next.scheme?.lowercase(Locale.ROOT)
            if (scheme != "https" && !(allowLocal && next.scheme == "http" && next.host == "127.0.0.1" && next.port == 18960)) return null
            // Rejects user info, port 0 and percent-encoded authorities.
            if (next.host.isNullOrEmpty() || next.rawUserInfo != null || next.port !in -1..65535 || next.port == 0 || '%' in next.rawAuthority) null else next
        } catch (e: Exception) {
            null
        }
    }
}
