/*
 * SingularityPaths is checked for four tasks: finding the game folder from saved prefs or
 * fallbacks, mapping storage tree URIs to file paths, copying game libraries into a deps folder,
 * and rebasing PE32 DLL images. The tests use Robolectric's external storage and app-ops shadows.
 * GameFiles builds the folders and images the tests work on.
 */
package org.fenvetra.android;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the game folder, preparing its libraries and rebasing PE32 DLLs. */
@RunWith(RobolectricTestRunner.class)
public class SingularityPathsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * resolveGameDir reads and writes PREF_GAME_DIR in this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("singularity", Context.MODE_PRIVATE);

    @Test
    public void resolveGameDirKeepsAValidSavedFolderElseSavesTheFirstValidFallback() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        // With nothing saved and no valid folder present, the default <sd>/Games/Singularity is
        // returned.
        assertEquals(new File(sd, "Games/Singularity"), SingularityPaths.resolveGameDir(prefs));

        File saved = GameFiles.gameDir(tmp.newFolder("saved"));
        prefs.edit().putString(SingularityPaths.PREF_GAME_DIR, saved.getPath()).commit();
        assertEquals(saved, SingularityPaths.resolveGameDir(prefs));

        File stale = tmp.newFolder("stale");
        prefs.edit().putString(SingularityPaths.PREF_GAME_DIR, stale.getPath()).commit();
        // A saved folder that is not a valid game is still returned while no fallback is valid.
        // Once <sd>/Download/Singularity holds the game, that fallback is returned and saved as an
        // absolute path.
        assertEquals(stale, SingularityPaths.resolveGameDir(prefs));
        File fallback = GameFiles.gameDir(new File(sd, "Download/Singularity"));
        assertEquals(fallback, SingularityPaths.resolveGameDir(prefs));
        assertEquals(fallback.getAbsolutePath(), prefs.getString(SingularityPaths.PREF_GAME_DIR, null));
    }

    @Test
    public void treeUriToPathMapsThePrimaryVolumeAndNoMissingOne() {
        String auth = "com.android.externalstorage.documents";
        File sd = Environment.getExternalStorageDirectory();
        // The "primary" volume maps onto external storage: "primary:Games/Singularity" to the
        // matching subfolder, and "primary:" to the storage root.
        assertEquals(new File(sd, "Games/Singularity").getAbsolutePath(), SingularityPaths.treeUriToPath(
            DocumentsContract.buildTreeDocumentUri(auth, "primary:Games/Singularity")));
        assertEquals(sd.getAbsolutePath(), SingularityPaths.treeUriToPath(
            DocumentsContract.buildTreeDocumentUri(auth, "primary:")));
        // A volume id that does not exist gives null, and so does a URI that is not a tree URI.
        assertNull(SingularityPaths.treeUriToPath(DocumentsContract.buildTreeDocumentUri(auth, "0000-NONE:Games")));
        assertNull(SingularityPaths.treeUriToPath(Uri.parse("content://" + auth + "/document/x")));
    }

    @Test
    public void prepareDepsKeepsCopiesOfTheSameSizeAndReplacesOthers() throws IOException {
        File game = GameFiles.gameDir(tmp.newFolder("game"));
        File deps = new File(tmp.getRoot(), "deps");
        SingularityPaths.prepareDeps(app, game, deps);
        File crt = new File(deps, "msvcr90.dll"), rebased = new File(deps, "rebased/ogg.dll");
        // Both files are overwritten with zeros of their own length, so only a copy test that goes
        // beyond size would restore them.
        Files.write(crt.toPath(), new byte[(int) crt.length()]);
        Files.write(rebased.toPath(), new byte[(int) rebased.length()]);
        File stale = new File(deps, "msvcp90.dll");
        Files.write(stale.toPath(), new byte[]{1});
        // The second run leaves the zero-filled copies alone because their sizes match. It writes
        // the one-byte msvcp90.dll again from its source, because that size differs.
        SingularityPaths.prepareDeps(app, game, deps);
        assertEquals(0, Files.readAllBytes(crt.toPath())[0]);
        assertEquals(0, Files.readAllBytes(rebased.toPath())[0]);
        assertTrue(GameFiles.read(stale).startsWith("Stand-in for msvcp90.dll"));
    }

    @Test
    public void storagePermissionFollowsTheManageExternalStorageOp() {
        ShadowEnvironment.addExternalDir(tmp.getRoot().getPath());
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // hasStoragePermission follows the MANAGE_EXTERNAL_STORAGE app-op for this uid and
        // package: MODE_IGNORED gives false and MODE_ALLOWED gives true.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(SingularityPaths.hasStoragePermission(app));
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(SingularityPaths.hasStoragePermission(app));
    }

    @Test
    public void rebasePe32MovesHighlowFixupsAndImageBaseOnACopy() {
        byte[] in = GameFiles.pe32();
        byte[] out = SingularityPaths.rebasePe32(in, 0x23000000);
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        // ImageBase sits at 0x58 + 28 in this image. The HIGHLOW fixup at 0x210 goes from
        // 0x10001234 to 0x23001234, moving by the same 0x13000000 as the base. The input array
        // keeps its original bytes.
        assertEquals(0x23000000, b.getInt(0x58 + 28));
        assertEquals(0x23001234, b.getInt(0x210));
        assertArrayEquals(GameFiles.pe32(), in);

        // Without a relocation table only ImageBase moves.
        ByteBuffer noReloc = ByteBuffer.wrap(GameFiles.pe32()).order(ByteOrder.LITTLE_ENDIAN);
        // Data directory entry 5 (8 bytes each, from optional header offset 96) is the base
        // relocation table. Zeroing its address leaves no fixups, so 0x210 keeps 0x10001234.
        noReloc.putInt(0x58 + 96 + 5 * 8, 0);
        b = ByteBuffer.wrap(SingularityPaths.rebasePe32(noReloc.array(), 0x23000000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x23000000, b.getInt(0x58 + 28));
        assertEquals(0x10001234, b.getInt(0x210));
    }
}
