/*
 * Drives TouchPad with synthetic touches on an 800 by 400 layout and checks the exact callbacks it
 * makes, which the anonymous Actions logs as strings in calls. Each test builds a fresh pad from
 * the shared preferences and touches points given as fractions of W and H, so both the order and
 * the count of logged events matter.
 */
package org.fenvetra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** TouchPad's layout editor and its touch rules, with a recording Actions. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {
    private static final int W = 800, H = 400;
    /**
     * Every callback is logged here in call order, and tests read it by index, so one extra event
     * shifts every later index.
     */
    private final List<String> calls = new ArrayList<>();
    private final TouchPad.Actions record = new TouchPad.Actions() {
        @Override public void onKey(int vk, int utf, boolean e0, boolean pressed) { calls.add("key " + vk + " " + pressed); }
        @Override public void onMouseDelta(int dx, int dy, int wheel) { calls.add("delta " + dx + " " + dy + " " + wheel); }
        @Override public void onMouseButton(int button, boolean pressed, int x, int y) { calls.add("button " + button + " " + pressed + " " + x + " " + y); }
        @Override public void onMouseMove(int x, int y) { calls.add("move " + x + " " + y); }
        @Override public void onOpenControlsMenu() { calls.add("menu"); }
        @Override public void onEditSelectionChanged(String name, float scale) { calls.add("selected " + name + " " + scale); }
    };
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("singularity", Context.MODE_PRIVATE);
    }

    private TouchPad pad() {
        TouchPad pad = new TouchPad(RuntimeEnvironment.getApplication(), record);
        // Preferences are loaded before layout, and layout sets the 800x400 frame that the tests'
        // fractional touch points are measured against.
        pad.loadPrefs(prefs);
        pad.layout(0, 0, W, H);
        return pad;
    }

    private static void touch(TouchPad pad, int action, float x, float y) {
        pad.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(TouchPad pad, float x, float y) {
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void editorResetMovesControlsHomeWithoutStoringThem() {
        prefs.edit().putFloat("tp.jump.x", 0.5f).putFloat("tp.jump.y", 0.5f).commit();
        TouchPad pad = pad();
        // The jump control was stored at the centre, yet after the reset a tap at its home spot
        // presses and releases key 32, and the stored 0.5 stays.
        pad.resetLayout(null, false);
        tap(pad, W * 0.94f, H * 0.52f);
        assertEquals(List.of("key 32 true", "key 32 false"), calls);
        assertEquals(0.5f, prefs.getFloat("tp.jump.x", 0), 0);
    }

    @Test
    public void scaleStaysWithinBoundsAndEditModeTouchesDoNotPlay() {
        TouchPad pad = pad();
        // Nothing is selected yet, so this logs nothing, and entry 0 is the selection made by the
        // edit-mode tap.
        pad.adjustSelectedScale(1f);
        pad.setEditMode(true);
        tap(pad, W * 0.84f, H * 0.72f);
        // Forty steps of 0.05 would take 1.0 to 3.0, but the scale stops at 2.0 while each step is
        // still reported; -10 then stops at 0.5, giving 1 + 40 + 1 = 42 entries with no key or
        // button events.
        for (int i = 0; i < 40; i++) pad.adjustSelectedScale(0.05f);
        pad.adjustSelectedScale(-10f);
        assertEquals(List.of("selected Fire 1.0", "selected Fire 2.0", "selected Fire 0.5"),
            List.of(calls.get(0), calls.get(40), calls.get(41)));
        assertEquals(42, calls.size());
    }

    @Test
    public void tapOnFreeScreenClicksThereAndButtonsUseTheLastCursor() {
        TouchPad pad = pad();
        // A free tap moves the cursor first: 400/800*65536 = 32768 and 100/400*65536 = 16384, then
        // button 0 clicks there.
        tap(pad, W / 2f, H / 4f);
        // This control clicks at the last cursor position without a new move, while the one at
        // 0.40H sends a single wheel delta of -120.
        touch(pad, MotionEvent.ACTION_DOWN, W * 0.84f, H * 0.72f);
        touch(pad, MotionEvent.ACTION_UP, W * 0.84f, H * 0.72f);
        tap(pad, W * 0.84f, H * 0.40f);
        assertEquals(List.of("move 32768 16384", "button 0 true 32768 16384", "button 0 false 32768 16384",
            "button 0 true 32768 16384", "button 0 false 32768 16384", "delta 0 0 -120"), calls);
    }

    @Test
    public void stickHoldsDiagonalKeysAndReleasesOnlyWhatChanged() {
        TouchPad pad = pad();
        float cx = W * 0.15f, cy = H * 0.70f;
        // Starting up-left of the centre holds 87 then 65, moving straight up releases only 65,
        // and releaseAll lets go of the 87 still held.
        touch(pad, MotionEvent.ACTION_DOWN, cx - 40, cy - 40);
        touch(pad, MotionEvent.ACTION_MOVE, cx, cy - 50);
        pad.releaseAll();
        assertEquals(List.of("key 87 true", "key 65 true", "key 65 false", "key 87 false"), calls);
    }
}
