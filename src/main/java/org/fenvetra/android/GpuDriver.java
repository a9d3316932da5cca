/*
 * Chooses which Vulkan driver library the native side should load and hands that choice over as
 * KEY=VALUE environment strings. resolve turns the "gpuMode" preference (auto, custom, a bundled
 * driver mode or system) into an Info, checking API level, device nodes, page size and that the
 * library file exists. envVars builds the strings from that Info, first extracting the
 * asset-packed driver or copying the shim next to a custom driver when needed. installZip and the
 * asset path share extractZipEntries, which unpacks into a fresh directory under
 * filesDir/gpu_drivers; installZip then stores "gpuDriverCustom" and "gpuMode" so later resolve
 * calls pick the custom driver.
 */
package org.fenvetra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class GpuDriver {
    static final String MODE_AUTO = "auto";
    static final String MODE_CUSTOM = "custom";
    static final String MODE_PANVK = "panvk";
    static final String MODE_PANVK_JM = "panvk_jm";
    static final String MODE_TURNIP = "turnip";
    static final String MODE_ALT_ADRENO = "alt_adreno";
    static final String MODE_SYSTEM = "system";
    static final String ALT_ADRENO_ASSET = "gpu_drivers/qualcomm_840.zip";
    private static final String ALT_ADRENO_LIB = "vulkan.adreno.so";
    private static final String ALT_ADRENO_DIR = "bundled_alt_adreno";
    /**
     * Limit on decompressed bytes summed over all entries of one archive: 256 << 20 = 268,435,456
     * bytes (256 MiB).
     */
    private static final long MAX_EXTRACT_BYTES = 256L << 20;

    static final class Info {
        final String id;
        final String name;
        /** Real vulkan loader filename, null = system loader */
        final String library;
        /** Directory containing the loader, null = system loader */
        final String dir;
        /**
         * In resolve and customInfo, isPanvkJm is only ever true together with isPanvk; envVars
         * uses both to pick the shim and extra variables.
         */
        final boolean isPanvk;
        final boolean isPanvkJm;

        Info(String id, String name, String library, String dir, boolean isPanvk, boolean isPanvkJm) {
            this.id = id;
            this.name = name;
            this.library = library;
            this.dir = dir;
            this.isPanvk = isPanvk;
            this.isPanvkJm = isPanvkJm;
        }
    }

    private static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "gpu_drivers");
    }

    /** Mali kernel device node present and accessible on this device. */
    static boolean isMaliDevice() {
        File dev = new File("/dev/mali0");
        // Existence alone is not enough; this process must be able to both read and write the
        // node.
        return dev.exists() && dev.canRead() && dev.canWrite();
    }

    /** Kernel page size is 4 KiB (assumed true if it cannot be queried). */
    static boolean is4kPages() {
        try {
            return Os.sysconf(OsConstants._SC_PAGESIZE) == 4096L;
        } catch (Throwable t) {
            // Any failure, including a missing class on old API levels, counts as 4 KiB pages,
            // leaving panvkSupported to its other checks.
            return true;
        }
    }

    static boolean hasBundled(Context ctx, String lib) {
        return new File(ctx.getApplicationInfo().nativeLibraryDir, lib).isFile();
    }

    static boolean panvkSupported(Context ctx) {
        // Auto-detection for MODE_PANVK needs API level R or later, an accessible /dev/mali0, 4
        // KiB pages and the bundled library.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && isMaliDevice() && is4kPages()
                && hasBundled(ctx, "libvulkan_panfrost.so");
    }

    static boolean turnipSupported(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && new File("/dev/kgsl-3d0").exists()
                && hasBundled(ctx, "libvulkan.purple.so");
    }

    static boolean hasBundledAsset(Context ctx, String path) {
        try {
            // Presence is tested by opening the asset; any Throwable, including a missing asset,
            // yields false, and a successful stream is closed at once.
            InputStream in = ctx.getAssets().open(path);
            if (in != null) {
                in.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Selected driver mode; defaults to auto when never set explicitly. */
    static String selectedMode(SharedPreferences prefs) {
        return prefs.getString("gpuMode", MODE_AUTO);
    }

    static Info resolve(Context ctx, SharedPreferences prefs) {
        String mode = selectedMode(prefs);
        String nld = ctx.getApplicationInfo().nativeLibraryDir;
        // A custom mode whose driver cannot be loaded falls back to auto detection. Auto tries
        // panvk, then turnip, then system, so it never selects panvk_jm or alt_adreno.
        if (MODE_CUSTOM.equals(mode)) {
            Info custom = customInfo(ctx, prefs);
            if (custom != null) return custom;
            mode = MODE_AUTO;
        }
        if (MODE_AUTO.equals(mode)) {
            if (panvkSupported(ctx)) {
                mode = MODE_PANVK;
            } else if (turnipSupported(ctx)) {
                mode = MODE_TURNIP;
            } else {
                mode = MODE_SYSTEM;
            }
        }
        // An explicit mode whose library or asset is absent ends in the system Info below.
        // Example: gpuMode "panvk_jm" without libvulkan_panfrost_jm.so in nativeLibraryDir returns
        // the system Info.
        if (MODE_PANVK.equals(mode) && hasBundled(ctx, "libvulkan_panfrost.so")) {
            return new Info(MODE_PANVK, "PanVK 1.4.363 (Mali)", "libvulkan_panfrost.so", nld, true, false);
        }
        if (MODE_PANVK_JM.equals(mode) && hasBundled(ctx, "libvulkan_panfrost_jm.so")) {
            return new Info(MODE_PANVK_JM, "PanVK 1.4.363 JM (Mali)", "libvulkan_panfrost_jm.so", nld, true, true);
        }
        if (MODE_TURNIP.equals(mode) && hasBundled(ctx, "libvulkan.purple.so")) {
            return new Info(MODE_TURNIP, "Mesa Turnip (Adreno)", "libvulkan.purple.so", nld, false, false);
        }
        // Only the asset's presence is checked; dir names where envVars extracts it, which may not
        // exist yet.
        if (MODE_ALT_ADRENO.equals(mode) && hasBundledAsset(ctx, ALT_ADRENO_ASSET)) {
            String dir = new File(root(ctx), ALT_ADRENO_DIR).getAbsolutePath();
            return new Info(MODE_ALT_ADRENO, "ALT Adreno (Qualcomm 840 Vulkan 1.4)", ALT_ADRENO_LIB, dir, false, false);
        }
        return new Info(MODE_SYSTEM, L10n.t("Системный Vulkan", "System Vulkan"), null, null, false, false);
    }

    /**
     * Environment variables telling the native side which Vulkan driver to load;
     * empty when the system loader is used.
     */
    static List<String> envVars(Context ctx, SharedPreferences prefs) {
        List<String> out = new ArrayList<String>();
        Info info = resolve(ctx, prefs);
        // System mode leaves library and dir null, so no variables are produced.
        if (info.library == null || info.dir == null) {
            return out;
        }
        if (MODE_ALT_ADRENO.equals(info.id)) {
            // The asset driver is extracted here, right before its directory is handed to the
            // native side.
            ensureBundledAssetExtracted(ctx, ALT_ADRENO_ASSET, ALT_ADRENO_DIR, ALT_ADRENO_LIB);
        }
        // A trailing slash is ensured so the directory can be joined directly with a file name
        // below.
        String dir = info.dir.endsWith("/") ? info.dir : info.dir + "/";
        String nativeLibDir = ctx.getApplicationInfo().nativeLibraryDir;
        String libToLoad = info.library;
        out.add("ME_TURNIP=1");
        out.add("ME_NATIVE_LIB_DIR=" + nativeLibDir);
        // PanVK goes through the bundled shim, which loads the real driver
        if (info.isPanvk && hasBundled(ctx, "libvulkan_panvk_bifrost_shim.so")
                && (info.dir.equals(nativeLibDir) || ensureShimInDir(ctx, new File(info.dir)))) {
            // The shim is used only when it is bundled and either the driver sits in
            // nativeLibraryDir or the shim could be copied beside a custom driver; otherwise the
            // real library is loaded directly. With the shim, the real path and name go in their
            // own variables and ME_GPU_DRIVER_LIB names the shim.
            out.add("ME_REAL_GPU_DRIVER_PATH=" + dir + info.library);
            out.add("ME_REAL_GPU_DRIVER_LIB=" + info.library);
            libToLoad = "libvulkan_panvk_bifrost_shim.so";
        }
        out.add("ME_GPU_DRIVER_DIR=" + dir);
        out.add("ME_GPU_DRIVER_LIB=" + libToLoad);
        if (info.isPanvk) {
            // The "custom_" prefix set in customInfo separates user drivers from bundled ones:
            // custom ones get linear gralloc only through the "customGrallocLinear" preference,
            // while bundled ones always get it, and the JM variant also defers occlusion.
            boolean isCustom = info.id != null && info.id.startsWith("custom_");
            if (isCustom) {
                out.add("PAN_I_WANT_A_BROKEN_VULKAN_DRIVER=1");
                if (prefs.getBoolean("customGrallocLinear", false)) {
                    out.add("MESA_GRALLOC_LINEAR=1");
                }
            } else {
                out.add("MESA_GRALLOC_LINEAR=1");
                if (info.isPanvkJm) {
                    out.add("R10_PANVK_DEFER_OCCLUSION=1");
                }
            }
        }
        // Added for any non-system driver, not just MODE_TURNIP, since the system case returned
        // earlier.
        if (prefs.getBoolean("gpuDriverSysmem", false)) {
            out.add("TU_DEBUG=sysmem");
        }
        return out;
    }

    static Info customInfo(Context ctx, SharedPreferences prefs) {
        String id = prefs.getString("gpuDriverCustom", null);
        // Null when no custom driver was ever installed; resolve then falls back to auto.
        if (id == null) {
            return null;
        }
        File dir = new File(root(ctx), id);
        try {
            JSONObject meta = new JSONObject(read(new File(dir, "meta.json")));
            // By base name, as installZip checks it, because extraction flattened all paths.
            String lib = new File(meta.getString("libraryName")).getName();
            if (!new File(dir, lib).isFile()) {
                return null;
            }
            String name = meta.optString("name", id);
            String driverVersion = meta.optString("driverVersion", "");
            // Detection is by substring, in library or display name, case-insensitive; custom
            // drivers never get isPanvkJm.
            boolean isPanvk = lib.toLowerCase(Locale.ROOT).contains("panfrost")
                    || name.toLowerCase(Locale.ROOT).contains("panvk");
            // Example: name "X" with driverVersion "2" gives display name "X 2"; an empty version
            // leaves just "X".
            return new Info("custom_" + id,
                    driverVersion.isEmpty() ? name : name + " " + driverVersion,
                    lib, dir.getAbsolutePath(), isPanvk, false);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean ensureShimInDir(Context ctx, File dir) {
        File src = new File(ctx.getApplicationInfo().nativeLibraryDir, "libvulkan_panvk_bifrost_shim.so");
        if (!src.isFile()) {
            return false;
        }
        File dst = new File(dir, "libvulkan_panvk_bifrost_shim.so");
        // An existing copy is accepted when its length equals the bundled shim's; contents are not
        // compared. Read and execute permission for all users is reapplied on each path.
        if (dst.isFile() && dst.length() == src.length()) {
            dst.setReadable(true, false);
            dst.setExecutable(true, false);
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            dst.setReadable(true, false);
            dst.setExecutable(true, false);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void extractZipEntries(InputStream rawIn, File dir) throws IOException {
        // The target is wiped and recreated so entries never mix with an earlier extraction;
        // mkdirs failing raises an IOException.
        deleteTree(dir);
        if (!dir.mkdirs()) {
            throw new IOException(L10n.t("Нет доступа к памяти приложения", "Cannot access app storage"));
        }
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(rawIn))) {
            ZipEntry ze;
            long total = 0;
            while ((ze = zip.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                // Only each entry's base name is kept, so nested paths are flattened into dir and
                // a later entry with the same base name overwrites an earlier one; names starting
                // with "." are skipped.
                String name = new File(ze.getName()).getName();
                if (name.isEmpty() || name.startsWith(".")) {
                    continue;
                }
                File dest = new File(dir, name);
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = zip.read(buf)) > 0) {
                        total += n;
                        // total runs across all entries, and the throw happens before writing the
                        // chunk that crosses the limit.
                        if (total > MAX_EXTRACT_BYTES) {
                            throw new IOException(L10n.t("Архив слишком большой", "Archive is too large"));
                        }
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                if (name.endsWith(".so")) {
                    dest.setReadable(true, false);
                    dest.setExecutable(true, false);
                }
            }
        }
    }

    private static void ensureBundledAssetExtracted(Context ctx, String asset, String dirName, String lib) {
        File dir = new File(root(ctx), dirName);
        String current = SessionLog.version(ctx);
        File stamp = new File(dir, ".stamp");
        File libFile = new File(dir, lib);
        try {
            // Extraction is skipped only when the library exists and .stamp matches
            // SessionLog.version; an unreadable stamp falls through to extract again.
            if (libFile.isFile() && stamp.isFile() && current.equals(read(stamp).trim())) {
                return;
            }
        } catch (IOException ignored) {
        }
        // Extraction goes to a temporary sibling, gets its stamp, and only then replaces the old
        // directory; if the rename fails, both are gone and no driver directory remains. An
        // IOException discards just the temporary directory and is swallowed, so envVars still
        // returns its variables.
        File tmp = new File(root(ctx), "." + dirName + ".tmp");
        InputStream raw = null;
        try {
            raw = ctx.getAssets().open(asset);
            extractZipEntries(raw, tmp);
            FileOutputStream os = new FileOutputStream(new File(tmp, ".stamp"));
            try {
                os.write(current.getBytes("UTF-8"));
            } finally {
                os.close();
            }
            deleteTree(dir);
            if (!tmp.renameTo(dir)) {
                deleteTree(tmp);
            }
        } catch (IOException e) {
            deleteTree(tmp);
        } finally {
            try {
                if (raw != null) {
                    raw.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Install a user-provided AdrenoTools driver zip (must contain meta.json + .so); returns the activated info or throws. */
    static Info installZip(Context ctx, SharedPreferences prefs, Uri uri) throws IOException {
        // The archive is unpacked into gpu_drivers/.import first and moved into place only after
        // meta.json and the library have been checked.
        File tmp = new File(root(ctx), ".import");
        try (InputStream raw = ctx.getContentResolver().openInputStream(uri)) {
            if (raw == null) {
                throw new IOException(L10n.t("Файл не открывается", "Unable to open file"));
            }
            extractZipEntries(raw, tmp);
        }
        File meta = new File(tmp, "meta.json");
        if (!meta.isFile()) {
            throw new IOException(L10n.t("В архиве нет meta.json (нужен пакет AdrenoTools)", "Archive is missing meta.json (AdrenoTools zip required)"));
        }
        JSONObject m;
        try {
            m = new JSONObject(read(meta));
        } catch (Exception e) {
            throw new IOException(L10n.t("meta.json повреждён", "Invalid meta.json"));
        }
        String libraryName = m.optString("libraryName", "");
        // Checked by base name, since extraction flattened all paths.
        if (libraryName.isEmpty() || !new File(tmp, new File(libraryName).getName()).isFile()) {
            throw new IOException(L10n.t("В архиве нет ", "Archive is missing ") + libraryName);
        }
        String name = m.optString("name", "Custom Driver");
        // Runs of characters outside A-Z, a-z, 0-9, ".", "_" and "-" become one underscore, then
        // lowercase. Example: "My Driver v2!" gives "my_driver_v2_"; a result that is empty, "."
        // or ".." becomes "driver".
        String id = name.replaceAll("[^A-Za-z0-9._-]+", "_").toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.equals(".") || id.equals("..")) {
            id = "driver";
        }
        File dest = new File(root(ctx), id);
        // An earlier driver with the same id is replaced.
        deleteTree(dest);
        if (!tmp.renameTo(dest)) {
            throw new IOException(L10n.t("Не удалось сохранить драйвер", "Failed to save driver"));
        }
        // apply updates the in-memory preferences at once, so customInfo below already sees the
        // new id; its result can still be null if customInfo rejects the installed files.
        prefs.edit().putString("gpuDriverCustom", id).putString("gpuMode", MODE_CUSTOM).apply();
        return customInfo(ctx, prefs);
    }

    private static String read(File f) throws IOException {
        // Reads the whole file and decodes it as UTF-8.
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            return bo.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void deleteTree(File f) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; for a missing path listFiles returns null and delete simply fails, so calling
        // this on an absent directory does nothing.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
