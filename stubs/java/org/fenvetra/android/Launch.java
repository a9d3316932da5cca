package org.fenvetra.android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device that starts the app: it runs PcGameActivity under
 * Robolectric as the launcher would, with an Intent whose "gameDir" extra is the game folder,
 * nativeLibraryDir at the native runtime stand-in's folder, and the surface created, as Android
 * does once the window shows (Robolectric never creates a SurfaceView's surface). It lets the
 * main looper run a few seconds, then prints the status text and the runtime log and writes
 * what the window shows to a PNG.
 *
 * Usage: Launch GAME_DIR NATIVE_LIB_DIR OUT_PNG (the README's start command passes them).
 * It is run by its main method, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    public static void main(String[] a) {
        if (a.length < 3) {
            System.err.println("usage: Launch GAME_DIR NATIVE_LIB_DIR OUT_PNG");
            System.exit(2);
        }
        System.setProperty("launch.gameDir", a[0]);
        System.setProperty("launch.nativeDir", a[1]);
        System.setProperty("launch.png", a[2]);
        Result r = new JUnitCore().run(Launch.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("launch.nativeDir");
        Intent intent = new Intent(app, PcGameActivity.class)
            .putExtra("gameDir", System.getProperty("launch.gameDir"));
        PcGameActivity activity = Robolectric.buildActivity(PcGameActivity.class, intent).setup().get();

        FrameLayout root = ReflectionHelpers.getField(activity, "rootLayout");
        // Robolectric's holder has no Surface; this one hands on a Surface as Android's does.
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        SurfaceView view = ReflectionHelpers.getField(activity, "view");
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());
        }

        // Preparation runs on its own thread and posts back to the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        TextView status = ReflectionHelpers.getField(activity, "status");
        System.out.println("status: " + (status.getVisibility() == View.VISIBLE
            ? status.getText() : "(hidden)"));
        File log = new File(System.getProperty("launch.gameDir"), "last_log.txt");
        if (!log.isFile()) {
            log = new File(new File(activity.getExternalFilesDir(null), "pc"), "pc-runtime.log");
        }
        System.out.println("runtime log " + log + ":");
        System.out.println(log.isFile()
            ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "(none)");

        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
            Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File(System.getProperty("launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}
