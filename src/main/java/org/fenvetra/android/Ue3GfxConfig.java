/*
 * Holds two tables of graphics settings, on/off toggles and multi-value choices, each with
 * defaults for presets 0..2, and resolves their current values from SharedPreferences, where an
 * explicit per-setting pref overrides the preset default. applyPresetToPrefs writes one preset's
 * defaults into those prefs. buildSpec turns the resolved values into a "Section|Key=Value;..."
 * string. patchCoalescedBins parses that string and walks each coalesced_*.bin found under the
 * game directory. It replaces the values of matching keys and writes each changed file into an
 * overlay tree, reading the source files only. The binary walk is done by small helpers that share
 * one cursor array and handle little-endian, length-prefixed strings.
 */
package org.fenvetra.android;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Visual preset parameters and the patcher that writes their values into the
 * game's coalesced_*.bin files.
 */
final class Ue3GfxConfig {

    /** Prefix of the per-parameter preference keys. */
    static final String PREF_PREFIX = "ue3_";
    private static final String TAG = "singularity_pc";

    /**
     * @param id         pref-key suffix (without {@link #PREF_PREFIX})
     * @param title      display title
     * @param descRu     Russian description
     * @param descEn     English description
     * @param section    config section of the key
     * @param key        config key
     * @param numeric01  true → emit 0/1, false → emit True/False
     * @param presetDef  default value per preset index 0..2
     */
    static final class BoolParam {
        /**
         * Appended to PREF_PREFIX to form the pref key, so "DynamicShadows" is stored as
         * "ue3_DynamicShadows"; renaming an id orphans any override already stored under the old
         * key.
         */
        final String id;
        final String title, descRu, descEn;
        /**
         * Section and key are matched against the bin contents only after trimming and
         * lowercasing, so their case here does not matter.
         */
        final String section;
        final String key;
        /**
         * Read by buildSpec: true writes "1"/"0", false writes "True"/"False".
         */
        final boolean numeric01;
        /**
         * Indexed by the clamped preset number, so it always has exactly three entries, built from
         * the l, m and h arguments.
         */
        final boolean[] presetDef;

        BoolParam(String id, String title, String descRu, String descEn,
                  String section, String key, boolean numeric01,
                  boolean l, boolean m, boolean h) {
            this.id = id; this.title = title; this.descRu = descRu; this.descEn = descEn;
            this.section = section; this.key = key; this.numeric01 = numeric01;
            this.presetDef = new boolean[]{l, m, h};
        }

        String desc() { return L10n.t(descRu, descEn); }
    }

    /** @param id pref-key suffix; @param titleRu/titleEn bilingual titles. */
    static final class ChoiceParam {
        final String id;
        final String titleRu, titleEn, descRu, descEn;
        final String section;
        final String key;
        /** Display labels. */
        final String[] labels;
        /** Value strings written to the config. */
        final String[] values;
        /**
         * Indices into values and labels for presets 0..2; getChoiceIdx clamps them when reading,
         * but applyPresetToPrefs stores them unclamped.
         */
        final int[] presetIdx;

        ChoiceParam(String id, String titleRu, String titleEn, String descRu,
                    String descEn, String section, String key,
                    String[] labels, String[] values,
                    int lIdx, int mIdx, int hIdx) {
            this.id = id;
            this.titleRu = titleRu; this.titleEn = titleEn;
            this.descRu = descRu; this.descEn = descEn;
            this.section = section; this.key = key;
            // Both arrays are read with the same index, and that index is clamped against
            // values.length alone.
            this.labels = labels; this.values = values;
            this.presetIdx = new int[]{lIdx, mIdx, hIdx};
        }

        String title() { return L10n.t(titleRu, titleEn); }
        String desc()  { return L10n.t(descRu, descEn); }
    }

    /**
     * Array order sets the order of atoms in buildSpec. Of the 17 entries, only
     * ParanoidDeviceLostChecking uses 0/1 output. The id "DynamicDecals" is also tested by string
     * in buildSpec, so renaming it drops the two extra decal keys.
     */
    static final BoolParam[] BOOL_PARAMS = {
        new BoolParam("DynamicShadows",
            "DynamicShadows",
            "Динамические тени (сильно грузят GPU и CPU)",
            "Dynamic shadows (heavy GPU & CPU load)",
            "SystemSettings", "DynamicShadows", false,
            false, false, true),

        new BoolParam("LightEnvironmentShadows",
            "LightEnvironmentShadows",
            "Тени персонажей от окружения",
            "Character light-environment shadows",
            "SystemSettings", "LightEnvironmentShadows", false,
            false, true, true),

        new BoolParam("CompositeDynamicLights",
            "CompositeDynamicLights",
            "Упрощённый дин. свет (Вкл = быстрее)",
            "Composite dynamic lighting (ON = faster)",
            "SystemSettings", "CompositeDynamicLights", false,
            true, true, false),

        new BoolParam("bUseExponentialShadowMaps",
            "bUseExponentialShadowMaps",
            "Мягкие ESM-тени (7-проходный блюр)",
            "Soft ESM shadows (7-pass blur)",
            "SystemSettings", "bUseExponentialShadowMaps", false,
            false, false, true),

        new BoolParam("AllowShadowVolumes",
            "AllowShadowVolumes",
            "Объёмные тени (Shadow Volumes)",
            "Stencil shadow volumes",
            "Engine.Engine", "AllowShadowVolumes", false,
            false, false, true),

        new BoolParam("bEnableForegroundSelfShadowing",
            "ForegroundSelfShadowing",
            "Самозатенение оружия и рук",
            "Weapon & arms self-shadowing",
            "SystemSettings", "bEnableForegroundSelfShadowing", false,
            false, false, true),

        new BoolParam("bAllowBetterModulatedShadows",
            "BetterModulatedShadows",
            "Улучшенные модулированные тени",
            "Enhanced modulated shadows",
            "SystemSettings", "bAllowBetterModulatedShadows", false,
            false, false, true),

        new BoolParam("Distortion",
            "Distortion",
            "Искажения (дождь, тепло, стекло — лишний проход)",
            "Screen distortions (rain, heat, glass — extra pass)",
            "SystemSettings", "Distortion", false,
            false, true, true),

        new BoolParam("DropParticleDistortion",
            "DropParticleDistortion",
            "Убирать искажения частиц (Вкл = быстрее)",
            "Skip particle distortion (ON = faster)",
            "SystemSettings", "DropParticleDistortion", false,
            true, true, false),

        new BoolParam("FogVolumes",
            "FogVolumes",
            "Объёмный туман (Fog Volumes)",
            "Volumetric fog volumes",
            "SystemSettings", "FogVolumes", false,
            false, true, true),

        new BoolParam("DepthOfField",
            "DepthOfField",
            "Глубина резкости (размытие фона)",
            "Depth of field background blur",
            "SystemSettings", "DepthOfField", false,
            false, false, true),

        new BoolParam("MotionBlur",
            "MotionBlur",
            "Размытие в движении",
            "Camera & object motion blur",
            "SystemSettings", "MotionBlur", false,
            false, false, true),

        new BoolParam("Bloom",
            "Bloom",
            "Свечение источников света и столба энергии",
            "Light glow & E99 energy beam bloom",
            "SystemSettings", "Bloom", false,
            true, true, true),

        new BoolParam("UseHighQualityBloom",
            "UseHighQualityBloom",
            "Тяжёлый многопроходный HQ Bloom",
            "Heavy multi-pass high-quality bloom",
            "SystemSettings", "UseHighQualityBloom", false,
            false, false, true),

        new BoolParam("LensFlares",
            "LensFlares",
            "Блики объектива от ламп и столба",
            "Camera lens flares from lights",
            "SystemSettings", "LensFlares", false,
            false, true, true),

        new BoolParam("DynamicDecals",
            "DynamicDecals",
            "Динамические декали (следы пуль и крови)",
            "Dynamic decals (bullet holes & blood)",
            "SystemSettings", "DynamicDecals", false,
            false, true, true),

        new BoolParam("ParanoidDeviceLostChecking",
            "ParanoidDeviceLostChecking",
            "Лишние ~800k проверок D3D9/10с (Выкл = быстрее!)",
            "Extra ~800k D3D9 checks/10s (OFF = faster!)",
            "WinDrv.WindowsClient", "ParanoidDeviceLostChecking", true,
            false, false, false),
    };

    /**
     * Seven choice settings. Example: preset 1 gives ESMFilterSamples index 1, which writes "3".
     * DebrisLifetime is the only entry whose labels ("5") differ from the values written ("5.0").
     */
    static final ChoiceParam[] CHOICE_PARAMS = {
        new ChoiceParam("DetailMode",
            "DetailMode",
            "DetailMode",
            "Детализация декораций и мелких объектов",
            "World props & small object detail level",
            "SystemSettings", "DetailMode",
            new String[]{"0", "1", "2"},
            new String[]{"0", "1", "2"},
            1, 2, 2),

        new ChoiceParam("ESMFilterSamples",
            "ESMFilterSamples",
            "ESMFilterSamples",
            "Сэмплы фильтрации ESM-теней (если ESM Вкл)",
            "ESM shadow filter samples (when ESM is ON)",
            "SystemSettings", "ESMFilterSamples",
            new String[]{"1", "3", "5", "7"},
            new String[]{"1", "3", "5", "7"},
            0, 1, 3),

        new ChoiceParam("MaxAnisotropy",
            "MaxAnisotropy",
            "MaxAnisotropy",
            "Анизотропная фильтрация текстур",
            "Anisotropic texture filtering level",
            "SystemSettings", "MaxAnisotropy",
            new String[]{"1", "2", "4", "8"},
            new String[]{"1", "2", "4", "8"},
            1, 2, 3),

        new ChoiceParam("ParticleLODBias",
            "ParticleLODBias",
            "ParticleLODBias",
            "Упрощение частиц (выше = быстрее)",
            "Particle LOD simplification (higher = faster)",
            "SystemSettings", "ParticleLODBias",
            new String[]{"0", "1", "2"},
            new String[]{"0", "1", "2"},
            1, 0, 0),

        new ChoiceParam("ParticlePercentage",
            "ParticlePercentage (%)",
            "ParticlePercentage (%)",
            "Процент отображаемых частиц дождя/дыма",
            "Percentage of rain & smoke particles rendered",
            "Engine.PhysicsLODVerticalEmitter", "ParticlePercentage",
            new String[]{"30", "60", "80", "100"},
            new String[]{"30", "60", "80", "100"},
            1, 2, 3),

        new ChoiceParam("MaxDynamicChunkCount",
            "MaxDynamicChunkCount",
            "MaxDynamicChunkCount",
            "Макс. осколков стекла/разрушений PhysX",
            "Max PhysX glass & destruction chunks",
            "Engine.PhysicsLODVerticalDestructible", "MaxDynamicChunkCount",
            new String[] {"50", "150", "300", "1000"},
            new String[] {"50", "150", "300", "1000"},
            1, 2, 3),

        new ChoiceParam("DebrisLifetime",
            "DebrisLifetime (сек)",
            "DebrisLifetime (sec)",
            "Время жизни осколков PhysX на полу",
            "PhysX debris lifetime on floor",
            "Engine.PhysicsLODVerticalDestructible", "DebrisLifetime",
            new String[] {"5", "10", "20", "60"},
            new String[] {"5.0", "10.0", "20.0", "60.0"},
            1, 2, 3),
    };

    /** Clamps a stored gfxPreset value to the preset range 0..2. */
    private static int safeGfx(int gp) {
        // Keeps array indexing in bounds for corrupt or outdated prefs: 5 becomes 2 and -1 becomes
        // 0.
        return Math.max(0, Math.min(2, gp));
    }

    /** Effective bool value: explicit pref if present, otherwise the preset's default. */
    static boolean getBool(SharedPreferences prefs, BoolParam p) {
        // A missing gfxPreset counts as preset 0.
        int gp = safeGfx(prefs.getInt("gfxPreset", 0));
        // A stored override wins even if it was saved under another preset; only
        // applyPresetToPrefs resets it.
        return prefs.getBoolean(PREF_PREFIX + p.id, p.presetDef[gp]);
    }

    /** Effective choice index, clamped to the parameter's values. */
    static int getChoiceIdx(SharedPreferences prefs, ChoiceParam p) {
        int gp = safeGfx(prefs.getInt("gfxPreset", 0));
        // The stored index may come from an older, longer values array.
        int idx = prefs.getInt(PREF_PREFIX + p.id, p.presetIdx[gp]);
        // Example: a stored index of 7 on a 4-value setting yields 3, and a negative index yields
        // 0.
        return Math.max(0, Math.min(p.values.length - 1, idx));
    }

    /**
     * Stores the preset and overwrites every parameter pref with that preset's
     * default, so overrides from a previous preset don't carry over.
     */
    static void applyPresetToPrefs(SharedPreferences prefs, int gfxPresetIdx) {
        // Clamped before it is stored, so the gfxPreset saved here is always a valid index.
        gfxPresetIdx = safeGfx(gfxPresetIdx);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("gfxPreset", gfxPresetIdx);
        for (BoolParam p : BOOL_PARAMS)
            e.putBoolean(PREF_PREFIX + p.id, p.presetDef[gfxPresetIdx]);
        for (ChoiceParam p : CHOICE_PARAMS)
            e.putInt(PREF_PREFIX + p.id, p.presetIdx[gfxPresetIdx]);
        // apply() updates the in-memory prefs at once and writes to disk asynchronously, so an
        // immediate buildSpec call already sees the new values.
        e.apply();
    }

    /**
     * Builds the spec consumed by {@link #patchCoalescedBins}:
     * `"Section|Key=Value;Section|Key=Value;..."` — semicolons separate atoms.
     * Appends a few fixed keys that have no parameter of their own.
     */
    static String buildSpec(SharedPreferences prefs) {
        StringBuilder sb = new StringBuilder(1024);
        for (BoolParam p : BOOL_PARAMS) {
            boolean on = getBool(prefs, p);
            // Example: a true toggle with numeric01 false produces "True".
            String val = p.numeric01 ? (on ? "1" : "0") : (on ? "True" : "False");
            // A separator is added only before a non-first atom, so the spec never starts with
            // ';'.
            if (sb.length() > 0) sb.append(';');
            sb.append(p.section).append('|').append(p.key).append('=').append(val);
            // DynamicDecals also drives the related decal keys.
            if ("DynamicDecals".equals(p.id)) {
                sb.append(";SystemSettings|UnbatchedDecals=").append(val);
                sb.append(";Engine.Engine|bDynamicDecalsEnabled=").append(val);
            }
        }
        for (ChoiceParam p : CHOICE_PARAMS) {
            int idx = getChoiceIdx(prefs, p);
            if (sb.length() > 0) sb.append(';');
            // idx is already clamped, so indexing values cannot overflow.
            sb.append(p.section).append('|').append(p.key).append('=').append(p.values[idx]);
        }
        // Fixed values, independent of the preset.
        sb.append(";SystemSettings|StaticDecals=True");
        sb.append(";SystemSettings|AmbientOcclusion=False");
        sb.append(";SystemSettings|OneFrameThreadLag=True");
        sb.append(";Engine.GameEngine|bSmoothFrameRate=False");
        return sb.toString();
    }

    /**
     * Result of a {@link #patchCoalescedBins} run: number of files patched,
     * keys patched in the last patched file, and that file's name.
     */
    static final class PatchResult {
        /**
         * Counts every bin file written in the run.
         */
        final int filesPatched;
        /**
         * The key count of the most recently written file only, not a total across files.
         */
        final int keysPatched;
        final String lastFile; // may be null
        PatchResult(int f, int k, String last) {
            this.filesPatched = f;
            this.keysPatched = k;
            this.lastFile = last;
        }
    }

    /**
     * Patches coalesced_*.bin files in gameDir/RvGame/CookedPC with the values
     * from spec; each patched file is written to
     * overlayDir/overlay/RvGame/CookedPC/<name>.
     *
     * spec format: "Section|Key=Value;Section|Key=Value;..." (ResX/ResY are ignored).
     */
    static PatchResult patchCoalescedBins(File gameDir, File overlayDir, String spec) {
        int totalFiles = 0, lastKeys = 0;
        String lastFile = null;
        // Every early exit returns (0, 0, null), the same result as a run that patched nothing.
        if (gameDir == null || overlayDir == null || spec == null || spec.isEmpty())
            return new PatchResult(0, 0, null);
        // The directory lookups go through SingularityPaths.findDirCI; a null from either step
        // ends the run.
        File rvGame = SingularityPaths.findDirCI(gameDir, "RvGame");
        File cookedDir = rvGame == null ? null : SingularityPaths.findDirCI(rvGame, "CookedPC");
        if (cookedDir == null || !cookedDir.isDirectory())
            return new PatchResult(0, 0, null);

        Map<String, String> kvMap = new HashMap<>();
        // Each atom is split at its first '|' and the first '=' after it. Example:
        // "SystemSettings|Bloom=True" maps "systemsettings|bloom" to "True". Section and key are
        // lowercased and the value keeps its case. A later duplicate replaces an earlier one.
        for (String pair : spec.split(";")) {
            int p1 = pair.indexOf('|');
            int p2 = pair.indexOf('=', p1 + 1);
            if (p1 < 0 || p2 < 0) continue;
            String sec = pair.substring(0, p1).trim().toLowerCase(Locale.ROOT);
            String key = pair.substring(p1 + 1, p2).trim().toLowerCase(Locale.ROOT);
            String val = pair.substring(p2 + 1).trim();
            // Resolution keys are never patched, even if the spec contains them.
            if ("resx".equals(key) || "resy".equals(key)) continue;
            kvMap.put(sec + "|" + key, val);
        }
        if (kvMap.isEmpty()) return new PatchResult(0, 0, null);

        // listFiles returns null when the directory cannot be read.
        File[] binFiles = cookedDir.listFiles();
        if (binFiles == null) return new PatchResult(0, 0, null);

        File dstCookedDir = new File(new File(new File(overlayDir, "overlay"), "RvGame"), "CookedPC");
        for (File coalescedFile : binFiles) {
            if (!coalescedFile.isFile()) continue;
            String binName = coalescedFile.getName();
            String binLower = binName.toLowerCase(Locale.ROOT);
            // The name filter ignores case, so COALESCED_INT.BIN also matches.
            if (!binLower.startsWith("coalesced_") || !binLower.endsWith(".bin")) continue;

            try {
                // The whole file is read into memory. A short read skips the file, and
                // try-with-resources still closes the stream.
                int binFileSize = (int) coalescedFile.length();
                byte[] fileBytes = new byte[binFileSize];
                try (FileInputStream fis = new FileInputStream(coalescedFile)) {
                    int readPos = 0;
                    while (readPos < binFileSize) {
                        int rd = fis.read(fileBytes, readPos, binFileSize - readPos);
                        if (rd <= 0) break;
                        readPos += rd;
                    }
                    if (readPos != binFileSize) continue;
                }

                // Layout: file count, then per file: name, section count,
                // per section: name, pair count, per pair: key, value.
                ByteArrayOutputStream outBuf = new ByteArrayOutputStream(binFileSize + 4096);
                // Single-element array, used as a shared cursor that every helper below advances.
                int[] pos = new int[]{0};
                int fileCount = readLe32(fileBytes, pos);
                // readLe32 returns Integer.MIN_VALUE on truncation, which this check also rejects.
                if (fileCount <= 0 || fileCount > 1024) continue;

                int filePatched = 0;
                boolean ok = true;
                // The output mirrors the input structure: counts and names are copied unchanged
                // and only matched values are replaced.
                writeLe32(outBuf, fileCount);

                for (int fs = 0; fs < fileCount && ok; fs++) {
                    String fileName = copyFString(fileBytes, pos, outBuf);
                    if (fileName == null) { ok = false; break; }
                    int sectionCount = readLe32(fileBytes, pos);
                    // Any structural failure sets ok to false, so the file is logged and not
                    // written.
                    if (sectionCount < 0 || sectionCount > 100000) { ok = false; break; }
                    writeLe32(outBuf, sectionCount);

                    for (int ii = 0; ii < sectionCount && ok; ii++) {
                        String sp = copyFString(fileBytes, pos, outBuf);
                        if (sp == null) { ok = false; break; }
                        // Lowercased to match the form of the kvMap keys.
                        String section = sp.trim().toLowerCase(Locale.ROOT);

                        int kvCount = readLe32(fileBytes, pos);
                        if (kvCount < 0 || kvCount > 100000) { ok = false; break; }
                        writeLe32(outBuf, kvCount);

                        for (int kk = 0; kk < kvCount && ok; kk++) {
                            String sk = copyFString(fileBytes, pos, outBuf);
                            if (sk == null) { ok = false; break; }
                            String key = sk.trim().toLowerCase(Locale.ROOT);
                            String mapKey = section + "|" + key;
                            // A key is patched wherever it appears, so one that occurs in several
                            // sections or inner files raises filePatched more than once.
                            String newVal = kvMap.get(mapKey);
                            if (newVal != null) {
                                // The old value is skipped and a UTF-16 value written in its
                                // place, so the output may differ in size; the +4096 capacity
                                // above leaves room for growth.
                                if (!skipFString(fileBytes, pos)) { ok = false; break; }
                                writeFStringUtf16(outBuf, newVal);
                                filePatched++;
                            } else {
                                if (copyFString(fileBytes, pos, outBuf) == null) { ok = false; break; }
                            }
                        }
                    }
                }

                // Writes only when parsing succeeded, consumed exactly every byte, and changed at
                // least one key. A clean file with no matching keys also takes the warning branch,
                // with patched=0.
                if (ok && pos[0] == binFileSize && filePatched > 0) {
                    dstCookedDir.mkdirs();
                    File dstFile = new File(dstCookedDir, binName);
                    // Writes to a temp file and then renames it. The old target is deleted first,
                    // since File.renameTo over an existing file depends on the platform.
                    File tmp = new File(dstCookedDir, binName + ".tmp");
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        outBuf.writeTo(fos);
                    }
                    if (dstFile.exists()) dstFile.delete();
                    // If the rename fails, the same buffer is written straight to the target and
                    // the temp file is removed.
                    if (!tmp.renameTo(dstFile)) {
                        try (FileOutputStream fos = new FileOutputStream(dstFile)) {
                            outBuf.writeTo(fos);
                        }
                        tmp.delete();
                    }
                    totalFiles++;
                    lastKeys = filePatched;
                    lastFile = binName;
                    Log.i(TAG, "Patched UE3 Coalesced: " + binName + " (" + filePatched + " keys) -> " + dstFile.getAbsolutePath());
                } else {
                    Log.w(TAG, "Coalesced parse mismatch for " + binName + " ok=" + ok + " pos=" + pos[0] + "/" + binFileSize + " patched=" + filePatched);
                }
            } catch (Throwable t) {
                Log.w(TAG, "patchCoalescedBins failed for " + coalescedFile + ": " + t);
            }
        }
        return new PatchResult(totalFiles, lastKeys, lastFile);
    }

    private static int readLe32(byte[] b, int[] p) {
        // Little-endian. Example: bytes 03 00 00 00 give 3, and FF FF FF FF give -1.
        int q = p[0];
        // On truncation the cursor is not advanced and MIN_VALUE is the failure marker, so a
        // stored length equal to MIN_VALUE is also treated as an error.
        if (q + 4 > b.length) return Integer.MIN_VALUE;
        int v = (b[q] & 0xFF) |
                ((b[q + 1] & 0xFF) << 8) |
                ((b[q + 2] & 0xFF) << 16) |
                ((b[q + 3] & 0xFF) << 24);
        p[0] = q + 4;
        return v;
    }

    private static void writeLe32(ByteArrayOutputStream o, int v) {
        // The unsigned shifts emit the exact two's-complement bytes, so negative lengths
        // round-trip.
        o.write(v & 0xFF);
        o.write((v >>> 8) & 0xFF);
        o.write((v >>> 16) & 0xFF);
        o.write((v >>> 24) & 0xFF);
    }

    /** Skips a length-prefixed string; a negative length means UTF-16 characters. */
    private static boolean skipFString(byte[] b, int[] p) {
        int len = readLe32(b, p);
        if (len == Integer.MIN_VALUE) return false;
        // A negative length counts UTF-16 chars of 2 bytes each, so -5 skips 10 bytes; a positive
        // length counts single bytes.
        int bytes = (len < 0) ? (-len) * 2 : len;
        // bytes < 0 catches overflow when -len * 2 passes Integer.MAX_VALUE.
        if (bytes < 0 || p[0] + bytes > b.length) return false;
        p[0] += bytes;
        return true;
    }

    /** Copies a length-prefixed string to o unchanged and returns it without its terminator. */
    private static String copyFString(byte[] b, int[] p, ByteArrayOutputStream o) {
        // The start offset is kept so the original bytes, length prefix included, can be copied
        // verbatim.
        int start = p[0];
        int len = readLe32(b, p);
        if (len == Integer.MIN_VALUE) return null;
        // A zero-length string has no terminator, so only the prefix is written.
        if (len == 0) {
            writeLe32(o, 0);
            return "";
        }
        int bytes = (len < 0) ? (-len) * 2 : len;
        if (bytes < 0 || p[0] + bytes > b.length) return null;
        String s;
        try {
            if (len < 0) {
                int chars = -len;
                // Drops the trailing terminator. Example: length -6 covers 12 bytes, and the text
                // is built from the first 10 of them (5 chars).
                if (chars > 0) chars -= 1;
                s = new String(b, p[0], chars * 2, "UTF-16LE");
            } else {
                int chars = len;
                if (chars > 0) chars -= 1;
                // Example: length 6 for "Bloom\0" covers 6 bytes and decodes 5 of them as "Bloom".
                s = new String(b, p[0], chars, "ISO-8859-1");
            }
        } catch (Exception e) {
            return null;
        }
        p[0] += bytes;
        // Unchanged strings keep their original encoding and bytes, because the raw span is copied
        // rather than re-encoded.
        o.write(b, start, p[0] - start);
        return s;
    }

    private static void writeFStringUtf16(ByteArrayOutputStream o, String s) {
        // The length counts the terminator and is written negated to mark UTF-16. Example: "True"
        // gets prefix -5, then 8 character bytes and 2 zero bytes, 14 bytes in all.
        int len = s.length() + 1;
        writeLe32(o, -len);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each Java char is written as one UTF-16 code unit, low byte first.
            o.write(c & 0xFF);
            o.write((c >>> 8) & 0xFF);
        }
        o.write(0);
        o.write(0);
    }
}
