/*
 * Finds and checks the game install on shared storage and prepares the DLLs it needs in a private
 * bin folder. resolveGameDir tries the saved preference, then a fixed list of candidate folders,
 * and saves the first valid one. treeUriToPath converts a folder picked through the document
 * picker into a file path. prepareDeps copies bundled runtimes from assets and writes copies of
 * game DLLs moved to new image bases. rebasePe32 and rvaOffset do that move by patching PE32 base
 * relocations.
 */
package org.fenvetra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

final class SingularityPaths {
    /**
     * SharedPreferences key holding the absolute game folder path; resolveGameDir also writes it.
     */
    static final String PREF_GAME_DIR = "gameDir";

    /** Копируемые из assets/pcdeps: VC-рантаймы + rebased PhysX-библиотеки. */
    static final String[][] BUNDLED_DEPS = {
            {"msvcr90.dll",    "msvcr90.dll"},
            {"msvcp90.dll",    "msvcp90.dll"},
            {"msvcr80.dll",    "msvcr80.dll"},
            {"PhysXLoader.dll", "rebased/PhysXLoader.dll"},
            {"PhysXCore.dll",  "rebased/PhysXCore.dll"},
            {"PhysXCooking.dll", "rebased/PhysXCooking.dll"}
    };

    /** Игровые DLL, перебазируемые из Binaries в rebased с
     *  пропатченным preferred ImageBase. */
    static final Object[][] GAME_REBASE = {
            {"NxCooking.dll",      0x23000000},
            {"PhysXExtensions.dll",0x24000000},
            {"ogg.dll",            0x26000000},
            {"vorbis.dll",         0x27000000},
            {"vorbisfile.dll",     0x28000000},
            {"binkw32.dll",        0x2B000000}
    };

    /** Default for a fresh install: /sdcard/Games/Singularity. The actual
     *  directory is configurable via SharedPreferences. */
    static File defaultGameDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Games/Singularity");
    }

    /** API 30+ требует MANAGE_EXTERNAL_STORAGE; до этого — READ_EXTERNAL_STORAGE.
     *  Без него прямой file:// доступ к /sdcard не работает. */
    static boolean hasStoragePermission(Context ctx) {
        // From API 30 only all-files access counts, and below that READ_EXTERNAL_STORAGE is
        // checked.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Папкой игры считается dir с Binaries/Singularity.exe и папкой RvGame. */
    static boolean isValidGameDir(File dir) {
        // Both lookups ignore case, so binaries/singularity.exe and an rvgame folder also qualify.
        return dir != null && dir.isDirectory()
                && findFileCI(new File(dir, "Binaries"), "Singularity.exe") != null
                && findDirCI(dir, "RvGame") != null;
    }

    /** Case-insensitive поиск файла в папке. */
    static File findFileCI(File dir, String name) {
        // Tries the exact name first to avoid listing the folder, then returns the first
        // case-insensitive match in listFiles order. Returns null when dir is missing or cannot be
        // listed.
        if (dir == null || !dir.isDirectory()) return null;
        File exact = new File(dir, name);
        if (exact.isFile()) return exact;
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) if (f.isFile() && f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    /** Case-insensitive поиск каталога. */
    static File findDirCI(File dir, String name) {
        // Same lookup as findFileCI but for directories, so a regular file with the matching name
        // is ignored.
        if (dir == null || !dir.isDirectory()) return null;
        File exact = new File(dir, name);
        if (exact.isDirectory()) return exact;
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) if (f.isDirectory() && f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    /** Returns the configured game directory, falling back to known paths if
     *  the saved one is invalid. */
    static File resolveGameDir(SharedPreferences prefs) {
        String saved = prefs.getString(PREF_GAME_DIR, null);
        // A saved path that is empty or no longer valid falls through to the fixed candidates.
        if (saved != null && !saved.isEmpty()) {
            File f = new File(saved);
            if (isValidGameDir(f)) return f;
        }
        File sd = Environment.getExternalStorageDirectory();
        File[] fallbacks = {
                new File(sd, "Games/Singularity"),
                new File(sd, "Singularity"),
                new File(sd, "Download/Singularity"),
                new File(sd, "Games/Singularity (2010)"),
        };
        // Candidates are tried in order and the first valid one is stored, so later calls return
        // it straight from the preference.
        for (File f : fallbacks) if (isValidGameDir(f)) {
            prefs.edit().putString(PREF_GAME_DIR, f.getAbsolutePath()).apply();
            return f;
        }
        // The result may be invalid: with no valid candidate, the saved path comes back unchanged,
        // or the default if nothing was saved.
        return (saved == null || saved.isEmpty()) ? defaultGameDir() : new File(saved);
    }

    /** Конвертирует SAF tree URI в путь файловой системы через DocumentsContract.
     *  Поддерживает primary:* и SD-карты через /storage/XXXX. */
    static String treeUriToPath(Uri treeUri) {
        if (treeUri == null) return null;
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri); // "primary:Games/Singularity"
            if (docId == null) return null;
            // The ID is read as volume:relative path, and an ID without a colon means the volume's
            // root. For example, "ABCD-1234:Games" becomes /storage/ABCD-1234/Games when
            // /storage/ABCD-1234 is a directory.
            int colon = docId.indexOf(':');
            String volume = colon >= 0 ? docId.substring(0, colon) : docId;
            String rel = colon >= 0 ? docId.substring(colon + 1) : "";
            if ("primary".equalsIgnoreCase(volume)) {
                File sd = Environment.getExternalStorageDirectory();
                return rel.isEmpty() ? sd.getAbsolutePath() : new File(sd, rel).getAbsolutePath();
            }
            File root = new File("/storage/" + volume);
            if (root.isDirectory()) {
                return rel.isEmpty() ? root.getAbsolutePath() : new File(root, rel).getAbsolutePath();
            }
        } catch (Throwable ignored) {}
        // Any exception, and any non-primary volume without a /storage folder, end here with null.
        return null;
    }

    /** Копирует рантаймы из assets в binDir и перебазирует игровые DLL из
     *  gameDir/Binaries в binDir/rebased. Файлы с совпадающим размером
     *  не переписываются. */
    static void prepareDeps(Context ctx, File gameDir, File binDir)
            throws IOException {
        File rebaseDir = new File(binDir, "rebased");
        if (!rebaseDir.isDirectory() && !rebaseDir.mkdirs()) {
            throw new IOException(
                    L10n.t("Не удалось создать ", "Failed to create ") + rebaseDir);
        }
        for (String[] m : BUNDLED_DEPS) {
            File dst = new File(binDir, m[1]);
            // The parent is created separately because some destinations sit in subfolders such as
            // rebased/.
            dst.getParentFile().mkdirs();
            try (InputStream in =
                         ctx.getAssets().open("pcdeps/" + m[0])) {
                // The asset is read fully into memory so its length can be compared with the
                // existing file before anything is written.
                ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) baos.write(buf, 0, n);
                byte[] bytes = baos.toByteArray();
                if (!dst.isFile() || dst.length() != bytes.length)
                    Files.write(dst.toPath(), bytes);
            }
        }
        File binaries = findDirCI(gameDir, "Binaries");
        if (binaries == null) {
            throw new IOException(
                    L10n.t("Не найдена папка Binaries в ", "Binaries folder not found in ") + gameDir);
        }
        for (Object[] r : GAME_REBASE) {
            String name = (String) r[0];
            // The Object row stores the image base as a boxed Integer, unboxed here.
            int base = (int) r[1];
            File src = findFileCI(binaries, name);
            if (src == null) {
                throw new IOException(
                        L10n.t("Не найден файл ", "Missing file ") + name
                        + L10n.t(" в ", " in ") + binaries);
            }
            File dst = new File(rebaseDir, name);
            // Rebasing never changes the file length, so a copy whose length equals the source's
            // is treated as already done.
            if (!dst.isFile() || dst.length() != src.length()) {
                Files.write(dst.toPath(),
                        rebasePe32(Files.readAllBytes(src.toPath()), base));
            }
        }
    }

    /** Minimal PE32 rebaser: смещает все HIGHLOW-патчи базовых релокаций на
     *  (newBase - oldBase) и пишет newBase в OptionalHeader.ImageBase. Байты
     *  lfanew/архитектуры не трогаем. */
    static byte[] rebasePe32(byte[] in, int newBase) {
        // Patches a copy, so the caller's array stays unchanged.
        byte[] out = in.clone();
        ByteBuffer b = ByteBuffer.wrap(out)
                .order(ByteOrder.LITTLE_ENDIAN);
        // e_lfanew at 0x3C points to the PE signature. The 20-byte COFF header follows the
        // signature, giving NumberOfSections at +6 and SizeOfOptionalHeader at +20, and the
        // optional header starts 24 bytes after the signature.
        int lfanew = b.getInt(0x3C);
        int numSec = b.getShort(lfanew + 6) & 0xFFFF;
        int optSize = b.getShort(lfanew + 20) & 0xFFFF;
        int opt = lfanew + 24;
        // The section table follows the optional header directly.
        int sections = opt + optSize;
        // ImageBase is at offset 28 of a PE32 optional header.
        int oldBase = b.getInt(opt + 28);
        // Int arithmetic wraps like 32-bit addresses. For example, oldBase 0x10000000 and newBase
        // 0x23000000 give delta 0x13000000, so a patched value 0x10001234 becomes 0x23001234.
        int delta = newBase - oldBase;

        // Data Directory[5] = BASERELOC: строка 5 (VirtualAddress, Size).
        int relocVa = b.getInt(opt + 96 + 5 * 8);
        int relocSize = b.getInt(opt + 96 + 5 * 8 + 4);
        // PE32 data directories start at optional-header offset 96. The table's RVA maps to a file
        // offset only if its 8-byte block header lies in raw data, and -1 means the loop never
        // runs.
        int relocOff = rvaOffset(b, sections, numSec, relocVa, 8);
        int end = relocOff + relocSize;
        int p = relocOff;
        // Each block holds a 4-byte page RVA, a 4-byte total size that includes this header, then
        // 2-byte entries up to that size.
        while (relocOff >= 0 && p + 8 <= end) {
            int pageRva = b.getInt(p);
            int blockSize = b.getInt(p + 4);
            // A size under 8 would not move p past the header, so parsing stops.
            if (blockSize < 8) break;
            for (int q = p + 8; q < p + blockSize; q += 2) {
                int entry = b.getShort(q) & 0xFFFF;
                // The top 4 bits give the type and the low 12 bits the offset within the page;
                // other types, such as type 0 padding entries, are left alone.
                int type = entry >> 12;
                if (type == 3) { // IMAGE_REL_BASED_HIGHLOW
                    int off = rvaOffset(b, sections, numSec,
                            pageRva + (entry & 0xFFF), 4);
                    // Targets that do not map to file-backed bytes are skipped.
                    if (off >= 0) b.putInt(off, b.getInt(off) + delta);
                }
            }
            p += blockSize;
        }
        // The new base is written last, after delta was computed from the old one.
        b.putInt(opt + 28, newBase);
        return out;
    }

    /** RVA → файловое смещение (заголовок секции: VA/RawSize/RawPtr). */
    private static int rvaOffset(ByteBuffer b, int sections,
                                 int numSec, int rva, int width) {
        // Each section header is 40 bytes, with VirtualSize at +8, VirtualAddress at +12,
        // SizeOfRawData at +16 and PointerToRawData at +20.
        for (int i = 0; i < numSec; i++) {
            int s = sections + i * 40;
            int vsize = b.getInt(s + 8), va = b.getInt(s + 12);
            int rawSize = b.getInt(s + 16), rawPtr = b.getInt(s + 20);
            // A section claims the RVA over the larger of its virtual and raw sizes, but the width
            // bytes must fit inside raw data or the result is -1. For example, va 0x1000, rawPtr
            // 0x400 and rva 0x1234 give offset 0x634.
            if (rva >= va && rva < va + Math.max(vsize, rawSize)) {
                return rva - va + width <= rawSize ? rawPtr + (rva - va) : -1;
            }
        }
        // An RVA outside every section, such as one inside the headers, gives -1.
        return -1;
    }
}
