/*
 * Describes one input device for the game: which right-stick axes to read, whether it reports
 * analog trigger axes, its vendor kind, and whether face-button codes are swapped. Controller.of
 * builds an immutable instance from an InputDevice plus SharedPreferences, using kind() and key()
 * along the way. remap then rewrites key codes per event, and table() gives the caption rows shown
 * for a kind.
 */
package org.fenvetra.android;

import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class Controller {
    enum Kind { XBOX, PLAYSTATION, NINTENDO, OTHER }

    final Kind kind;
    /**
     * vendor:product string from key(), or empty for a null device; it is the suffix of the
     * per-controller "swapFace." preference.
     */
    final String key;
    /**
     * rightX and rightY hold MotionEvent axis constants, either AXIS_Z/AXIS_RZ or AXIS_RX/AXIS_RY,
     * as chosen in of().
     */
    final int rightX;
    final int rightY;
    /** Nintendo face buttons: physical X(left)<->Y(top), A(right)<->B(bottom) swapped */
    final boolean swapFace;
    /** Device reports analog trigger axes (LTRIGGER or BRAKE) */
    final boolean analogTriggers;

    private Controller(Kind kind, String key, int rightX, int rightY, boolean swapFace,
                       boolean analogTriggers) {
        this.kind = kind;
        this.key = key;
        this.rightX = rightX;
        this.rightY = rightY;
        this.swapFace = swapFace;
        this.analogTriggers = analogTriggers;
    }

    /**
     * Classifies by vendor id alone, so every product of one vendor gets the same kind, and any
     * unlisted vendor becomes OTHER.
     */
    static Kind kind(InputDevice d) {
        switch (d.getVendorId()) {
            case 0x045E: return Kind.XBOX;
            case 0x054C: return Kind.PLAYSTATION;
            case 0x057E: return Kind.NINTENDO;
            default: return Kind.OTHER;
        }
    }

    static boolean isGamepad(InputDevice d) {
        int s = d.getSources();
        // Each mask is compared for equality rather than nonzero, because Android source constants
        // are multi-bit and share class bits; SOURCE_KEYBOARD and SOURCE_GAMEPAD share the button
        // class bit, so a nonzero test would accept keyboards.
        return (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /** Stable vendor:product key for per-controller preferences. */
    static String key(InputDevice d) {
        // Zero-padded lowercase hex, e.g. vendor 0x1 and product 0x2AB give "0001:02ab".
        return String.format("%04x:%04x", d.getVendorId(), d.getProductId());
    }

    static Controller of(InputDevice d, SharedPreferences prefs) {
        // A null device still yields a usable instance: OTHER kind, empty key, Z/RZ axes, no swap,
        // no analog triggers.
        if (d == null) return new Controller(Kind.OTHER, "", MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, false, false);
        boolean primary = d.getMotionRange(MotionEvent.AXIS_Z) != null
                && d.getMotionRange(MotionEvent.AXIS_RZ) != null;
        boolean alt = d.getMotionRange(MotionEvent.AXIS_RX) != null
                && d.getMotionRange(MotionEvent.AXIS_RY) != null;
        boolean analogTriggers = d.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
                || d.getMotionRange(MotionEvent.AXIS_BRAKE) != null;
        // RX/RY wins only when both are present and Z/RZ plus trigger axes do not form a full set.
        // Example: a device with Z, RZ, RX, RY and LTRIGGER gives primary and analogTriggers true,
        // so useAlt is false and Z/RZ is used; the same device without LTRIGGER and BRAKE gives
        // useAlt true and RX/RY.
        boolean useAlt = alt && !(primary && analogTriggers);
        String k = key(d);
        Kind kind = kind(d);
        // Only the NINTENDO kind can swap; either the per-device key or the global "swapFaceAll"
        // turns it on, and both default to false.
        boolean swap = kind == Kind.NINTENDO && (prefs.getBoolean("swapFace." + k, false)
                || prefs.getBoolean("swapFaceAll", false));
        return new Controller(kind, k,
                useAlt ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z,
                useAlt ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ,
                swap, analogTriggers);
    }

    /** Swap physical A/B and X/Y so captions match the printed face buttons. */
    int remap(int keyCode) {
        if (!swapFace) return keyCode;
        // The mapping is its own inverse, so applying remap twice returns the original code.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_B: return KeyEvent.KEYCODE_BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_X: return KeyEvent.KEYCODE_BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_Y: return KeyEvent.KEYCODE_BUTTON_X;
            default: return keyCode;
        }
    }

    // { Xbox-style name, name on this controller }
    static String[][] table(Kind kind) {
        // Each row pairs the caption in the first column with the name used on the device; L10n.t
        // receives a Russian and an English variant of each caption.
        if (kind == Kind.PLAYSTATION) {
            return new String[][]{
                    {"A", L10n.t("✕ Крест", "✕ Cross")},
                    {"B", L10n.t("○ Круг", "○ Circle")},
                    {"X", L10n.t("□ Квадрат", "□ Square")},
                    {"Y", L10n.t("△ Треугольник", "△ Triangle")},
                    {"LB / RB", "L1 / R1"},
                    {"LT / RT", "L2 / R2"},
                    {"Back (View)", "Share / Create"},
                    {"Start (Menu)", "Options"},
                    {L10n.t("Нажатие стиков", "Stick click"), "L3 / R3"}
            };
        }
        // Every kind other than PLAYSTATION, including XBOX and OTHER, gets this table, whose rows
        // list A/B and X/Y exchanged, matching the swap remap performs.
        return new String[][]{
                {L10n.t("A (нижняя)", "A (bottom)"), L10n.t("B (нижняя)", "B (bottom)")},
                {L10n.t("B (правая)", "B (right)"), L10n.t("A (правая)", "A (right)")},
                {L10n.t("X (левая)", "X (left)"), L10n.t("Y (левая)", "Y (left)")},
                {L10n.t("Y (верхняя)", "Y (top)"), L10n.t("X (верхняя)", "X (top)")},
                {"LB / RB", "L / R"},
                {"LT / RT", "ZL / ZR"},
                {"Back (View)", "−"},
                {"Start (Menu)", "+"},
                {L10n.t("Нажатие стиков", "Stick click"), "L3 / R3"}
        };
    }
}
