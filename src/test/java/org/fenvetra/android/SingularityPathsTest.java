package org.fenvetra.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Finding the game folder, preparing its libraries and rebasing PE32 DLLs. */
@RunWith(RobolectricTestRunner.class)
public class SingularityPathsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("singularity", Context.MODE_PRIVATE);

    @Test
    public void resolveGameDirKeepsAValidSavedFolderElseSavesTheFirstValidFallback() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        assertEquals(new File(sd, "Games/Singularity"), SingularityPaths.resolveGameDir(prefs));

        File saved = GameFiles.gameDir(tmp.newFolder("saved"));
        prefs.edit().putString(SingularityPaths.PREF_GAME_DIR, saved.getPath()).commit();
        assertEquals(saved, SingularityPaths.resolveGameDir(prefs));

        File stale = tmp.newFolder("stale");
        prefs.edit().putString(SingularityPaths.PREF_GAME_DIR, stale.getPath()).commit();
        assertEquals(stale, SingularityPaths.resolveGameDir(prefs));
        File fallback = GameFiles.gameDir(new File(sd, "Download/Singularity"));
        assertEquals(fallback, SingularityPaths.resolveGameDir(prefs));
        assertEquals(fallback.getAbsolutePath(), prefs.getString(SingularityPaths.PREF_GAME_DIR, null));
    }

    @Test
    public void treeUriToPathMapsThePrimaryVolumeAndNoMissingOne() {
        String auth = "com.android.externalstorage.documents";
        File sd = Environment.getExternalStorageDirectory();
        assertEquals(new File(sd, "Games/Singularity").getAbsolutePath(), SingularityPaths.treeUriToPath(
            DocumentsContract.buildTreeDocumentUri(auth, "primary:Games/Singularity")));
        assertEquals(sd.getAbsolutePath(), SingularityPaths.treeUriToPath(
            DocumentsContract.buildTreeDocumentUri(auth, "primary:")));
        assertNull(SingularityPaths.treeUriToPath(DocumentsContract.buildTreeDocumentUri(auth, "0000-NONE:Games")));
        assertNull(SingularityPaths.treeUriToPath(Uri.parse("content://" + auth + "/document/x")));
    }

    @Test
    public void prepareDepsCopiesTheBundledLibrariesAndRebasesTheGamesOnes() throws IOException {
        Locale.setDefault(Locale.US);
        File game = GameFiles.gameDir(tmp.newFolder("game"));
        File deps = new File(tmp.getRoot(), "deps");
        SingularityPaths.prepareDeps(app, game, deps);
        assertTrue(GameFiles.read(new File(deps, "msvcr90.dll")).startsWith("Stand-in for msvcr90.dll"));
        assertTrue(new File(deps, "rebased/PhysXCooking.dll").isFile());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(deps, "rebased/binkw32.dll").toPath()))
            .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x2B000000, b.getInt(0x58 + 28));

        new File(game, "Binaries/ogg.dll").delete();
        new File(deps, "rebased/ogg.dll").delete();
        assertTrue(assertThrows(IOException.class, () -> SingularityPaths.prepareDeps(app, game, deps))
            .getMessage().startsWith("Missing file ogg.dll in "));
    }

    @Test
    public void rebasePe32MovesHighlowFixupsAndImageBaseOnACopy() {
        byte[] in = GameFiles.pe32();
        byte[] out = SingularityPaths.rebasePe32(in, 0x23000000);
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x23000000, b.getInt(0x58 + 28));
        assertEquals(0x23001234, b.getInt(0x210));
        assertArrayEquals(GameFiles.pe32(), in);

        // Without a relocation table only ImageBase moves.
        ByteBuffer noReloc = ByteBuffer.wrap(GameFiles.pe32()).order(ByteOrder.LITTLE_ENDIAN);
        noReloc.putInt(0x58 + 96 + 5 * 8, 0);
        b = ByteBuffer.wrap(SingularityPaths.rebasePe32(noReloc.array(), 0x23000000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x23000000, b.getInt(0x58 + 28));
        assertEquals(0x10001234, b.getInt(0x210));
    }
}
