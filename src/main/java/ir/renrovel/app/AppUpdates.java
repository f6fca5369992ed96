/*
 * Checks a fixed HTTPS host for a newer release of this app, downloads the APK with resume
 * support, verifies it, and hands it to the system installer. A single-thread worker runs check(),
 * download() and the verification in install() one at a time, and these share the volatile flags
 * and progress fields that the UI reads. emit() posts the optional observer to app.main after
 * every state change. The manifest must pass validate() before anything else uses it, both when
 * restored from preferences and when fetched. download() and install() only act once available()
 * holds.
 */
package ir.renrovel.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Upper bound for a release size, 128 MiB (134,217,728 bytes), enforced by validate() on
     * "size".
     */
    static final long MAX = 128L * 1024 * 1024;
    /**
     * Lowercase hex SHA-256 that validate() requires as the release's certificate_sha256 and that
     * verify() requires of the signer of both the downloaded APK and the installed app.
     */
    static final String CERT = "1c39feb79785e6e4da1100884807c925d9b726ad2d35d80fa9a7c724cd97c6eb";
    final TimesApp app;
    final SharedPreferences prefs;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * These fields are volatile because the worker writes them and the main thread reads them
     * through the observer.
     */
    volatile JSONObject manifest;
    volatile boolean checking, downloading, cancel;
    volatile String error = "", status = "";
    volatile long total, received;
    long lastCheck;
    boolean waitingPermission;
    Runnable observer;
    /**
     * open() gets every connection through this field, so replacing it changes how every request
     * is opened.
     */
    Connections connections = u -> (HttpURLConnection) u.openConnection();

    AppUpdates(TimesApp app) {
        this.app = app;
        prefs = app.getSharedPreferences("software_updates", Context.MODE_PRIVATE);
        // A saved manifest is re-validated on load; if it fails validation or parsing, it is
        // dropped and manifest stays null.
        try {
            String saved = prefs.getString("manifest", "");
            if (!saved.isEmpty()) manifest = validate(new JSONObject(saved));
        } catch (Exception ignored) {
            manifest = null;
        }
    }

    /**
     * Version code of the installed package, or a fixed fallback if the package lookup throws.
     */
    long installed() {
        try {
            return code(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        } catch (Exception ignored) {
            return 20;
        }
    }

    String installedName() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "1.0.11";
        }
    }

    /**
     * From API 28, the long version code also includes the major version; older releases only have
     * the int versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Takes the larger of the persisted minimum and the manifest's minimum. For example, stored 30
     * and manifest 25 give 30, so a server that lowers the minimum cannot relax it.
     */
    long minimum() {
        return Math.max(prefs.getLong("minimum", 0),
                manifest == null ? 0 : manifest.optLong("minimum_supported_version_code"));
    }

    boolean required() {
        return !DistributionPolicy.bazaar() && installed() < minimum();
    }

    JSONObject release() {
        return manifest == null ? null : manifest.optJSONObject("release");
    }

    /**
     * All conditions must hold. For example, installed 20, release 22, min_sdk at most the device
     * SDK, and minimum 21 is available. The release itself must also meet the minimum, so it is
     * never offered below the supported floor.
     */
    boolean available() {
        if (DistributionPolicy.bazaar()) return false;
        JSONObject r = release();
        return r != null && r.optLong("version_code") > installed()
                && r.optInt("min_sdk") <= Build.VERSION.SDK_INT && r.optLong("version_code") >= minimum();
    }

    File directory() {
        File d = new File(app.getFilesDir(), "software-updates");
        d.mkdirs();
        return d;
    }

    /**
     * Both file names come from the release hash, so a partial download resumes only for the same
     * release, and different releases never share a file.
     */
    File part(JSONObject r) {
        return new File(directory(), r.optString("sha256") + ".part");
    }

    File apk(JSONObject r) {
        return new File(directory(), r.optString("sha256") + ".apk");
    }

    void emit() {
        app.main.post(() -> {
            if (observer != null) observer.run();
        });
    }

    /**
     * Accepts only Integer or Long values within [min, max]. A Double, a String or a missing key
     * fails, as does an out-of-range value such as schema_version 2 against [1, 1].
     */
    static long integer(JSONObject object, String key, long min, long max) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long) || ((Number) value).longValue() < min
                || ((Number) value).longValue() > max) throw new IOException("اطلاعات نسخه معتبر نیست.");
        return ((Number) value).longValue();
    }

    /**
     * Allows only https on the host updates.example (any letter case) with the default port or
     * 443, and rejects URLs that carry user info or a fragment.
     */
    static URL trusted(String value) throws Exception {
        URL u = new URL(value);
        if (!"https".equals(u.getProtocol()) || !"updates.example".equalsIgnoreCase(u.getHost())
                || (u.getPort() != -1 && u.getPort() != 443) || u.getUserInfo() != null || u.getRef() != null) throw new IOException("نشانی دریافت نسخه معتبر نیست.");
        return u;
    }

    /**
     * Any rule broken throws IOException with a user-facing message, so callers either get a fully
     * checked manifest or nothing.
     */
    JSONObject validate(JSONObject m) throws Exception {
        if (!Boolean.TRUE.equals(m.opt("ok")) || integer(m, "schema_version", 1, 1) != 1
                || !app.getPackageName().equals(m.optString("package_name"))) throw new IOException("پاسخ بررسی نسخه معتبر نیست.");
        long minimum = integer(m, "minimum_supported_version_code", 0, Integer.MAX_VALUE);
        integer(m, "latest_version_code", 0, Integer.MAX_VALUE);
        for (String key : new String[]{"update_required", "update_available", "update_supported"}) {
            if (!(m.opt(key) instanceof Boolean)) throw new IOException("سیاست نسخه معتبر نیست.");
        }
        JSONObject r = m.optJSONObject("release");
        if (r != null) {
            long code = integer(r, "version_code", 1, Integer.MAX_VALUE);
            integer(r, "size", 1, MAX);
            integer(r, "min_sdk", 21, 100);
            integer(r, "target_sdk", 21, 100);
            if (!r.optString("sha256").matches("[a-f0-9]{64}") || !CERT.equals(r.optString("certificate_sha256"))
                    || !app.getPackageName().equals(r.optString("package_name"))) throw new IOException("هویت نسخه معتبر نیست.");
            // download_url is resolved against the base host, so a relative
            // "/android-download.php?release=…" is accepted. The result must then pass the host
            // check, the exact path, and a query of exactly release= plus 32 lowercase hex
            // characters.
            URL d = trusted(new URL(new URL("https://updates.example"), r.optString("download_url")).toString());
            if (!"/android-download.php".equals(d.getPath()) || d.getQuery() == null || !d.getQuery().matches("release=[a-f0-9]{32}")) throw new IOException("مسیر نسخه معتبر نیست.");
            // An update marked available must not be below the minimum, matching the last
            // condition in available().
            if (r.optString("release_notes").length() > 5000 || r.optString("version_name").length() > 100 || code < minimum && Boolean.TRUE.equals(m.opt("update_available"))) throw new IOException("اطلاعات انتشار ناسازگار است.");
        } else if (Boolean.TRUE.equals(m.opt("update_available"))) throw new IOException("فایل نسخه مشخص نیست.");
        return m;
    }

    HttpURLConnection open(URL url) throws Exception {
        trusted(url.toString());
        HttpURLConnection c = connections.open(url);
        // Redirects are not followed because trusted() only checked the first URL; any 3xx status
        // then falls into the callers' rejection of codes other than 200, 206 or 416.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // Asking for an uncompressed body lets downloadNow compare Content-Length directly with
        // the declared size.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("User-Agent", "RenroVel-Android/" + installed());
        return c;
    }

    void check(boolean force) {
        // Returns early unless forced and more than 300,000 ms (five minutes) have passed since
        // the last attempt. It also returns while another check or download is running.
        if (DistributionPolicy.bazaar() || checking || downloading || !force && System.currentTimeMillis() - lastCheck < 300000) return;
        checking = true;
        error = "";
        status = "در حال بررسی نسخه…";
        lastCheck = System.currentTimeMillis();
        emit();
        worker.execute(() -> {
            try {
                String query = "version_code=" + installed() + "&sdk=" + Build.VERSION.SDK_INT + "&package=" + app.getPackageName();
                HttpURLConnection c = open(new URL("https://updates.example/android-update.php?" + query));
                try {
                    if (c.getResponseCode() != 200) throw new IOException("بررسی نسخه کامل نشد؛ دوباره تلاش کنید.");
                    JSONObject parsed;
                    try (InputStream in = c.getInputStream()) {
                        parsed = validate(new JSONObject(new String(TimesApp.readLimited(in, 65536), "UTF-8")));
                    }
                    // Keeps the stored minimum from ever decreasing, using the same max rule as
                    // minimum().
                    long minimum = Math.max(minimum(), parsed.getLong("minimum_supported_version_code"));
                    // The synchronous commit must succeed before manifest is replaced, so memory
                    // never holds a policy that was not persisted.
                    if (!prefs.edit().putString("manifest", parsed.toString()).putLong("minimum", minimum).commit()) throw new IOException("ذخیرهٔ وضعیت نسخه انجام نشد.");
                    manifest = parsed;
                    error = "";
                    // An available update takes precedence over the unsupported message when both
                    // would apply.
                    status = available() ? "نسخهٔ جدید آماده است." : required() ? "این نسخه دیگر پشتیبانی نمی‌شود." : "از آخرین نسخهٔ سازگار استفاده می‌کنید.";
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                error = e.getMessage() == null ? "ارتباط کامل نشد؛ دوباره تلاش کنید." : e.getMessage();
                status = "بررسی نسخه کامل نشد.";
            } finally {
                checking = false;
                emit();
            }
        });
    }

    void download() {
        if (DistributionPolicy.bazaar() || downloading || checking || !available()) return;
        JSONObject r = release();
        downloading = true;
        cancel = false;
        error = "";
        status = "در حال دریافت نسخه…";
        // total is set from the declared size before the worker starts, so progress shows a
        // denominator from the first emit.
        total = r.optLong("size");
        emit();
        worker.execute(() -> {
            try {
                downloadNow(r);
                status = "دریافت کامل شد؛ آمادهٔ نصب.";
            } catch (Exception e) {
                error = e.getMessage() == null ? "ارتباط کامل نشد؛ دوباره تلاش کنید." : e.getMessage();
                // After a cancel, the .part file is kept, so the next download() resumes from its
                // length.
                status = cancel ? "دریافت متوقف شد؛ قابل ادامه است." : "دریافت کامل نشد.";
            } finally {
                downloading = false;
                emit();
            }
        });
    }

    void downloadNow(JSONObject r) throws Exception {
        File dest = apk(r), part = part(r);
        // An existing APK that still verifies is reused without network access; one that fails
        // verification is deleted and downloaded again.
        if (dest.isFile()) {
            try {
                verify(dest, r);
                received = dest.length();
                return;
            } catch (Exception ignored) {
                dest.delete();
            }
        }
        // A partial file larger than the declared size cannot be a prefix of it, so it is
        // discarded and the download restarts from zero.
        if (part.length() > r.getLong("size")) part.delete();
        long offset = part.length();
        received = offset;
        URL url = trusted(new URL(new URL("https://updates.example"), r.getString("download_url")).toString());
        HttpURLConnection c = open(url);
        if (offset > 0) {
            c.setRequestProperty("Range", "bytes=" + offset + "-");
            // If-Range sends the release hash as the entity tag. The server is expected to answer
            // 206 only when it matches and 200 with the whole file otherwise; both cases are
            // handled below.
            c.setRequestProperty("If-Range", "\"" + r.getString("sha256") + "\"");
        }
        try {
            int code = c.getResponseCode();
            // Range starts at the end of the file: the partial download is already complete.
            if (code == 416 && offset == r.getLong("size")) {
                verify(part, r);
                if (!part.renameTo(dest)) throw new IOException("آماده‌سازی فایل نصب انجام نشد.");
                return;
            }
            if (code == 206) {
                // For example, offset 1000 and size 5000 require exactly "bytes 1000-4999/5000". A
                // 206 answer to a request that had no Range header is rejected.
                long first = offset, last = r.getLong("size") - 1;
                String expected = "bytes " + first + "-" + last + "/" + r.getLong("size");
                if (offset == 0 || !expected.equals(c.getHeaderField("Content-Range"))) throw new IOException("پاسخ ادامهٔ دانلود معتبر نیست.");
            } else if (code == 200) {
                // A full response replaces the partial file: offset 0 opens the output without
                // append, which truncates it.
                offset = 0;
                received = 0;
            } else throw new IOException("سرور فایل نسخه را ارسال نکرد؛ دوباره تلاش کنید.");
            String encoding = c.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("فرمت انتقال فایل معتبر نیست.");
            long length = c.getContentLengthLong();
            // A missing Content-Length (-1) is allowed; otherwise it must equal the remaining
            // bytes, for example 4000 when resuming at 1000 of 5000.
            if (length >= 0 && length != r.getLong("size") - offset) throw new IOException("اندازهٔ فایل دریافتی ناسازگار است.");
            long lastEmit = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part, offset > 0)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // cancel is checked between reads, so stopping takes effect after at most one
                    // buffer; the bytes written so far stay for resuming.
                    if (cancel) throw new IOException("دریافت متوقف شد.");
                    if (received + read > r.getLong("size")) throw new IOException("فایل بزرگ‌تر از اندازهٔ اعلام‌شده است.");
                    out.write(buffer, 0, read);
                    received += read;
                    // Progress is emitted at most about every 200 ms to avoid flooding the main
                    // thread.
                    if (System.currentTimeMillis() - lastEmit > 200) {
                        emit();
                        lastEmit = System.currentTimeMillis();
                    }
                }
                // Flushes the data to storage before hashing and renaming, so a crash cannot leave
                // a renamed APK with unwritten content.
                out.getFD().sync();
            }
            if (received != r.getLong("size")) throw new IOException("دریافت قطع شد؛ دوباره بزنید تا ادامه پیدا کند.");
            try {
                verify(part, r);
            } catch (Exception e) {
                // A complete file with the wrong hash or package data cannot be resumed, so it is
                // deleted rather than kept as .part.
                part.delete();
                throw e;
            }
            if (!part.renameTo(dest)) throw new IOException("آماده‌سازی فایل نصب انجام نشد.");
            dest.setReadOnly();
        } finally {
            c.disconnect();
        }
    }

    static String digest(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff turns a negative byte into two hex digits, for example (byte) -1
        // becomes "ff" instead of a sign-extended value.
        for (byte value : b) s.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return s.toString();
    }

    static String fileHash(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n);
        }
        return hex(d.digest());
    }

    static Signature[] signatures(PackageInfo p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && p.signingInfo != null ? p.signingInfo.getApkContentsSigners() : p.signatures;
    }

    /**
     * Checks the file's size and hash against the release, then its package name, its version code
     * (equal to the release, above the installed one) and its minSdk. Finally, the archive and the
     * installed app must each have exactly one signer whose certificate hashes to CERT.
     */
    void verify(File f, JSONObject r) throws Exception {
        if (!f.isFile() || f.length() != r.getLong("size") || !fileHash(f).equals(r.getString("sha256"))) throw new IOException("صحت فایل تأیید نشد؛ دوباره دریافت کنید.");
        PackageManager pm = app.getPackageManager();
        // From API 28, signing certificates are requested so signatures() can read signingInfo;
        // older releases use the signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), flags);
        if (archive == null || !app.getPackageName().equals(archive.packageName)
                || code(archive) != r.getLong("version_code") || code(archive) <= code(installed)
                || archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("این فایل برای به‌روزرسانی برنامه مناسب نیست.");
        Signature[] newSignatures = signatures(archive), oldSignatures = signatures(installed);
        if (newSignatures == null || oldSignatures == null || newSignatures.length != 1 || oldSignatures.length != 1
                || !digest(newSignatures[0].toByteArray()).equals(CERT)
                || !digest(oldSignatures[0].toByteArray()).equals(CERT)) throw new IOException("امضای نسخه با برنامهٔ نصب‌شده یکسان نیست.");
    }

    void install(MainActivity activity) {
        if (DistributionPolicy.bazaar()) {
            DistributionPolicy.openBazaar(activity);
            return;
        }
        // When the APK file is missing, the call starts a download instead; the user installs in a
        // later call.
        if (downloading || checking || !available()) return;
        JSONObject r = release();
        File f = apk(r);
        if (!f.isFile()) {
            download();
            return;
        }
        status = "در حال بررسی فایل نصب…";
        // checking is raised so check() and download() stay out while the file is re-verified; it
        // is cleared on app.main when the result arrives.
        checking = true;
        emit();
        worker.execute(() -> {
            String err = "";
            try {
                verify(f, r);
            } catch (Exception e) {
                err = e.getMessage() == null ? "ارتباط کامل نشد؛ دوباره تلاش کنید." : e.getMessage();
                // A file that fails verification is deleted, so the next install() starts a fresh
                // download.
                f.delete();
            }
            String finalError = err;
            app.main.post(() -> {
                checking = false;
                if (!finalError.isEmpty()) {
                    error = finalError;
                    emit();
                    return;
                }
                try {
                    // Without install permission, the app opens the system screen for this package
                    // and records waitingPermission so resumeInstaller can continue afterwards.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        waitingPermission = true;
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + app.getPackageName())), 116);
                        status = "اجازهٔ نصب از این برنامه را فعال کنید.";
                        emit();
                        return;
                    }
                    launchInstaller(activity, r);
                } catch (Exception e) {
                    error = "نصب‌کننده باز نشد؛ مجوز نصب و فضای گوشی را بررسی کنید.";
                    emit();
                }
            });
        });
    }

    /**
     * Does nothing unless install() is waiting for permission, and clears the flag first, so
     * repeated calls retry at most once.
     */
    void resumeInstaller(MainActivity activity) {
        if (DistributionPolicy.bazaar() || !waitingPermission) return;
        waitingPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install(activity);
        else {
            status = "اجازهٔ نصب فعال نشد؛ می‌توانید دوباره تلاش کنید.";
            emit();
        }
    }

    void launchInstaller(MainActivity activity, JSONObject r) {
        if (DistributionPolicy.bazaar()) return;
        // The installer gets a content URI keyed by the release hash, with read access granted
        // through the flag and the clip data.
        Uri contentUri = UpdateProvider.uri(r.optString("sha256"));
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(contentUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("RenroVel update", contentUri));
        // Asks the installer to return a result to the activity under the given request code.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, 117);
        status = "نصب با تأیید شما در اندروید انجام می‌شود.";
        emit();
    }

    /**
     * Opens a connection for a URL; open() applies the host check and the request settings around
     * it.
     */
    interface Connections {
        HttpURLConnection open(URL u) throws Exception;
    }
}
