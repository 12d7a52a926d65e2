/*
 * Holds the shared update URL check and the choice of which release notes to show.
 */
package cl.dalbelor.till

import java.net.URI

fun requireHttps(value: String): URI {
    val url = try { URI(value) } catch (_: Exception) { throw UpdateRejected("https") }
    // An explicit port is allowed only when it is 443; URI reports -1 when no port is given.
    if (
        url.scheme != "https" ||
        url.host.isNullOrBlank() ||
        url.userInfo != null ||
        url.fragment != null ||
        (url.port != -1 && url.port != 443)
    ) throw UpdateRejected("https")
    return url
}

fun visibleUpdateNotes(
    candidate: UpdateManifest?,
    current: Pair<String, UpdateNotes>,
) = candidate?.let { it.versionName to it.notes } ?: current
