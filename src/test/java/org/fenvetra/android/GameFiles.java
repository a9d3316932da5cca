package org.fenvetra.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small game files made by the tests: a game folder, PE32 DLLs and a coalesced config. */
final class GameFiles {
    private GameFiles() {}

    /** Binaries/Singularity.exe, the GAME_REBASE DLLs and RvGame/CookedPC/Coalesced_INT.bin. */
    static File gameDir(File dir) throws IOException {
        File bin = new File(dir, "Binaries");
        File cooked = new File(dir, "RvGame/CookedPC");
        bin.mkdirs();
        cooked.mkdirs();
        Files.write(new File(bin, "Singularity.exe").toPath(), "exe".getBytes(StandardCharsets.US_ASCII));
        for (Object[] r : SingularityPaths.GAME_REBASE) {
            Files.write(new File(bin, (String) r[0]).toPath(), pe32());
        }
        Files.write(new File(cooked, "Coalesced_INT.bin").toPath(),
            coalesced("SystemSettings", "DynamicShadows", "True", "Other", "x"));
        return dir;
    }

    /** ImageBase 0x10000000, one section at RVA 0x1000 (file 0x200) holding the pointer
     *  0x10001234 at RVA 0x1010, and a HIGHLOW relocation for it at RVA 0x1100. */
    static byte[] pe32() {
        ByteBuffer b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5A4D).putInt(0x3C, 0x40).putInt(0x40, 0x4550);
        b.putShort(0x44, (short) 0x14C).putShort(0x46, (short) 1).putShort(0x54, (short) 224);
        int opt = 0x58;
        b.putShort(opt, (short) 0x10B).putInt(opt + 28, 0x10000000);
        b.putInt(opt + 96 + 5 * 8, 0x1100).putInt(opt + 96 + 5 * 8 + 4, 12);
        int sec = opt + 224;
        b.putInt(sec + 8, 0x200).putInt(sec + 12, 0x1000).putInt(sec + 16, 0x200).putInt(sec + 20, 0x200);
        b.putInt(0x210, 0x10001234);
        b.putInt(0x300, 0x1000).putInt(0x304, 12).putShort(0x308, (short) 0x3010);
        return b.array();
    }

    /** One file, one section; keys alternate ANSI and UTF-16, values ANSI. */
    static byte[] coalesced(String section, String... keyValues) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le32(o, 1);
        ansi(o, "..\\RvGame\\Config\\RvEngine.ini");
        le32(o, 1);
        ansi(o, section);
        le32(o, keyValues.length / 2);
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i % 4 == 0) utf16(o, keyValues[i]); else ansi(o, keyValues[i]);
            ansi(o, keyValues[i + 1]);
        }
        return o.toByteArray();
    }

    static void le32(ByteArrayOutputStream o, int v) {
        o.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
    }

    static void ansi(ByteArrayOutputStream o, String s) {
        le32(o, s.length() + 1);
        o.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
        o.write(0);
    }

    static void utf16(ByteArrayOutputStream o, String s) {
        le32(o, -(s.length() + 1));
        o.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        o.write(0);
        o.write(0);
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
