/*
 * Immutable value describing one APK update, with structural equality from data class.
 */
package cl.dalbelor.till

internal data class ApkUpdateIdentity(
    val product: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val certificates: Set<String>,
)
