package org.fenvetra.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** GPU driver choice: modes, environment, custom driver zips and the bundled ALT Adreno. */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private File nld;

    @Before
    public void setUp() throws IOException {
        Locale.setDefault(Locale.US);
        prefs = app.getSharedPreferences("singularity", Context.MODE_PRIVATE);
        nld = tmp.newFolder("lib");
        app.getApplicationInfo().nativeLibraryDir = nld.getPath();
    }

    private void lib(String name) throws IOException {
        Files.write(new File(nld, name).toPath(), new byte[]{1});
    }

    private Uri zip(String... namesAndTexts) throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return Uri.fromFile(f);
    }

    @Test
    public void resolvePicksTheModeWhoseDriverIsThereElseSystem() throws IOException {
        // Auto never finds a Mali or Adreno device node here.
        assertEquals(GpuDriver.MODE_SYSTEM, GpuDriver.resolve(app, prefs).id);
        prefs.edit().putString("gpuMode", GpuDriver.MODE_TURNIP).commit();
        assertEquals(GpuDriver.MODE_SYSTEM, GpuDriver.resolve(app, prefs).id);
        lib("libvulkan.purple.so");
        assertEquals(GpuDriver.MODE_TURNIP, GpuDriver.resolve(app, prefs).id);
        lib("libvulkan_panfrost_jm.so");
        prefs.edit().putString("gpuMode", GpuDriver.MODE_PANVK_JM).commit();
        GpuDriver.Info jm = GpuDriver.resolve(app, prefs);
        assertTrue(jm.isPanvk && jm.isPanvkJm && nld.getPath().equals(jm.dir));
        // A custom mode without an installed driver falls back to auto.
        prefs.edit().putString("gpuMode", GpuDriver.MODE_CUSTOM).putString("gpuDriverCustom", "gone").commit();
        assertEquals(GpuDriver.MODE_SYSTEM, GpuDriver.resolve(app, prefs).id);
    }

    @Test
    public void envVarsNameTheDriverAndThePanvkShim() throws IOException {
        assertEquals(List.of(), GpuDriver.envVars(app, prefs));
        lib("libvulkan_panfrost_jm.so");
        lib("libvulkan_panvk_bifrost_shim.so");
        prefs.edit().putString("gpuMode", GpuDriver.MODE_PANVK_JM).putBoolean("gpuDriverSysmem", true).commit();
        String dir = nld.getPath() + "/";
        assertEquals(List.of("ME_TURNIP=1", "ME_NATIVE_LIB_DIR=" + nld.getPath(),
                "ME_REAL_GPU_DRIVER_PATH=" + dir + "libvulkan_panfrost_jm.so",
                "ME_REAL_GPU_DRIVER_LIB=libvulkan_panfrost_jm.so",
                "ME_GPU_DRIVER_DIR=" + dir, "ME_GPU_DRIVER_LIB=libvulkan_panvk_bifrost_shim.so",
                "MESA_GRALLOC_LINEAR=1", "R10_PANVK_DEFER_OCCLUSION=1", "TU_DEBUG=sysmem"),
            GpuDriver.envVars(app, prefs));
    }

    @Test
    public void installZipActivatesACustomDriver() throws IOException {
        GpuDriver.Info info = GpuDriver.installZip(app, prefs, zip(
            "driver/meta.json", "{\"name\":\"My Panvk v2\",\"libraryName\":\"libvulkan_x.so\",\"driverVersion\":\"25.1\"}",
            "driver/libvulkan_x.so", "so"));
        assertEquals("custom_my_panvk_v2", info.id);
        assertEquals("My Panvk v2 25.1", info.name);
        assertTrue(info.isPanvk && new File(info.dir, "libvulkan_x.so").isFile());
        assertEquals(GpuDriver.MODE_CUSTOM, GpuDriver.selectedMode(prefs));
        List<String> env = GpuDriver.envVars(app, prefs);
        assertTrue(env.toString(), env.contains("ME_GPU_DRIVER_LIB=libvulkan_x.so")
            && env.contains("PAN_I_WANT_A_BROKEN_VULKAN_DRIVER=1") && !env.contains("MESA_GRALLOC_LINEAR=1"));
        // Extraction flattens the folder that meta.json may name the library in.
        info = GpuDriver.installZip(app, prefs, zip(
            "meta.json", "{\"name\":\"Turnip\",\"libraryName\":\"lib/libvulkan_y.so\"}",
            "lib/libvulkan_y.so", "so"));
        assertEquals("custom_turnip", info.id);
        assertTrue(GpuDriver.envVars(app, prefs).contains("ME_GPU_DRIVER_LIB=libvulkan_y.so"));
    }

    @Test
    public void installZipNamesWhatTheArchiveLacks() throws IOException {
        Uri noMeta = zip("libvulkan_x.so", "so");
        assertEquals("Archive is missing meta.json (AdrenoTools zip required)",
            assertThrows(IOException.class, () -> GpuDriver.installZip(app, prefs, noMeta)).getMessage());
        Uri noLib = zip("meta.json", "{\"libraryName\":\"libvulkan_x.so\"}");
        assertEquals("Archive is missing libvulkan_x.so",
            assertThrows(IOException.class, () -> GpuDriver.installZip(app, prefs, noLib)).getMessage());
        assertNull(prefs.getString("gpuDriverCustom", null));
    }

    @Test
    public void altAdrenoIsExtractedFromTheAssetOncePerVersion() throws IOException {
        prefs.edit().putString("gpuMode", GpuDriver.MODE_ALT_ADRENO).commit();
        List<String> env = GpuDriver.envVars(app, prefs);
        File dir = new File(app.getFilesDir(), "gpu_drivers/bundled_alt_adreno");
        assertTrue(env.toString(), env.contains("ME_GPU_DRIVER_DIR=" + dir + "/")
            && env.contains("ME_GPU_DRIVER_LIB=vulkan.adreno.so"));
        File so = new File(dir, "vulkan.adreno.so");
        assertTrue(GameFiles.read(so).startsWith("Stand-in for vulkan.adreno.so"));
        assertEquals("1.0", GameFiles.read(new File(dir, ".stamp")));

        Files.write(so.toPath(), "kept".getBytes());
        GpuDriver.envVars(app, prefs);
        assertEquals("kept", GameFiles.read(so));
        Files.write(new File(dir, ".stamp").toPath(), "0.9".getBytes());
        GpuDriver.envVars(app, prefs);
        assertFalse(GameFiles.read(so).equals("kept"));
    }
}
