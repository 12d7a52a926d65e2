/*
 * Checks the build's update manifest on a background executor and posts the outcome to the main
 * thread: a newer build becomes the candidate, otherwise the manifest only supplies the installed
 * version's notes. guard runs a two-step handshake with the page. A report without a requestId,
 * when a candidate exists and nothing blocks, starts a lease and dispatches a fresh id to the
 * page; the page's next report, echoing that id, opens the prompt. Installing downloads on the
 * executor, returns to the main thread and hands the file to UpdateInstallFlow, and the word it
 * yields becomes a toast. Preferences "app-updates" hold the deferral, the install session id and
 * the result that showResult consumes.
 */
package cl.dalbelor.till

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The self-update: checks the flavor's manifest, asks the page when a prompt may show, prompts,
 * and installs a verified download through PackageInstaller.
 */
internal class AppUpdates(
  private val activity: Activity,
  private val webView: WebView,
  private val safety: UpdateSafety,
) {
  companion object {
    /**
     * Meta-data keys read from a downloaded archive in apkIdentity; when a key is absent, its
     * value becomes an empty string.
     */
    private const val PRODUCT = "cl.dalbelor.update.product"
    private const val CHANNEL = "cl.dalbelor.update.channel"

    /** Opens an https URL for reading. */
    var fetch: (URI) -> InputStream = { url ->
      url.toURL().openConnection().apply {
        // The connection waits up to 15 s to connect and 60 s between reads; callers close the
        // stream through their use blocks.
        connectTimeout = 15_000
        readTimeout = 60_000
      }.inputStream
    }

    /** Runs the check and the download off the main thread. */
    var background: Executor = Executors.newCachedThreadPool()

    /**
     * Toast texts keyed by the word an install produces, with Chinese first and Spanish second; a
     * word missing here falls through to the rejection sentence in say.
     */
    private val words = mapOf(
      "busy" to ("收银台正忙，请稍后再更新" to "La caja está ocupada; actualice más tarde"),
      "permission" to ("请允许本应用安装更新" to "Permita que la aplicación instale actualizaciones"),
      "installing" to ("正在安装更新" to "Instalando la actualización"),
      "success" to ("更新已安装" to "Actualización instalada"),
      "failed" to ("更新失败" to "La actualización falló"),
      "blocked" to ("更新未完成，请重启设备" to "La actualización no terminó; reinicie el equipo"),
    )
  }

  /**
   * The same file name is used by PackageUpdateInstaller for "session", so both sides read one
   * store.
   */
  private val prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
  /**
   * Background results are posted here, so candidate and current only change on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val installer = activity.packageManager.packageInstaller
  private val lease = UpdateLease()
  /**
   * Abandons a session id it is handed; any exception from abandonSession is swallowed.
   */
  private val staging = UpdateStaging { runCatching { installer.abandonSession(it) } }
  private val flow = UpdateInstallFlow(safety, PackageUpdateInstaller(activity, staging))
  /**
   * Identity of the running build: product, package, channel, version code and the SHA-256 hex
   * digests of its signers, compared with both the manifest and the downloaded archive.
   */
  private val installed = InstalledUpdateIdentity(
    BuildConfig.UPDATE_PRODUCT,
    activity.packageName,
    BuildConfig.UPDATE_CHANNEL,
    BuildConfig.VERSION_CODE.toLong(),
    certificates(activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo),
  )
  /**
   * Language last reported by the page; any value other than "es" selects the Chinese texts.
   */
  private var language = "zh"

  /**
   * Set only when a fetched manifest is newer than the installed build; nothing here clears it.
   */
  var candidate: UpdateManifest? = null
    private set

  // The installed version and, once the manifest says so, its notes.
  var current = BuildConfig.VERSION_NAME to UpdateNotes(emptyList(), emptyList())
    private set

  init {
    // A session the installer still knows means an install is under way: no print may start.
    val session = prefs.getInt("session", -1)
    // -1 means no session was ever stored; if the installer still has info for the stored id, the
    // safety lock is restored so printing cannot begin during the install.
    if (session >= 0 && installer.getSessionInfo(session) != null) safety.restoreInstalling()
  }

  fun blocksInput() = lease.blocksInput()

  fun check() {
    background.execute {
      // Any failure in fetching, JSON parsing or manifest parsing yields null, and the check ends
      // without a message.
      val checked = runCatching {
        val text = fetch(requireHttps(BuildConfig.UPDATE_MANIFEST_URL)).use { it.readBytes().toString(Charsets.UTF_8) }
        @Suppress("UNCHECKED_CAST")
        val manifest = UpdateManifest.parse(plain(JSONObject(text)) as Map<String, Any?>)
        manifest to UpdateVerification.isNewer(manifest, installed)
      }.getOrNull() ?: return@execute
      handler.post {
        val (manifest, newer) = checked
        // A manifest that is not newer still replaces the installed version's name and notes, so
        // the settings can show them.
        if (newer) candidate = manifest else current = manifest.versionName to manifest.notes
      }
    }
  }

  /**
   * Called from onPageStarted, so the safety state and the lease learn of a new page before it can
   * report again.
   */
  fun navigation() {
    safety.navigation()
    lease.navigation()
  }

  /** The page's update.guard report. */
  fun guard(ready: Boolean, busy: Boolean, language: String, requestId: String?) {
    // When the lease refuses the id, the whole report is dropped: neither the busy state nor the
    // language changes.
    if (!lease.accepts(requestId)) return
    safety.report(busy)
    this.language = language
    val willing = ready && !busy
    if (requestId != null) {
      // This is a reply to our request. If the page is willing and the lease takes the id, the
      // prompt opens with the held permit; otherwise the lease is released so a later report can
      // try again.
      if (willing && lease.accept(requestId)) prompt(checkNotNull(lease.held)) else lease.release()
      return
    }
    val update = candidate ?: return
    // A deferral exists only after the prompt's negative button was pressed; it pairs that version
    // code with the day of the press.
    val deferral = prefs.getString("deferDay", null)?.let { UpdateDeferral(prefs.getLong("deferVersion", 0), it) }
    // No request goes out while the page is unwilling, an install holds the lock, a lease is
    // already out, or today's deferral still covers this version.
    if (!willing || safety.installLocked || lease.blocksInput() ||
      deferral?.suppress(update.versionCode, today()) == true
    ) return
    val id = UUID.randomUUID().toString()
    lease.begin(id)
    // JSONObject.quote turns the id into a JavaScript string literal.
    webView.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent(\"dalbelor:update\", {detail: {requestId: ${JSONObject.quote(id)}}}))",
      null,
    )
  }

  /**
   * Not cancelable, so the dialog ends only through its two buttons; the negative button stores
   * the version and today's date, then frees the lease.
   */
  private fun prompt(permit: UpdatePermit) {
    val update = checkNotNull(candidate)
    val (version, notes) = visibleUpdateNotes(update, current)
    val es = language == "es"
    AlertDialog.Builder(activity)
      .setTitle(if (es) "Actualización $version" else "更新 $version")
      .setMessage(notes.lines(language).joinToString("\n"))
      .setCancelable(false)
      .setPositiveButton(if (es) "Instalar" else "安装") { _, _ -> install(update, permit) }
      .setNegativeButton(if (es) "Más tarde" else "稍后") { _, _ ->
        prefs.edit().putLong("deferVersion", update.versionCode).putString("deferDay", today()).apply()
        lease.release()
      }
      .show()
  }

  private fun install(update: UpdateManifest, permit: UpdatePermit) {
    // The permit is checked both before the download and after it, because the lease can change
    // while the download runs.
    if (!lease.valid(permit)) return
    background.execute {
      val download = runCatching {
        // Each download overwrites the single cache file update.apk; a failure is kept in the
        // Result and rethrown on the main thread.
        File(activity.cacheDir, "update.apk").also { file ->
          fetch(requireHttps(update.url)).use { input -> file.outputStream().use { input.copyTo(it) } }
        }
      }
      handler.post {
        // A lapsed permit drops the result silently and leaves the lease untouched.
        if (!lease.valid(permit)) return@post
        // The word is what the flow returns, a rejection's reason, or "failed" for any other
        // error, including a failed download.
        val word = try {
          val file = download.getOrThrow()
          flow.install(file, update, installed, apkIdentity(file))
        } catch (rejected: UpdateRejected) {
          rejected.reason
        } catch (_: Exception) {
          "failed"
        }
        lease.release()
        say(word)
      }
    }
  }

  /** Shows once what UpdateInstallActivity recorded. */
  fun showResult() {
    // The result is removed as soon as it is read, so each recorded result shows only once, on the
    // first resume after it was written.
    val result = prefs.getString("result", null) ?: return
    prefs.edit().remove("result").apply()
    // A failed session is gone, so printing may go on.
    if (result == "failed") safety.unlock()
    say(result)
  }

  fun close() = staging.close()

  private fun say(word: String) {
    val es = language == "es"
    // An unknown word, such as a rejection reason, is inserted into the rejection sentence.
    val text = words[word]?.let { if (es) it.second else it.first }
      ?: if (es) "Actualización rechazada: $word" else "更新被拒绝：$word"
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
  }

  /**
   * Reads the downloaded archive without installing it; an unreadable archive is rejected as
   * "package", and missing meta-data or version name become empty strings.
   */
  private fun apkIdentity(file: File): ApkUpdateIdentity {
    val info = activity.packageManager.getPackageArchiveInfo(
      file.path, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_META_DATA,
    ) ?: throw UpdateRejected("package")
    val meta = info.applicationInfo?.metaData
    return ApkUpdateIdentity(
      meta?.getString(PRODUCT).orEmpty(),
      info.packageName,
      meta?.getString(CHANNEL).orEmpty(),
      info.longVersionCode,
      info.versionName.orEmpty(),
      certificates(info.signingInfo),
    )
  }

  /**
   * Each signer certificate becomes a 64-character lowercase hex SHA-256 digest; a null
   * SigningInfo gives an empty set.
   */
  private fun certificates(signing: SigningInfo?): Set<String> =
    signing?.apkContentsSigners.orEmpty().map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }.toSet()

  /**
   * ISO-8601 local date in the device's time zone, the form stored under deferDay.
   */
  private fun today() = LocalDate.now().toString()

  /**
   * Recursive: JSON objects become maps, arrays become lists and JSONObject.NULL becomes null;
   * strings, numbers and booleans pass through unchanged.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
