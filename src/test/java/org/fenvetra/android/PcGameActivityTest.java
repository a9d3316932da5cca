/*
 * PcGameActivity is driven through Robolectric's lifecycle against a prepared game folder. What
 * reached native is checked through last_log.txt in that folder: start paths and environment,
 * surface and foreground changes, keys, mouse, gamepad slots and battery temperature. The running
 * game is kept in static fields, so setUp resets them before each test. Every test launches
 * through launch(), which waits for the preparation to finish. Private views and overlays are then
 * read by reflection, and touches use fractions of the TouchPad size.
 */
package org.fenvetra.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** PcGameActivity as Android starts it, with the native runtime stand-in; its log shows what
 *  reached native. */
@RunWith(RobolectricTestRunner.class)
public class PcGameActivityTest {
    /**
     * Holds each test's game folder and the empty folder used for failure cases; JUnit deletes it
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File game;
    /**
     * Kept so tests can pause and resume the same activity later in its lifecycle.
     */
    private ActivityController<PcGameActivity> controller;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        // The running game is kept in statics, so each test starts from a fresh process state.
        ReflectionHelpers.setStaticField(PcGameActivity.class, "started", false);
        ReflectionHelpers.setStaticField(PcGameActivity.class, "touchMode", -1);
        // The activity loads libmepc.so from nativeLibraryDir; pointing it at java.library.path
        // lets the test JVM find the library. eachFailureShowsItsStatus points it at an empty
        // folder instead.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        game = GameFiles.gameDir(tmp.newFolder("game"));
    }

    /**
     * Preparation runs off the main thread and reports through the status view. The loop sleeps,
     * drains the main looper so posted updates land, and stops once status is hidden or shows
     * something other than Preparing. A failure status stays visible, so it also ends the wait.
     */
    private PcGameActivity launch(File dir) throws Exception {
        controller = Robolectric.buildActivity(PcGameActivity.class,
            new Intent(app, PcGameActivity.class).putExtra("gameDir", dir.getPath())).setup();
        PcGameActivity a = controller.get();
        TextView status = ReflectionHelpers.getField(a, "status");
        // A 30 s deadline turns a hung preparation into a test failure rather than a stuck build.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (status.getVisibility() == View.VISIBLE && status.getText().toString().startsWith("Preparing")) {
            if (System.nanoTime() > deadline) fail("The game's preparation still runs after 30 s");
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private String log() throws Exception {
        return GameFiles.read(new File(game, "last_log.txt"));
    }

    private static void touch(View v, int action, float x, float y) {
        // One pointer at down time 0 is enough for TouchPad, which reads only action and position
        // here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(View v, float x, float y, float toX, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, toX, toY);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; menu and
     * editor buttons are found by caption, since they have no ids.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void launchPreparesTheGameAndStartsNative() throws Exception {
        File pc = new File(app.getExternalFilesDir(null), "pc");
        // An existing engine ini with CRLF lines, written before launch so preparation patches it
        // in place.
        File ini = new File(pc, "user/Config/RvEngine.ini");
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), "[SystemSettings]\r\nResX=1\r\nDynamicShadows=True\r\n".getBytes("ISO-8859-1"));

        PcGameActivity a = launch(game);

        TextView status = ReflectionHelpers.getField(a, "status");
        assertEquals(View.GONE, status.getVisibility());
        String log = log();
        assertTrue(log, log.contains("nativeStart path[0]=" + new File(game, "Binaries")));
        assertTrue(log, log.contains("nativeStart env ME_PC_LOG_PATH=" + new File(game, "last_log.txt")));
        assertTrue(log, log.contains("nativeStart ok"));
        // The rebased copy's ImageBase field (optional header at 0x58, plus 28) must hold
        // 0x23000000.
        byte[] rebased = Files.readAllBytes(new File(pc, "deps/rebased/NxCooking.dll").toPath());
        ByteBuffer b = ByteBuffer.wrap(rebased).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x23000000, b.getInt(0x58 + 28));
        assertTrue(new File(pc, "deps/rebased/PhysXCore.dll").isFile());
        assertTrue(GameFiles.read(new File(pc, "dxvk.conf")).startsWith("dxvk.tilerMode = True\n"));
        assertTrue(new File(pc, "user/overlay/RvGame/CookedPC/Coalesced_INT.bin").isFile());
        String patched = GameFiles.read(ini);
        // Preparation sets DynamicShadows to False and rewrites the ResX=1 line, keeping the CRLF
        // endings.
        assertTrue(patched, patched.contains("DynamicShadows=False\r\n") && !patched.contains("ResX=1\r"));
    }

    /**
     * Launches and insists that the status stayed visible, which is how every start failure
     * reports itself.
     */
    private String failedStatus(File dir) throws Exception {
        TextView status = ReflectionHelpers.getField(launch(dir), "status");
        assertEquals(View.VISIBLE, status.getVisibility());
        return status.getText().toString();
    }

    @Test
    public void eachFailureShowsItsStatus() throws Exception {
        File empty = tmp.newFolder("empty");
        // The checks run in order of how far launch gets: no game files, then a missing DLL named
        // with its folder, then no native library.
        assertEquals("Game files not found in " + empty, failedStatus(empty));
        new File(game, "Binaries/ogg.dll").delete();
        assertEquals("Launch error: Missing file ogg.dll in " + new File(game, "Binaries"), failedStatus(game));
        app.getApplicationInfo().nativeLibraryDir = empty.getPath();
        assertEquals("libmepc.so missing in APK", failedStatus(game));
    }

    @Test
    public void batteryTemperatureGoesToNativeAndNativeFiguresToTheFpsOverlay() throws Exception {
        // A sticky broadcast is delivered on registration, so the temperature is there as soon as
        // the activity starts. 315 is tenths of a degree, shown as 31.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        PcGameActivity a = launch(game);
        // One second of looper time lets the periodic FPS and temperature update run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log().contains("nativeBatteryTemp 315"));
        String overlay = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "touchPad"), "fpsText");
        assertTrue(overlay, overlay.endsWith(" · 1280x720 · SYSTEM · 31.5 °C"));
    }

    @Test
    public void surfaceAndForegroundReachNative() throws Exception {
        PcGameActivity a = launch(game);
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        SurfaceView view = ReflectionHelpers.getField(a, "view");
        // Each callback registered on the SurfaceView gets create, change and destroy in turn.
        // Create and change each pass the surface ("set"), and destroy clears it ("null").
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
            callback.surfaceDestroyed(holder);
        }
        // Pause and resume turn into foreground 0 then 1, after the three surface calls.
        controller.pause().resume();
        assertTrue(log(), log().endsWith("nativeSetSurface set\nnativeSetSurface set\nnativeSetSurface null\n"
            + "nativeSetForeground 0\nnativeSetForeground 1\n"));
    }

    @Test
    public void backSendsEscapeDownThenUp() throws Exception {
        PcGameActivity a = launch(game);
        // Back on its up event sends Escape down at once; the release is posted, so it shows only
        // after about 60 ms of looper time.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(log().contains("nativeKey vk=0x1b scan=1 e0=0 pressed=1"));
        assertFalse(log().contains("pressed=0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(log().contains("nativeKey vk=0x1b scan=1 e0=0 pressed=0"));
    }

    @Test
    public void gamepadReachesItsSlotWithNintendoSwapAndIsReleasedWhenRemoved() throws Exception {
        // swapFaceAll is set, but the swap also depends on the pad's vendor; 0x057E here.
        app.getSharedPreferences("controllers", Context.MODE_PRIVATE).edit()
            .putBoolean("swapFaceAll", true).commit();
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
            .setVendorId(0x057E).setProductId(0x2009)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_RX, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(MotionEvent.AXIS_RY, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .build();
        // The pad is registered before launch so the activity's InputManager query finds it.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        PcGameActivity a = launch(game);
        TouchPad touchPad = ReflectionHelpers.getField(a, "touchPad");

        long t = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
            0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Robolectric's events take their device from the shadow.
        shadowOf(key).setDevice(pad);
        assertTrue(a.dispatchKeyEvent(key));
        // Physical A on a Nintendo pad is the XInput B button.
        assertTrue(log(), log().contains("nativePad slot=0 active=1 buttons=0x2000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0"));

        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, -1f);
        coords[0].setAxisValue(MotionEvent.AXIS_RX, 1f);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        // One pointer carries all axes: left X 0.5 gives 16384, Y -1 gives ly=32767 (up is
        // positive), RX 1 gives 32767, right trigger 0.5 gives 128, and hat X 1 adds D-pad right
        // (0x0008) to 0x2000, making 0x2008.
        MotionEvent stick = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props,
            coords, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(pad);
        assertTrue(a.dispatchGenericMotionEvent(stick));
        // The right stick is read from the axes the pad reports (RX/RY here); the hat right is D-pad right.
        assertTrue(log(), log().contains("buttons=0x2008 lt=0 rt=128 lx=16384 ly=32767 rx=32767 ry=0"));

        // With a pad present the view stays up for the FPS overlay, but touches no longer play.
        assertEquals(View.VISIBLE, touchPad.getVisibility());
        // This spot is Jump on the default layout; with a pad present it sends no key.
        touch(touchPad, MotionEvent.ACTION_DOWN, touchPad.getWidth() * 0.94f, touchPad.getHeight() * 0.52f);
        assertFalse(log().contains("nativeKey"));

        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(a, "inputListener");
        // Removing the device sends one more report for slot 0 with every button and axis at zero,
        // so nothing stays held.
        listener.onInputDeviceRemoved(7);
        assertTrue(log().trim().endsWith("nativePad slot=0 active=1 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0"));
    }

    @Test
    public void touchControlsPlayAndReleaseOnPause() throws Exception {
        // lookSens is stored before launch since TouchPad reads it when it is built.
        app.getSharedPreferences("singularity", Context.MODE_PRIVATE).edit().putInt("lookSens", 3).commit();
        PcGameActivity a = launch(game);
        TouchPad pad = ReflectionHelpers.getField(a, "touchPad");
        float w = pad.getWidth(), h = pad.getHeight();

        // The default Jump spot at (0.94, 0.52) of the view sends space (vk 0x20, scan 57) down
        // and up.
        touch(pad, MotionEvent.ACTION_DOWN, w * 0.94f, h * 0.52f);
        touch(pad, MotionEvent.ACTION_UP, w * 0.94f, h * 0.52f);
        assertTrue(log().contains("nativeKey vk=0x20 scan=57 e0=0 pressed=1\nnativeKey vk=0x20 scan=57 e0=0 pressed=0"));

        // A tap on free screen moves the mouse there and clicks, at 0..65535 over the view.
        tap(pad, w / 2, h / 4);
        // Half the width gives x = 32768 and a quarter of the height gives y = 16384, so positions
        // scale by 65536 per view length.
        assertTrue(log(), log().contains("nativeMouseMove x=32768 y=16384\n"
            + "nativeMouseButton button=0 pressed=1 x=32768 y=16384\nnativeMouseButton button=0 pressed=0 x=32768 y=16384"));

        // Look sensitivity 3 is a factor of 2.2.
        touch(pad, MotionEvent.ACTION_DOWN, w * 0.45f, h * 0.35f);
        touch(pad, MotionEvent.ACTION_MOVE, w * 0.45f + 100, h * 0.35f);
        touch(pad, MotionEvent.ACTION_UP, w * 0.45f + 100, h * 0.35f);
        assertTrue(log(), log().contains("nativeMouseDelta dx=220 dy=0 wheel=0"));

        // This point on the left stick area presses W (vk 0x57, scan 17). Pausing releases it
        // before foreground goes to 0.
        touch(pad, MotionEvent.ACTION_DOWN, w * 0.15f, h * 0.70f - 60);
        assertTrue(log().contains("nativeKey vk=0x57 scan=17 e0=0 pressed=1"));
        controller.pause();
        assertTrue(log(), log().contains("nativeKey vk=0x57 scan=17 e0=0 pressed=0\nnativeSetForeground 0"));

        // A pad connecting while the stick is held: lifting the finger still releases W.
        controller.resume();
        touch(pad, MotionEvent.ACTION_DOWN, w * 0.15f, h * 0.70f - 60);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(7)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        touch(pad, MotionEvent.ACTION_UP, w * 0.15f, h * 0.70f - 60);
        assertTrue(log(), log().endsWith("nativeKey vk=0x57 scan=17 e0=0 pressed=1\nnativeKey vk=0x57 scan=17 e0=0 pressed=0\n"));
    }

    @Test
    public void controlsMenuPicksThemeClosesAndOpensTheEditor() throws Exception {
        PcGameActivity a = launch(game);
        TouchPad pad = ReflectionHelpers.getField(a, "touchPad");
        ViewGroup root = ReflectionHelpers.getField(a, "rootLayout");
        SharedPreferences prefs = app.getSharedPreferences("singularity", Context.MODE_PRIVATE);
        float w = pad.getWidth(), h = pad.getHeight();
        // The controls menu button sits near the top right, at (0.95, 0.09) of the view.
        Runnable menu = () -> tap(pad, w * 0.95f, h * 0.09f);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        menu.run();
        assertNotNull(ReflectionHelpers.getField(a, "controlsMenuOverlay"));
        // The theme choice is stored as hudTheme and applied to the TouchPad at once.
        findText(root, "Colorful (Classic)").performClick();
        assertEquals(1, prefs.getInt("hudTheme", 0));
        assertEquals(1, pad.getHudTheme());
        findText(root, "Close").performClick();
        assertNull(ReflectionHelpers.getField(a, "controlsMenuOverlay"));

        menu.run();
        // Back closes the menu without reaching the game: no Escape is logged.
        a.dispatchKeyEvent(back);
        assertNull(ReflectionHelpers.getField(a, "controlsMenuOverlay"));
        assertFalse(log().contains("vk=0x1b"));

        // A tap on the dimmed screen outside the card closes the menu too.
        menu.run();
        // Laid out first, then the click that the tap posts runs.
        shadowOf(Looper.getMainLooper()).idle();
        tap(root, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(a, "controlsMenuOverlay"));

        // The editor: Jump dragged to free screen, scaled, the bar moved to the top, then Save.
        menu.run();
        findText(root, "Edit Controls Layout").performClick();
        assertTrue(pad.isEditMode());
        View bar = ReflectionHelpers.getField(a, "editBarOverlay");
        // Edit mode turns a drag from Jump's spot into a move of the Jump button itself, not a key
        // press.
        drag(pad, w * 0.94f, h * 0.52f, w * 0.45f, h * 0.35f);
        // Each + step grows the selected control by 5%, from 100% to 105%, shown in the bar's
        // label.
        findText(bar, "+").performClick();
        assertNotNull(findText(bar, "Jump · 105%"));
        findText(bar, "⇅").performClick();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity);
        findText(root, "Save").performClick();
        assertFalse(pad.isEditMode());
        assertNull(ReflectionHelpers.getField(a, "editBarOverlay"));
        // Save stores positions as fractions of the view, so Jump's x is 0.45. A tap there now
        // presses space; only the log after seen is checked, to skip earlier presses.
        assertEquals(0.45f, prefs.getFloat("tp.jump.x", 0), 0.001f);
        int seen = log().length();
        tap(pad, w * 0.45f, h * 0.35f);
        assertTrue(log().substring(seen).contains("nativeKey vk=0x20 scan=57 e0=0 pressed=1"));

        // Cancel puts a new drag back at the saved place.
        menu.run();
        findText(root, "Edit Controls Layout").performClick();
        drag(pad, w * 0.45f, h * 0.35f, w * 0.3f, h * 0.2f);
        // Cancel drops the unsaved drag: Jump still answers at the saved (0.45, 0.35).
        findText(root, "Cancel").performClick();
        assertFalse(pad.isEditMode());
        assertNull(ReflectionHelpers.getField(a, "editBarOverlay"));
        seen = log().length();
        tap(pad, w * 0.45f, h * 0.35f);
        assertTrue(log().substring(seen).contains("nativeKey vk=0x20 scan=57 e0=0 pressed=1"));

        // Back in the editor ends it.
        menu.run();
        findText(root, "Edit Controls Layout").performClick();
        a.dispatchKeyEvent(back);
        assertFalse(pad.isEditMode());
        assertNull(ReflectionHelpers.getField(a, "editBarOverlay"));

        // The menu's Reset stores the default layout.
        menu.run();
        findText(root, "Reset").performClick();
        // Reset writes the default layout, which puts Jump's x back at 0.94.
        assertEquals(0.94f, prefs.getFloat("tp.jump.x", 0), 0.001f);
    }
}
