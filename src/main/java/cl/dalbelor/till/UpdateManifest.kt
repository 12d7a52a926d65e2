/*
 * Turns a decoded key/value map into an update manifest. Any field that is missing, of the wrong
 * type or out of bounds is rejected with a reason code.
 */
package cl.dalbelor.till

data class UpdateManifest(
    val product: String,
    val packageName: String,
    val channel: String,
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: UpdateNotes,
) {
    companion object {
        fun parse(value: Map<String, Any?>): UpdateManifest {
            // Each required text field must be a non-blank string of at most 2048 characters.
            fun text(name: String) = (value[name] as? String)
                ?.takeIf { it.isNotBlank() && it.length <= 2048 }
                ?: throw UpdateRejected("manifest")
            val code = value["versionCode"] as? Number
                ?: throw UpdateRejected("version")
            // The version code must be a whole number within the positive Int range.
            if ((code.toDouble() != code.toLong().toDouble()) ||
                code.toLong() !in 1L until 2147483648L
            ) throw UpdateRejected("version")
            val url = text("url").also(::requireHttps)
            val sha = text("sha256")
            if (!Regex("[a-fA-F0-9]{64}").matches(sha)) throw UpdateRejected("hash")
            val version = text("versionName")
            if (version.length > 64 || version.any(Char::isISOControl)) {
                throw UpdateRejected("version")
            }
            // The hash is lowercased here, so a parsed manifest holds it in one case only.
            return UpdateManifest(
                text("product"),
                text("packageName"),
                text("channel"),
                code.toLong(),
                version,
                url,
                sha.lowercase(),
                UpdateNotes.parse(value["releaseNotes"]),
            )
        }
    }
}
