/*
 * Supplies device signals to a WebView page through two JavascriptInterface methods. deviceId
 * returns a salted SHA-256 hash of ANDROID_ID, and flags returns a comma-separated list of the
 * emulator, root, clone and hook checks that fired. Both values are computed on first call and
 * cached in fields guarded by the synchronized methods. Each check runs through safe, so any
 * exception or error counts as a negative result instead of reaching the page.
 */
package com.brirevex.app;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

final class DeviceInfo {

    private final Context ctx;

    DeviceInfo(Context c) {
        // Keeping only the application context means this object does not keep the passed-in
        // Context, such as an Activity, reachable.
        ctx = c.getApplicationContext();
    }

    private String id;
    private String flags;

    @JavascriptInterface
    public synchronized String deviceId() {
        // A failed computation yields an empty string, which is cached like any other value, so it
        // is never retried.
        if (id == null) id = computeId();
        return id;
    }

    @JavascriptInterface
    public synchronized String flags() {
        if (flags == null) flags = computeFlags();
        return flags;
    }

    private String computeId() {
        String out = "";
        try {
            String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing, empty or excluded id returns the empty string instead of a hash.
            if (aid == null || aid.isEmpty() || "9774d56d682e549c".equals(aid)) return out;
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("zgxs|" + aid).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 16 of the 32 digest bytes are used, giving a 32-character lowercase
            // hex string.
            for (int i = 0; i < 16; i++) sb.append(String.format(Locale.US, "%02x", d[i] & 0xff));
            out = sb.toString();
        } catch (Exception ignored) {}
        return out;
    }

    private String computeFlags() {
        StringBuilder b = new StringBuilder();
        // The order is fixed, so a rooted emulator reports "emu,root" and a device with no hits
        // reports an empty string.
        if (safe(new Check() { public boolean run() { return isEmulator(); } })) add(b, "emu");
        if (safe(new Check() { public boolean run() { return isRooted(); } })) add(b, "root");
        if (safe(new Check() { public boolean run() { return isCloned(); } })) add(b, "clone");
        if (safe(new Check() { public boolean run() throws Exception { return isHooked(); } })) add(b, "hook");
        return b.toString();
    }

    private interface Check { boolean run() throws Exception; }

    private static boolean safe(Check c) {
        // Catching Throwable rather than Exception means Errors thrown inside a check are also
        // reported as false.
        try { return c.run(); } catch (Throwable ignored) { return false; }
    }

    private static void add(StringBuilder b, String f) {
        // A comma goes only between entries, never leading or trailing.
        if (b.length() > 0) b.append(',');
        b.append(f);
    }

    private static String low(String s) { return s == null ? "" : s.toLowerCase(Locale.US); }

    private static final String[] EMULATOR_FILES = {
        "/dev/qemu_pipe", "/dev/socket/qemud", "/sys/qemu_trace", "/system/bin/qemu-props",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/system/bin/nox-prop", "/system/bin/ttVM-prop", "/system/bin/microvirt-prop", "/system/bin/ldinit", "/system/bin/nemuVM-prop", "/system/lib/libnemuVMprop.so",
        "/data/.bluestacks.prop", "/system/bin/bstshutdown",
        "/system/bin/droid4x-prop", "/system/bin/androVM-prop"
    };

    private static boolean isEmulator() {
        String fp = low(Build.FINGERPRINT), model = low(Build.MODEL), hw = low(Build.HARDWARE);
        String product = low(Build.PRODUCT), brand = low(Build.BRAND), device = low(Build.DEVICE);
        String manu = low(Build.MANUFACTURER), board = low(Build.BOARD);
        if (fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator") || fp.contains("vbox")) return true;
        if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")) return true;
        if (manu.contains("genymotion")) return true;
        if (hw.equals("goldfish") || hw.equals("ranchu") || hw.contains("vbox") || hw.contains("nox") || hw.contains("ttvm")) return true;
        if (product.startsWith("sdk") || product.contains("_sdk") || product.contains("vbox") || product.contains("nox")) return true;
        if (product.contains("emulator") || product.contains("simulator")) return true;
        if (brand.startsWith("generic") && device.startsWith("generic")) return true;
        if (board.contains("nox") || board.equals("goldfish")) return true;
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the primary ABI is tested, so a device whose first ABI is ARM but which also lists
        // x86 is not flagged here.
        if (abis != null && abis.length > 0 && low(abis[0]).startsWith("x86")) return true;
        // The file probes run last, after all the Build string tests have failed to match.
        for (String f : EMULATOR_FILES) if (new File(f).exists()) return true;
        return false;
    }

    private static final String[] SU_FILES = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su",
        "/vendor/bin/su", "/system/app/Superuser.apk", "/system/xbin/daemonsu", "/system/bin/.ext/.su",
        "/sbin/.magisk", "/data/adb/magisk", "/cache/.disable_magisk", "/dev/.magisk.unblock"
    };

    private static boolean isRooted() {
        if (low(Build.TAGS).contains("test-keys")) return true;
        for (String f : SU_FILES) if (new File(f).exists()) return true;
        return false;
    }

    private boolean isCloned() {
        // Android user id; anything but the primary user counts as cloned
        int user = android.os.Process.myUid() / 100000;
        // For example, a uid of 1010123 gives user 10 and counts as cloned; user 0 falls through
        // to the path check.
        if (user != 0) return true;
        String pkg = ctx.getPackageName();
        String files = ctx.getFilesDir().getAbsolutePath();
        // The accepted layouts are user 0's default path, the /data/data path and adopted storage
        // under /mnt/expand for user 0. Any other files directory counts as cloned.
        if (files.startsWith("/data/user/0/" + pkg + "/")
            || files.startsWith("/data/data/" + pkg + "/")
            || files.matches("/mnt/expand/[^/]+/user/0/" + Pattern.quote(pkg) + "/.*")) return false;
        return true;
    }

    private static final String[] HOOK_MARKS = {"xposed", "lspd", "lsposed", "frida", "substrate", "edxp"};

    private static boolean isHooked() throws Exception {
        try {
            // This succeeds only if the class is visible to the system class loader;
            // ClassNotFoundException moves on to the next test.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException ignored) {}
        // Scans the class names of every frame in the current call chain, so a frame from a class
        // whose name contains a HOOK_MARKS entry matches.
        StackTraceElement[] st = new Throwable().getStackTrace();
        for (StackTraceElement e : st) {
            String cls = low(e.getClassName());
            for (String m : HOOK_MARKS) if (cls.contains(m)) return true;
        }
        // If the maps file cannot be opened, the exception reaches safe and the hook flag stays
        // off.
        BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"));
        try {
            String line; int n = 0;
            // At most 20000 lines are examined, and the finally block closes the reader even when
            // a match returns early.
            while ((line = r.readLine()) != null && n++ < 20000) {
                String l = low(line);
                for (String m : HOOK_MARKS) if (l.contains(m)) return true;
            }
        } finally { r.close(); }
        return false;
    }
}
