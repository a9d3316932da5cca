/*
 * SessionLog keeps per-session files in a work folder, bundles them into zips and shares those
 * zips through LogsProvider. start() writes session info, moves the previous session's files aside
 * and samples battery and thermal data on the main looper until stop(). bundle() and bundlePc()
 * write one zip each into the cache's logs folder. The zip is then saved to Downloads or shared as
 * a content URI that LogsProvider serves read-only. Each test uses its own temporary work folder.
 */
package org.fenvetra.android;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Session logs, their zips and LogsProvider, which shares them. */
@RunWith(RobolectricTestRunner.class)
public class SessionLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File work;

    @Before
    public void setUp() throws IOException {
        Locale.setDefault(Locale.US);
        work = tmp.newFolder("work");
    }

    private static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            // Reads every entry fully as UTF-8 text, keyed by entry name, so tests can compare zip
            // contents as strings.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) out.put(e.getName(), new String(z.readAllBytes(), "UTF-8"));
        }
        return out;
    }

    private static int lines(File f) throws IOException {
        // The count of text lines in the file, used to count the CSV header plus one line per
        // sample.
        return Files.readAllLines(f.toPath()).size();
    }

    @Test
    public void startSamplesUntilStopAndRotatesTheLastSessionOnce() throws IOException {
        // A previous session's CSV with content and an empty game log, so start() can show which
        // files it rotates.
        Files.write(new File(work, "session.csv").toPath(), "old\n".getBytes());
        Files.write(new File(work, "game.log").toPath(), new byte[0]);
        SessionLog log = new SessionLog(app, work);
        log.start("fps=60");

        // The settings string passed to start() goes on its own line in session-info.txt.
        assertTrue(GameFiles.read(new File(work, "session-info.txt")).contains("\nsettings fps=60\n"));
        assertEquals("old\n", GameFiles.read(new File(work, "session.prev.csv")));
        // An empty log is not rotated over the last useful one.
        assertFalse(new File(work, "game.prev.log").exists());
        File csv = new File(work, "session.csv");
        // The header line and a sample at t=0 are written at once; the next row comes after 5 s of
        // looper time.
        assertTrue(GameFiles.read(csv).startsWith("t_s,battery_c,thermal_status,thermal_headroom\n0,"));
        assertEquals(2, lines(csv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, lines(csv));
        log.stop();
        // After stop() no more rows come, even after 20 s more of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(3, lines(csv));
    }

    @Test
    public void bundlesZipWhatExistsAndOnlyTheNewestStays() throws IOException {
        Files.write(new File(work, "session.csv").toPath(), "t_s\n".getBytes());
        Files.write(new File(work, "game.log").toPath(), "game\n".getBytes());
        // A stale zip already in cache/logs; bundling deletes it so that only the newest zip
        // remains.
        File old = new File(app.getCacheDir(), "logs/old.zip");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        Map<String, String> z = unzip(SessionLog.bundle(app, work));
        // The game zip holds summary.txt and only the session files that exist.
        assertEquals(Set.of("summary.txt", "session.csv", "game.log"), z.keySet());
        assertTrue(z.get("summary.txt").contains("android 15 (API 35)"));

        // The PC zip holds different files: logcat.txt (empty in Robolectric) and exits.txt but no
        // session CSV. Its summary ends with the given settings line.
        File pc = SessionLog.bundlePc(app, work, "fps=30");
        z = unzip(pc);
        assertTrue(z.get("summary.txt"), z.get("summary.txt").contains("app_version 1.0\n")
            && z.get("summary.txt").endsWith("settings fps=30\n"));
        assertEquals("game\n", z.get("game.log"));
        assertEquals("", z.get("logcat.txt"));
        assertTrue(z.containsKey("exits.txt") && !z.containsKey("session.csv"));
        // After two bundles the logs folder holds just the last one, the PC zip.
        assertArrayEquals(new String[]{pc.getName()}, pc.getParentFile().list());
    }

    @Test
    public void zipIsSavedToDownloadsAndSharedThroughLogsProvider() throws IOException {
        File zip = SessionLog.bundle(app, work);
        // saveToDownloads returns the saved file's path relative to storage, under
        // Downloads/SingularityAndroid with the zip's own name.
        assertEquals("Downloads/SingularityAndroid/" + zip.getName(), SessionLog.saveToDownloads(app, zip));

        SessionLog.share(app, zip);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.fenvetra.android.logs/" + zip.getName(), uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver cr = app.getContentResolver();
        // Queries return the file's display name and byte size, and opening the URI for reading
        // gives the zip's exact bytes.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(zip.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(zip.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void logsProviderRefusesOtherFilesAndWriting() throws IOException {
        File zip = SessionLog.bundle(app, work);
        File outside = new File(app.getCacheDir(), "other.zip");
        Files.write(outside.toPath(), new byte[]{1});
        File notZip = new File(zip.getParentFile(), "notes.txt");
        Files.write(notZip.toPath(), new byte[]{1});
        File nested = new File(zip.getParentFile(), "sub/nested.zip");
        nested.getParentFile().mkdirs();
        Files.write(nested.toPath(), new byte[]{1});
        ContentResolver cr = app.getContentResolver();
        String base = "content://" + LogsProvider.AUTHORITY + "/";
        // Only a zip file directly in the logs folder is served: an encoded name that leaves the
        // folder, a nested path, a non-zip and a missing file all give a null cursor and
        // FileNotFoundException.
        for (String name : new String[]{"..%2Fother.zip", "sub%2Fnested.zip", "notes.txt", "missing.zip"}) {
            assertNull(name, cr.query(Uri.parse(base + name), null, null, null, null));
            assertThrows(name, FileNotFoundException.class, () -> cr.openFileDescriptor(Uri.parse(base + name), "r"));
        }
        // Any write mode is refused, even for a zip that is served for reading.
        for (String mode : new String[]{"w", "rw", "rwt"}) {
            assertThrows(mode, FileNotFoundException.class,
                () -> cr.openFileDescriptor(Uri.parse(base + zip.getName()), mode));
        }
    }
}
