package io.evvotro.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

// OTA for the web UI. The UI ships in the APK's assets (www/); this downloads
// updated copies of the SHARED files, verifies each sha256, and stores them
// under filesDir/ota. It also checks for and downloads newer APKs.
 
object Updater {
    var SITE = "https://ota.example"
    var PUB =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOYGDlt8z9bUO7yHoNqnSG7vryhXvncTV5Ya3MOI+KS2Tq20F5yXbYehrvg4yP7A8eU812gbPUrlpGfugoTz2uw=="
 
    // Receives status updates after checks and during downloads.
    var listener: ((JSONObject) -> Unit)? = null
    // File name of the APK in the manifest and on the server.
    const val APK = "EvvoTro.apk"
    const val CHECK_EVERY = 21_600_000L
 
    private lateinit var root: File
    private var state = JSONObject() // {app, v, files{path:1}}
    @Volatile private var active: JSONObject? = null // state (if same app) else null (assets)
    @Volatile var busy = false
    @Volatile var app: JSONObject? = null // {version, required, sha256, size}
    @Volatile var lastCheck = 0L
 
    fun init(ctx: Context) {
        if (::root.isInitialized) return
        root = File(ctx.filesDir, "ota")
        state = try { JSONObject(File(root, "state.json").readText()) }
        catch (e: Throwable) { JSONObject() }
        // Drop state from an older APK; garbage-collect replaced versions.
        if (state.optString("app") != BuildConfig.VERSION_NAME) state = JSONObject()
        val v = state.optString("v")
        active = if (v.isNotEmpty()) state else null
        root.listFiles()?.forEach {
            if (it.name != "state.json" && it.name != v) it.deleteRecursively()
        }
    }
 
    // Served shared file from OTA storage, or null → caller uses assets.
    private val SHARED = Regex(
        "^(style\\.css|web\\.css|evil\\.css|icons\\.js|qrcode\\.js|core\\.js|assets/[\\w.-]+\\.(webp|svg)|fonts/[\\w.-]+\\.woff2|i18n/[a-z]{2}\\.js)$")
    fun file(rel: String): File? {
        val a = active ?: return null
        // The character classes exclude "/", so a matched path has at most one directory level.
        if (!SHARED.matches(rel)) return null // only SHARED files are ever served from OTA
        if (a.optJSONObject("files")?.has(rel) != true) return null
        return File(root, a.getString("v")).resolve(rel).takeIf { it.isFile }
    }
 
    fun status(): JSONObject = JSONObject()
        .put("current", BuildConfig.VERSION_NAME)
        .put("app", app?.let { JSONObject()
            .put("version", it.getString("version"))
            .put("required", it.optBoolean("required"))
            .put("size", it.optLong("size")) } ?: JSONObject.NULL)
        .put("ui", uiReady)
        .put("progress", if (progress >= 0) progress else JSONObject.NULL)
        .put("busy", busy)
 
    @Volatile var uiReady = false // a downloaded UI differs from the active one; applyUi() activates it
    @Volatile var progress = -1
 
    private fun emit(extra: JSONObject? = null) {
        val s = status()
        extra?.keys()?.forEach { s.put(it, extra.get(it)) }
        listener?.invoke(s)
    }
 
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
        .joinToString("") { "%02x".format(it) }
 
    private fun get(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        c.useCaches = false
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
 
    // sha256 of the bundled www/ assets, computed once per path.
    private val bundledHash = HashMap<String, String>()
 
    /**
     * Missing or non-numeric parts count as 0: "1.0.16" vs "1.0.9" gives 1, and "1.0" vs "1.0.0"
     * gives 0.
     */
    private fun cmpVer(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return if (d > 0) 1 else -1
        }
        return 0
    }
 
    // Fetches and verifies the signed manifest, records a newer APK if any,
    // and downloads changed UI files. Returns the status segment.
    // Manual checks are throttled to one every 20 s.
    @Synchronized
    fun check(ctx: Context, manual: Boolean): JSONObject {
        val now = System.currentTimeMillis()
        // lastCheck is set before the network call, so a failed manual check also starts the 20 s
        // throttle; checks are skipped while an APK downloads.
        if (busy || (manual && now - lastCheck < 20_000)) return status()
        lastCheck = now

        val mb = get("$SITE/downloads/ui-ota.json?t=$now")
        val env = JSONObject(String(mb))
        val manifest = env.getString("manifest")
        // The signature covers the manifest string exactly as received; it is parsed only after
        // verify passes, so no unverified field is ever used.
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT))))
            update(manifest.toByteArray())
            if (!verify(Base64.decode(env.getString("sig"), Base64.DEFAULT))) throw SecurityException("bad signature")
        }
        val m = JSONObject(manifest)
        val apps = m.optJSONObject("apps") ?: JSONObject()
        val av = apps.optString("android")
        val apkFile = apps.optJSONObject("files")?.optJSONObject(APK)
        app = if (av.isNotEmpty() && apkFile != null &&
            cmpVer(av, BuildConfig.VERSION_NAME) > 0)
            JSONObject().put("version", av)
                .put("required", apps.optString("min_android").let {
                    // Required when the installed version is below min_android; an empty
                    // min_android is never required.
                    it.isNotEmpty() && cmpVer(BuildConfig.VERSION_NAME, it) < 0 })
                .put("sha256", apkFile.getString("sha256"))
                .put("size", apkFile.optLong("size"))
        else null

        val v = m.getString("v")
        // A missing native_min defaults to "999", which makes sameApp false, so no UI files are
        // fetched unless the manifest names a minimum.
        val minApp = m.optString("native_min", "999")
        val sameApp = cmpVer(BuildConfig.VERSION_NAME, minApp) >= 0
        if (sameApp && state.optString("v") != v) {
            // Only SHARED files that differ from the bundled assets are stored.
            val dir = File(root, v)
            val planned = JSONObject()
            val files = m.getJSONObject("files")
            for (path in files.keys()) {
                val sha = files.getJSONObject(path).getString("sha256")
                if (!SHARED.matches(path)) continue
                // A missing bundled asset hashes to "", which never equals a real sha256, so that
                // file is always downloaded.
                bundledHash.getOrPut(path) { runCatching {
                    sha256(ctx.assets.open("www/$path").use { it.readBytes() })
                }.getOrDefault("") }
                // Files identical to the bundled copy stay out of planned, so file() returns null
                // for them and the caller uses assets.
                if (bundledHash[path] == sha) continue
                // Download + verify (store hit skips the fetch).
                val f = File(dir, path)
                if (!(f.isFile && sha256(f.readBytes()) == sha)) {
                    // The sha prefix in the query gives each content version its own URL, so an
                    // old cached copy is not served.
                    val b = get("$SITE/ui/$path?v=${sha.take(12)}")
                    if (sha256(b) != sha) error("hash mismatch: $path")
                    f.parentFile?.mkdirs(); f.writeBytes(b)
                }
                planned.put(path, 1)
            }
            // State is written only after every file is stored; if a download or hash check
            // throws, the previous state and active set stay as they were.
            state = JSONObject().put("app", BuildConfig.VERSION_NAME)
                .put("v", v).put("files", planned)
            root.mkdirs()
            File(root, "state.json").writeText(state.toString())
            // Ready when the stored file set differs from the active one.
            uiReady = planned.toString() != (active?.optJSONObject("files") ?: JSONObject()).toString()
        }
        emit()
        return status()
    }
 
    // Switch to the downloaded UI.
    fun applyUi() {
        // An empty v leaves active null, so all files come from assets.
        active = state.optString("v").takeIf { it.isNotEmpty() }?.let { state }
        uiReady = false
    }
 
    // Download the APK announced in the signed manifest into cacheDir/updates,
    // SHA-pinned. The directory is emptied first, so only one APK is kept.
    // Progress streams to the listener.
    fun downloadApk(ctx: Context): File {
        // The check may be throttled, and then app stays null and the next line throws.
        if (app == null) check(ctx, true)
        val a = app ?: error("no update")
        busy = true; progress = 0; emit()
        try {
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                .also { it.listFiles()?.forEach { f -> f.delete() } }
            val out = File(dir, APK)
            val size = a.optLong("size")
            val con = (URL("$SITE/downloads/$APK?v=${a.getString("version")}")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 30_000; useCaches = false }
            val md = MessageDigest.getInstance("SHA-256")
            try {
                if (con.responseCode != 200) error("HTTP ${con.responseCode}")
                con.inputStream.use { inp -> out.outputStream().use { w ->
                    val buf = ByteArray(65536); var done = 0L; var n: Int
                    // The manifest size is preferred; without it, content length is used, and if
                    // that is unknown, progress stays 0.
                    val total = if (size > 0) size else con.contentLengthLong
                    while (inp.read(buf).also { n = it } >= 0) {
                        md.update(buf, 0, n); w.write(buf, 0, n); done += n
                        // Capped at 99 so 100 is reported only after the hash matches; 50 MB of
                        // 100 MB gives 50.
                        val p = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                        if (p != progress) { progress = p; emit() } } } }
                if (md.digest().joinToString("") { "%02x".format(it) } != a.getString("sha256")) {
                    out.delete(); error("Файл обновления повреждён — попробуйте ещё раз.") }
                progress = 100; emit()
            } finally { con.disconnect() }
            return out
        } catch (t: Throwable) {
            // Progress resets to -1 and the error text is added to the emitted status before
            // rethrowing.
            progress = -1; emit(JSONObject().put("error", t.message ?: t.javaClass.simpleName))
            throw t
        } finally { busy = false }
    }
}
