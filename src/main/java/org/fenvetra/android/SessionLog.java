/*
 * Records per-session diagnostics in a work folder and packs them into zip archives for sharing or
 * saving. start() moves the previous session's files to .prev names, writes the start time and
 * launch settings, opens session.csv and begins a sampling loop on a main-looper Handler. That
 * loop adds a battery and thermal row every TICK_MS until stop(). The static bundle methods build
 * a single zip in cache/logs after deleting older ones, and share() offers it through a content
 * URI whose last segment is the zip's name, while saveToDownloads copies it to public Downloads.
 */
package org.fenvetra.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Логи сессии: session-info.txt, периодика батареи/температуры (session.csv),
 *  и zip-упаковка для шаринга/сохранения. */
final class SessionLog {
    private static final long TICK_MS = 5000;

    private final Context context;
    private final File work;
    /**
     * Ticks are posted to the main looper, so tick() always runs on the main thread; stop()
     * removes every pending post from this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the object is built, not when start() runs, so both the started stamp and the t_s
     * column count from construction.
     */
    private final long startMs = System.currentTimeMillis();
    /**
     * Null when session.csv could not be opened, which makes tick() return without rescheduling.
     */
    private Writer csv;
    private boolean running;

    SessionLog(Context context, File work) {
        this.context = context;
        this.work = work;
    }

    void start(String launchSettings) {
        // A writer still open from an earlier start is closed first.
        stop();
        // Rotation must happen before any file is reopened, because FileOutputStream truncates and
        // the previous session's data would otherwise be lost.
        rotate("game.log", "game.prev.log");
        rotate("session.csv", "session.prev.csv");
        rotate("session-info.txt", "session-info.prev.txt");
        // A failed write of session-info.txt is ignored and does not block sampling.
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(new File(work, "session-info.txt")), "UTF-8")) {
            w.write("started " + stamp(startMs)
                    + "\nsettings " + launchSettings + "\n");
        } catch (IOException ignored) {}
        try {
            csv = new OutputStreamWriter(
                    new FileOutputStream(new File(work, "session.csv")), "UTF-8");
            csv.write("t_s,battery_c,thermal_status,thermal_headroom\n");
        } catch (IOException e) {
            csv = null;
        }
        // running has to be true before tick(), which returns at once while it is false; the first
        // row is written immediately.
        running = true;
        tick();
    }

    void stop() {
        running = false;
        // Dropping queued ticks stops a later start() from running two sampling chains at once.
        handler.removeCallbacksAndMessages(null);
        try { if (csv != null) csv.close(); } catch (IOException ignored) {}
    }

    private void tick() {
        if (!running || csv == null) return;
        try {
            Intent batt = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2. A missing
            // sticky intent gives -1, and a missing extra gives -10 / 10 = -1.0.
            float tempC = batt == null ? -1
                    : batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Values the running API level cannot supply are written as -1; getThermalHeadroom(10)
            // asks for a forecast 10 seconds ahead.
            int thermal = Build.VERSION.SDK_INT >= 29 ? pm.getCurrentThermalStatus() : -1;
            float headroom = Build.VERSION.SDK_INT >= 30 ? pm.getThermalHeadroom(10) : -1;
            // Whole seconds since startMs, truncated, so 12,900 ms gives 12.
            long t = (System.currentTimeMillis() - startMs) / 1000;
            csv.write(String.format(Locale.US, "%d,%.1f,%d,%.3f\n",
                    t, tempC, thermal, headroom));
            // Flushing after each row keeps the CSV complete up to the last sample if the process
            // dies.
            csv.flush();
        } catch (IOException | RuntimeException ignored) {}
        // The chain keeps itself going by reposting, and only stop() or a null csv ends it.
        handler.postDelayed(this::tick, TICK_MS);
    }

    private void rotate(String name, String prev) {
        File f = new File(work, name), p = new File(work, prev);
        // Missing or empty files are not rotated, so an empty current file never replaces a useful
        // previous one.
        if (f.isFile() && f.length() > 0) {
            p.delete();
            f.renameTo(p);
        }
    }

    private static String stamp(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /** Zip с логами текущей и предыдущей сессии из рабочей папки. */
    static File bundle(Context ctx, File workDir) throws IOException {
        // newZip deletes older archives, so a URI shared from an earlier bundle stops resolving
        // once this runs.
        File out = newZip(ctx);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            text(z, "summary.txt", summary());
            String[] names = {"session-info.txt", "session.csv", "game.log",
                    "session-info.prev.txt", "session.prev.csv", "game.prev.log"};
            // Absent files are skipped, so the archive holds summary.txt plus whichever of these
            // six exist.
            for (String name : names) {
                File f = new File(workDir, name);
                if (!f.isFile()) continue;
                z.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) { copy(in, z); }
                z.closeEntry();
            }
        }
        return out;
    }

    /**
     * Keeps a single archive in cache/logs by deleting everything there first. The name joins the
     * model, with non-alphanumeric characters stripped, and a local timestamp: model "AB-12 X"
     * gives runner-logs-AB12X-<yyyyMMdd>-<HHmmss>.zip.
     */
    private static File newZip(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "logs");
        dir.mkdirs();
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        String name = "runner-logs-"
                + Build.MODEL.replaceAll("[^A-Za-z0-9]", "") + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss",
                    Locale.US).format(new Date()) + ".zip";
        return new File(dir, name);
    }

    static String version(Context ctx) {
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this package's own info yields the placeholder "?".
            return "?";
        }
    }

    /**
     * The SOC fields exist only from API 31, so older devices report Build.HARDWARE on the soc
     * line.
     */
    private static String summary() {
        return "device " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.DEVICE + ")\n"
                + "soc " + (Build.VERSION.SDK_INT >= 31
                        ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                        : Build.HARDWARE) + "\n"
                + "android " + Build.VERSION.RELEASE + " (API "
                + Build.VERSION.SDK_INT + ")\n"
                + "build " + Build.DISPLAY + "\n"
                + "created " + stamp(System.currentTimeMillis()) + "\n";
    }

    private static void text(ZipOutputStream z, String entry, String content)
            throws IOException {
        z.putNextEntry(new ZipEntry(entry));
        z.write(content.getBytes("UTF-8"));
        z.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        byte[] buf = new byte[65536];
        // Copies in 64 KiB chunks until end of stream; the caller opens and closes both streams.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /** PC: полный zip — summary, логи, logcat, exits. */
    static File bundlePc(Context ctx, File workDir, String launchSettings) throws IOException {
        File out = newZip(ctx);
        // Memory values are bytes turned into whole MiB by integer division, so 3,221,225,472
        // bytes becomes 3072.
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            text(z, "summary.txt", summary()
                    + "app_version " + version(ctx) + "\n"
                    + "ram_mb " + (mi.totalMem / (1024 * 1024)) + " available "
                    + (mi.availMem / (1024 * 1024)) + "\n"
                    + "free_storage_mb " + (workDir.getUsableSpace() / (1024 * 1024)) + "\n"
                    + "settings " + launchSettings + "\n");
            // Unlike bundle(), this takes every .log file in the work folder and none of the
            // session .csv or .txt files.
            File[] logs = workDir.listFiles((d, n) -> n.endsWith(".log"));
            if (logs != null) {
                for (File f : logs) {
                    z.putNextEntry(new ZipEntry(f.getName()));
                    try (InputStream in = new FileInputStream(f)) { copy(in, z); }
                    z.closeEntry();
                }
            }
            z.putNextEntry(new ZipEntry("logcat.txt"));
            // -d dumps the main, system and crash buffers and exits instead of following, and -t
            // keeps the last 30000 lines. Stderr is merged so that logcat errors also end up in
            // logcat.txt.
            Process lp = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
                    "-b", "main,system,crash", "-t", "30000")
                    .redirectErrorStream(true).start();
            // destroy() in finally ends the child process even if copying into the zip fails.
            try (InputStream in = lp.getInputStream()) { copy(in, z); } finally { lp.destroy(); }
            z.closeEntry();
            // Exit reasons exist from API 30. Pid 0 with limit 10 asks for up to ten recent exits
            // of this package, and each line starts with its timestamp.
            if (Build.VERSION.SDK_INT >= 30) {
                StringBuilder ex = new StringBuilder();
                for (ApplicationExitInfo aei :
                        am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 10)) {
                    ex.append(stamp(aei.getTimestamp())).append(' ').append(aei).append('\n');
                }
                text(z, "exits.txt", ex.toString());
            }
        }
        return out;
    }

    /** PC: копирует zip в публичную Загрузки/SingularityAndroid через MediaStore.
     *  Возвращает путь или null. */
    static String saveToDownloads(Context ctx, File zip) {
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older versions get null.
        if (Build.VERSION.SDK_INT < 29) return null;
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, zip.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/SingularityAndroid");
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) return null;
        try (InputStream in = new FileInputStream(zip);
             OutputStream os = cr.openOutputStream(uri)) {
            if (os == null) throw new IOException("no stream");
            copy(in, os);
        } catch (IOException e) {
            // Deleting the inserted row keeps an empty or truncated file out of Downloads.
            cr.delete(uri, null, null);
            return null;
        }
        // The result is a display label built from the relative folder and the file name, not an
        // absolute path.
        return L10n.t("Загрузки/SingularityAndroid/", "Downloads/SingularityAndroid/") + zip.getName();
    }

    /** Открыть zip в системном шаре через LogsProvider. */
    static void share(Context ctx, File zip) {
        share(ctx, zip, LogsProvider.AUTHORITY);
    }

    /** Шар zip через указанный authority. */
    static void share(Context ctx, File zip, String authority) {
        // Only the file name goes into the URI, and LogsProvider resolves it back under
        // cache/logs, so the zip must sit there as newZip's files do.
        Uri uri = Uri.parse("content://" + authority + "/" + zip.getName());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/zip");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, zip.getName());
        // Read permission is granted on both the send intent and the chooser so that the chosen
        // app can open the URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send,
                L10n.t("Отправить логи", "Share logs"));
        // NEW_TASK lets the chooser start from a context that is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(chooser);
    }
}
