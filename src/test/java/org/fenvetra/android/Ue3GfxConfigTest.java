/*
 * Checks how a graphics preset becomes stored preferences, how those preferences turn into a
 * semicolon-separated spec of Section|Key=Value entries, and how patchCoalescedBins applies such a
 * spec to the game's Coalesced bins. Patched copies go to an overlay folder under the user folder,
 * and the game's own bins keep their bytes. The expected bin layout is rebuilt with GameFiles'
 * byte writers, so the comparison is exact.
 */
package org.fenvetra.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Graphics presets, their spec and the coalesced config overlay. */
@RunWith(RobolectricTestRunner.class)
public class Ue3GfxConfigTest {
    /**
     * Each test gets a fresh folder, so the game and user trees from one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("singularity", Context.MODE_PRIVATE);

    @Test
    public void presetThenOverrideMakeTheSpec() {
        // Preset index 7 is stored as 2.
        Ue3GfxConfig.applyPresetToPrefs(prefs, 7);
        assertEquals(2, prefs.getInt("gfxPreset", 0));
        // Overrides written after the preset win: MotionBlur comes out False, and the stored
        // anisotropy of 9 comes out as 8.
        prefs.edit().putBoolean("ue3_MotionBlur", false).putInt("ue3_MaxAnisotropy", 9).commit();
        String spec = Ue3GfxConfig.buildSpec(prefs);
        assertTrue(spec.startsWith("SystemSettings|DynamicShadows=True;"));
        assertTrue(spec.contains(";SystemSettings|MotionBlur=False;"));
        // The single decals setting expands into three entries across two sections, in this order.
        assertTrue(spec.contains(";SystemSettings|DynamicDecals=True;SystemSettings|UnbatchedDecals=True;"
            + "Engine.Engine|bDynamicDecalsEnabled=True;"));
        assertTrue(spec.contains(";WinDrv.WindowsClient|ParanoidDeviceLostChecking=0;"));
        assertTrue(spec.contains(";SystemSettings|MaxAnisotropy=8;"));
        assertTrue(spec.contains(";Engine.PhysicsLODVerticalDestructible|DebrisLifetime=60.0;"));
        assertTrue(spec.endsWith(";Engine.GameEngine|bSmoothFrameRate=False"));
    }

    @Test
    public void patchCoalescedBinsWritesTheMatchingKeysToTheOverlay() throws IOException {
        File game = tmp.newFolder("game");
        // The game folder is lower-case rvgame, yet it is found, and the overlay is written under
        // RvGame.
        File cooked = new File(game, "rvgame/CookedPC");
        cooked.mkdirs();
        byte[] source = GameFiles.coalesced("SystemSettings", "DynamicShadows", "False", "bloom", "x", "Other", "y");
        Files.write(new File(cooked, "Coalesced_INT.bin").toPath(), source);
        Files.write(new File(cooked, "Coalesced_FRA.bin").toPath(), GameFiles.coalesced("Engine.Engine", "Other", "y"));
        File user = tmp.newFolder("user");

        // Section and key names match without regard to case. ResX has no key in the bin and is
        // not added, and bad, with no | or =, adds nothing, so two keys in one file are patched.
        Ue3GfxConfig.PatchResult r = Ue3GfxConfig.patchCoalescedBins(game, user,
            "systemsettings|dynamicshadows=True;SystemSettings|Bloom=On;SystemSettings|ResX=640;bad");

        assertEquals(1, r.filesPatched);
        assertEquals(2, r.keysPatched);
        assertArrayEquals(source, Files.readAllBytes(new File(cooked, "Coalesced_INT.bin").toPath()));
        File out = new File(user, "overlay/RvGame/CookedPC");
        // The FRA bin has no matching key, so no overlay copy of it is written.
        assertFalse(new File(out, "Coalesced_FRA.bin").exists());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected overlay holds one entry named by its ini path and one section with three
        // pairs. The matched values are now True and On in UTF-16, and the Other pair is still y.
        GameFiles.le32(expected, 1);
        GameFiles.ansi(expected, "..\\RvGame\\Config\\RvEngine.ini");
        GameFiles.le32(expected, 1);
        GameFiles.ansi(expected, "SystemSettings");
        GameFiles.le32(expected, 3);
        GameFiles.utf16(expected, "DynamicShadows");
        GameFiles.utf16(expected, "True");
        GameFiles.ansi(expected, "bloom");
        GameFiles.utf16(expected, "On");
        GameFiles.utf16(expected, "Other");
        GameFiles.ansi(expected, "y");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(out, "Coalesced_INT.bin").toPath()));
    }

    @Test
    public void patchCoalescedBinsSkipsATruncatedFile() throws IOException {
        File game = tmp.newFolder("game");
        File cooked = new File(game, "RvGame/CookedPC");
        cooked.mkdirs();
        byte[] whole = GameFiles.coalesced("SystemSettings", "DynamicShadows", "False");
        // Dropping the last 3 bytes makes the bin unreadable. It counts as not patched, and no
        // overlay folder is created at all.
        Files.write(new File(cooked, "Coalesced_INT.bin").toPath(), java.util.Arrays.copyOf(whole, whole.length - 3));
        File user = tmp.newFolder("user");
        assertEquals(0, Ue3GfxConfig.patchCoalescedBins(game, user, "SystemSettings|DynamicShadows=True").filesPatched);
        assertFalse(new File(user, "overlay").exists());
    }
}
