/*
 * InputState's stick, trigger and hat shaping, and how it pauses when a device is lost, are
 * checked with Robolectric. Controller's kind, right-stick axes and face-button swap are checked
 * against built InputDevices and the "controllers" preferences, and the button tables against the
 * default locale. The default Locale is JVM-wide and buttonTablesAndLanguage changes it, so
 * resetLocale restores it after every test.
 */
package org.fenvetra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of InputState, Controller and L10n. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    /**
     * Handed to each Controller.of call; the face-swap checks write their swapFace keys here
     * before building the controllers that read them.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("controllers", Context.MODE_PRIVATE);

    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void axesTriggersAndHat() {
        InputState s = new InputState();
        // Inputs up to 0.18 read as 0, -0.59 reads as -0.5 and 3 is capped at 1.
        assertEquals(-0.5f, s.axis(-0.59f), 1e-4f);
        assertEquals(0f, s.axis(0.18f), 0f);
        assertEquals(1f, s.axis(3f), 0f);
        // The value is placed in min..max on a 0..1 scale: 0 in -1..1 gives (0 - -1) / 2 = 0.5.
        // NaN and an empty range (min equal to max) both give 0.
        assertEquals(0.5f, InputState.normalizeTrigger(0, -1, 1), 0f);
        assertEquals(0f, InputState.normalizeTrigger(Float.NaN, 0, 1), 0f);
        assertEquals(0f, InputState.normalizeTrigger(1, 1, 1), 0f);
        // The LT bit with analog 0 still sets leftTrigger to 1, and an analog right value of 0.5
        // adds the RT bit, so bits and analog values feed each other.
        s.buttonsWithTriggers(InputState.A | InputState.LT, 0f, 0.5f);
        assertEquals(InputState.A | InputState.LT | InputState.RT, s.buttons);
        assertEquals(1f, s.leftTrigger, 0f);
        assertEquals("A LT RT", s.buttonNames());
        // Hat x 0.6 counts as RIGHT and y -0.6 as UP; 0.5 on both axes gives no direction.
        assertEquals(InputState.UP | InputState.RIGHT, InputState.hatButtons(0.6f, -0.6f));
        assertEquals(0, InputState.hatButtons(0.5f, 0.5f));
    }

    @Test
    public void losingADevicePausesAndClearsUntilResume() {
        InputState s = new InputState();
        assertTrue(s.touchVisible());
        // Connecting a pad hides the touch controls. Disconnecting pauses, zeroes the stick and
        // ignores button updates until resume().
        s.connect(true);
        assertFalse(s.touchVisible());
        s.moveX = 1;
        s.connect(false);
        assertTrue(s.paused);
        assertEquals(0f, s.moveX, 0f);
        s.buttonsWithTriggers(InputState.A, 1, 1);
        assertEquals(0, s.buttons);
        s.resume();
        s.buttonsWithTriggers(InputState.A, 0, 0);
        assertEquals(InputState.A, s.buttons);
    }

    /**
     * Every given axis gets a -1..1 range, so Controller.of sees exactly these axes on a joystick
     * with id 3 and product 1.
     */
    private static InputDevice device(int vendor, int... axes) {
        InputDevice.Builder b = new InputDevice.Builder().setId(3).setVendorId(vendor).setProductId(1)
            .setSources(InputDevice.SOURCE_JOYSTICK);
        for (int a : axes) b.addMotionRange(a, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        return b.build();
    }

    @Test
    public void controllerKindAxesAndFaceSwap() {
        // Vendor 0x045E with RX/RY gives Kind.XBOX, right X on RX. Vendor 0x054C gives
        // Kind.PLAYSTATION with right Y on RZ, and an LTRIGGER range marks analog triggers. A null
        // device still gets Z as right X.
        Controller rx = Controller.of(device(0x045E, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_RX, MotionEvent.AXIS_RY), prefs);
        assertEquals(Controller.Kind.XBOX, rx.kind);
        assertEquals(MotionEvent.AXIS_RX, rx.rightX);
        Controller z = Controller.of(device(0x054C, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_RX, MotionEvent.AXIS_RY, MotionEvent.AXIS_LTRIGGER), prefs);
        assertEquals(Controller.Kind.PLAYSTATION, z.kind);
        assertEquals(MotionEvent.AXIS_RZ, z.rightY);
        assertTrue(z.analogTriggers);
        assertEquals(MotionEvent.AXIS_Z, Controller.of(null, prefs).rightX);

        // The per-device key is vendor:product in four lowercase hex digits each. With it set, A
        // maps to B and Y to X, while L1 passes through.
        prefs.edit().putBoolean("swapFace.057e:0001", true).putBoolean("swapFaceAll", false).commit();
        Controller nintendo = Controller.of(device(0x057E), prefs);
        assertEquals("057e:0001", nintendo.key);
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, nintendo.remap(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, nintendo.remap(KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(KeyEvent.KEYCODE_BUTTON_L1, nintendo.remap(KeyEvent.KEYCODE_BUTTON_L1));
        // Only Nintendo pads swap, whatever the prefs say.
        prefs.edit().putBoolean("swapFaceAll", true).commit();
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, Controller.of(device(0x1234), prefs).remap(KeyEvent.KEYCODE_BUTTON_A));
        // A device whose only source is SOURCE_CLASS_JOYSTICK is not a gamepad.
        assertFalse(Controller.isGamepad(new InputDevice.Builder().setId(4)
            .setSources(InputDevice.SOURCE_CLASS_JOYSTICK).build()));
    }

    @Test
    public void buttonTablesAndLanguage() {
        Locale.setDefault(Locale.US);
        assertEquals("✕ Cross", Controller.table(Controller.Kind.PLAYSTATION)[0][1]);
        assertEquals("ZL / ZR", Controller.table(Controller.Kind.NINTENDO)[5][1]);
        assertEquals(9, Controller.table(Controller.Kind.OTHER).length);
        // ru, be and uk all give the same Russian label; substring(2) drops the symbol and space
        // in front of it.
        for (String lang : new String[]{"ru", "be", "uk"}) {
            Locale.setDefault(new Locale(lang));
            assertEquals(lang, "Крест", Controller.table(Controller.Kind.PLAYSTATION)[0][1].substring(2));
        }
        // Under any other language, German here, L10n.t returns its second argument.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("en", L10n.t("ru", "en"));
    }
}
