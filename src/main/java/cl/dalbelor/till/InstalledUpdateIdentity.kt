/*
 * Value type grouping an installed update's product, package, channel, version code and
 * certificates.
 */
package cl.dalbelor.till

internal data class InstalledUpdateIdentity(
    val product: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val certificates: Set<String>,
)
