/*
 * Runs a set of integrity checks on the first call to check and caches the verdict in static
 * fields. Later calls reuse that verdict and only show the block dialog again. A signature
 * mismatch, an installed package from the list, an attached debugger, a loadable Xposed class or
 * an answering local port mark the app unclean. Root, emulator and installer findings go only into
 * a comma-separated report that getIntegrityReport exposes. An unclean verdict shows a dialog that
 * can't be cancelled, and both of its buttons close every activity in the task. Separate helpers
 * check a shorter package list and clear a stored ad-free flag when no login token exists.
 */
package com.draronia.videos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

public class AntiClone {

    // PALITAN ng SHA-256 fingerprint ng signing key mo
    private static final String VALID_SIGNATURE = "NOT_SET";

    /**
     * A boxed Boolean, so null means "not checked yet". Being static, the verdict lasts for the
     * process.
     */
    private static Boolean cachedResult = null;
    /**
     * Stays "unchecked" until check finishes. After that it holds tokens that each end with a
     * comma, such as "ROOTED,INSTALLER:x,".
     */
    private static String  integrityReport = "unchecked";

    public static boolean check(Activity activity) {
        // A cached negative verdict shows the dialog again on every call, so each screen that
        // calls check is blocked.
        if (cachedResult != null) {
            if (!cachedResult) showBlockDialog(activity);
            return cachedResult;
        }

        StringBuilder report = new StringBuilder();
        boolean      isClean = true;

        // 1. Signature check
        if (!VALID_SIGNATURE.equals("NOT_SET")) {
            // Compared against the lowercase hex SHA-256 of the first signer. A null hash from a
            // lookup failure also counts as a mismatch.
            String currentSig = getSignatureHash(activity);
            if (currentSig == null || !currentSig.equals(VALID_SIGNATURE)) {
                isClean = false;
                report.append("SIG_MISMATCH,");
            }
        }

        // 2. Known modding tool packages
        String[] moddingPackages = {
            "com.chelpus.lackypatch","com.dimonvideo.luckypatcher",
            "com.forpda.lp","ru.mxdevice.luckypatcher",
            "com.gameguardian","de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager","org.lsposed.manager",
            "com.gmail.heagoo.apkeditor","com.gmail.heagoo.apkeditor.pro",
            "com.happymod.apk","com.blackmod.app"
        };
        PackageManager pm = activity.getPackageManager();
        for (String pkg : moddingPackages) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means it is installed. Each hit adds its last name
                // segment; for example "com.gameguardian" adds "MOD_TOOL:gameguardian,".
                pm.getPackageInfo(pkg, 0);
                isClean = false;
                report.append("MOD_TOOL:").append(pkg.substring(pkg.lastIndexOf('.') + 1)).append(",");
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        // 3. Debugger
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            isClean = false;
            report.append("DEBUGGER,");
        }

        // 4. Xposed Framework
        try {
            // forName succeeds only if the class can be loaded in this process, which marks the
            // app unclean.
            Class.forName("de.robv.android.xposed.XposedBridge");
            isClean = false;
            report.append("XPOSED_ACTIVE,");
        } catch (ClassNotFoundException ignored) {}

        // 5. Frida
        if (isFridaRunning()) {
            isClean = false;
            report.append("FRIDA,");
        }

        // 6. Root (warning lang, hindi block)
        if (isRooted()) report.append("ROOTED,");

        // 7. Emulator
        if (isEmulator()) report.append("EMULATOR,");

        // 8. Installer source
        String installer = getInstallerPackage(activity);
        // A null installer, whether none was recorded or the lookup threw, is reported as
        // SIDELOADED.
        if (installer != null) {
            report.append("INSTALLER:").append(installer).append(",");
        } else {
            report.append("SIDELOADED,");
        }

        integrityReport = report.length() > 0 ? report.toString() : "CLEAN";
        // The verdict is cached before the dialog shows, so a later call never repeats the checks.
        cachedResult = isClean;
        if (!isClean) showBlockDialog(activity);
        return isClean;
    }

    public static String getIntegrityReport() { return integrityReport; }

    // Quick check for the most common modding tools
    public static boolean hasModdingTools(Context ctx) {
        // Returns on the first installed package. It neither reads nor updates the cached verdict
        // or the report.
        String[] quickCheck = {
            "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher",
            "com.forpda.lp", "com.gameguardian",
            "de.robv.android.xposed.installer", "org.lsposed.manager"
        };
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : quickCheck) {
            try { pm.getPackageInfo(pkg, 0); return true; }
            catch (PackageManager.NameNotFoundException ignored) {}
        }
        return false;
    }

    // Detect tampered ad-free flag:
    // returns true kung ad_free=true pero walang valid session
    public static boolean isAdFreeTampered(Context ctx) {
        // Reads the same "viral_prefs"/"ad_free" entry that AppConstants.isAdFree reads.
        boolean localAdFree = ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE)
            .getBoolean("ad_free", false);
        if (!localAdFree) return false;
        String token = UserManager.getToken(ctx);
        // Side effect: a true flag with no token is reset to false before returning, so the next
        // isAdFree read already sees ads enabled.
        if (token == null || token.isEmpty()) {
            // ad_free set kahit walang login = suspicious
            ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("ad_free", false).apply();
            return true;
        }
        return false;
    }

    public static void markAdFreeVerified(Context ctx) {
        // Stores the current epoch milliseconds under "ad_free_verified_at" in the same
        // preferences file.
        ctx.getSharedPreferences("viral_prefs", Context.MODE_PRIVATE).edit()
            .putLong("ad_free_verified_at", System.currentTimeMillis()).apply();
    }

    // ── SIGNATURE HASH ────────────────────────────────────────
    public static String getSignatureHash(Activity activity) {
        try {
            // API 28+ reads signingInfo, and older versions read the signatures array. Both hash
            // only the first signer. Any exception, including an empty array, gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] sigs = pi.signingInfo.getApkContentsSigners();
                return sha256(sigs[0].toByteArray());
            } else {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] sigs = pi.signatures;
                return sha256(sigs[0].toByteArray());
            }
        } catch (Exception e) { return null; }
    }

    // ── ROOT DETECTION ────────────────────────────────────────
    private static boolean isRooted() {
        String[] paths = {
            "/system/app/Superuser.apk","/sbin/su","/system/bin/su",
            "/system/xbin/su","/data/local/xbin/su","/data/local/bin/su",
            "/system/sd/xbin/su","/system/bin/failsafe/su","/data/local/su",
            "/su/bin/su","/system/xbin/daemonsu"
        };
        // Any existing su path counts as rooted. Otherwise a build tagged "test-keys" does.
        for (String p : paths) if (new File(p).exists()) return true;
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    // ── EMULATOR DETECTION ────────────────────────────────────
    private static boolean isEmulator() {
        // Returns true if any one of these build-string checks matches. A single hit is enough, so
        // some real devices with matching strings are flagged too.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("Emulator") || Build.MODEL.toLowerCase().contains("sdk")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    // ── FRIDA DETECTION ───────────────────────────────────────
    private static boolean isFridaRunning() {
        try {
            Socket s = new Socket();
            // A TCP connect to this loopback port that succeeds within 100 ms counts as detection.
            // A refusal, timeout or any other error returns false.
            s.connect(new InetSocketAddress("127.0.0.1", 27042), 100);
            s.close();
            return true;
        } catch (Exception e) { return false; }
    }

    // ── INSTALLER DETECTION ───────────────────────────────────
    private static String getInstallerPackage(Context ctx) {
        try {
            // API 30+ asks getInstallSourceInfo, and older versions ask getInstallerPackageName.
            // Either can return null when no installer was recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return ctx.getPackageManager()
                    .getInstallSourceInfo(ctx.getPackageName())
                    .getInstallingPackageName();
            } else {
                return ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            }
        } catch (Exception e) { return null; }
    }

    // ── SHA-256 ───────────────────────────────────────────────
    private static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder();
            // "%02x" writes each byte as two lowercase hex digits, so a 32-byte digest becomes 64
            // characters with no separators. VALID_SIGNATURE must use that same form to match.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    // ── BLOCK DIALOG ─────────────────────────────────────────
    private static void showBlockDialog(Activity activity) {
        try {
            // setCancelable(false) stops the back key and outside taps from dismissing it, so only
            // the two buttons close it.
            new AlertDialog.Builder(activity)
                .setTitle("⚠️ Modified Version Detected")
                .setMessage("Na-detect namin na na-modify ang app na ito.\n\n"
                    + "• May modding tools na naka-install\n"
                    + "• O ang APK ay na-repackage\n\n"
                    + "I-download ang official version para makapagpatuloy.")
                .setCancelable(false)
                .setPositiveButton("Download Official", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://official-app.example/?m=0")));
                    } catch (Exception ignored) {}
                    // Runs whether or not the link opened, so the app always closes after this
                    // button.
                    activity.finishAffinity();
                })
                .setNegativeButton("Exit", (d, w) -> activity.finishAffinity())
                .show();
        } catch (Exception e) {
            // If the dialog can't be built, the app closes at once instead.
            activity.finishAffinity();
        }
    }
}
