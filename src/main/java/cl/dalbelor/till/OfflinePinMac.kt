/*
 * Computes an HMAC-SHA256 over a 32-byte base64 PIN hash with a non-exportable AndroidKeyStore
 * key, but only after reserving a rate-limit slot. Attempt timestamps and the boot count live in
 * private shared preferences and pass through PinMacPolicy. The key is created on first use. A
 * lock held in the companion serializes calls across all instances. Any failure other than a
 * PrintFailure becomes ErrorCode.FAILED, and the decoded bytes are zeroed on every exit.
 */
package cl.dalbelor.till

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

internal class OfflinePinMac(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("offline_pin_rate_v1", Context.MODE_PRIVATE)

    /**
     * Holding the lock keeps the preference read, reserve and commit from interleaving between
     * threads.
     */
    fun mac(hash: String): String = synchronized(lock) {
        val bytes = PinMacPolicy.decode(hash, { Base64.decode(it, Base64.NO_WRAP) }, { Base64.encodeToString(it, Base64.NO_WRAP) })
        try {
            // "boot" and "attempts" are always written together; one without the other means tampered state.
            val hasBoot = prefs.contains("boot")
            if (hasBoot != prefs.contains("attempts")) fail(ErrorCode.FAILED)
            val previousBoot = if (hasBoot) prefs.getInt("boot", -1) else null
            val raw = prefs.getString("attempts", "") ?: fail(ErrorCode.FAILED)
            // The 512-character cap bounds parsing before the split; twenty comma-joined long
            // timestamps fit well within it.
            if (raw.length > 512) fail(ErrorCode.FAILED)
            val attempts = if (raw.isEmpty()) emptyList() else raw.split(',').map { it.toLongOrNull() ?: fail(ErrorCode.FAILED) }
            // Yields -1 when the boot count is unavailable, and reserve rejects that value.
            val boot = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
            val reserved = PinMacPolicy.reserve(previousBoot, attempts, boot, SystemClock.elapsedRealtime())
            // The attempt is committed synchronously before any key work, so it still counts if
            // key lookup or the MAC fails.
            if (!prefs.edit().putInt("boot", boot).putString("attempts", reserved.joinToString(",")).commit()) fail(ErrorCode.FAILED)
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = if (store.containsAlias(ALIAS)) store.getKey(ALIAS, null) as? SecretKey ?: fail(ErrorCode.FAILED) else KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore").apply {
                init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(false)
                    .build())
            }.generateKey()
            // A hardware-backed key never exposes its material; an exportable key is rejected.
            if (key.encoded != null) fail(ErrorCode.FAILED)
            Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(bytes).let { Base64.encodeToString(it, Base64.NO_WRAP) }
        } catch (e: PrintFailure) {
            throw e
        } catch (e: Exception) {
            fail(ErrorCode.FAILED)
        } finally {
            bytes.fill(0)
        }
    }

    companion object {
        private const val ALIAS = "dalbelor.offline.pin.hmac.v1"
        private val lock = Any()
    }
}
