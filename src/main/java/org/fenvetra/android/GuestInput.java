/*
 * Collects gamepad, keyboard and on-screen touch input into one shared state and streams it as UDP
 * datagrams to a listener on the loopback address. The synchronized setters (button, touchStick,
 * touchTrigger, triggerKey, motion) all write the same fields under the object lock. After start,
 * a background thread sends an identity datagram and then a 32-byte input datagram every 40 ms,
 * and packet merges the physical, key and touch sources at send time. stop clears the state and
 * interrupts the thread, which then sends one last datagram with buttons, axes and triggers
 * zeroed.
 */
package org.fenvetra.android;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class GuestInput {
    private static final int PLAYER_MAGIC = 0x4d455031;
    private static final int MAGIC = 0x4d454931;
    /**
     * Physical stick values in the order left X, left Y, right X, right Y, written by motion after
     * the deadzone is applied.
     */
    private final short[] axes = new short[4];
    /**
     * Touch stick values in the same order; each one is sent only while the matching physical axis
     * is zero.
     */
    private final short[] touchAxes = new short[4];
    private long localPlayer;
    private int sequence;
    private int keys;
    private int touch;
    /**
     * Bits of touch buttons pressed since the last send, so a tap that is released before the next
     * 40 ms packet is still reported once.
     */
    private int touchLatch;
    private int hat;
    private int lt;
    private int rt;
    private int keyLt;
    private int keyRt;
    private int touchLt;
    private int touchRt;
    private boolean rtLatch;
    private boolean ltLatch;
    /**
     * Read by the sender thread without the lock, so it is volatile.
     */
    private volatile boolean active;
    /**
     * The current sender thread; a loop whose thread is no longer this one stops at its next
     * check.
     */
    private Thread sender;

    synchronized void player(long id) {
        localPlayer = id;
    }

    /**
     * Touch and physical presses live in separate masks, so releasing a touch button does not
     * cancel the same bit held on a pad or keyboard.
     */
    synchronized void button(int mask, boolean down, boolean touchButton) {
        if (touchButton) {
            if (down) {
                touch |= mask;
                touchLatch |= mask;
            } else {
                touch &= ~mask;
            }
        } else {
            keys = down ? keys | mask : keys & ~mask;
        }
    }

    synchronized void touchStick(float moveX, float moveY) {
        // Y is negated, so moveY of -1 is sent as +32767.
        touchAxes[0] = full(moveX); touchAxes[1] = full(-moveY);
    }

    synchronized void touchRightStick(float x, float y) {
        touchAxes[2] = full(x); touchAxes[3] = full(-y);
    }

    synchronized void touchTrigger(boolean left, boolean down) {
        if (left) { touchLt = down ? 255 : 0; if (down) ltLatch = true; }
        else { touchRt = down ? 255 : 0; if (down) rtLatch = true; }
    }

    /**
     * Returns {buttons including latched taps, left trigger, right trigger, four touch axes}; it
     * clears the same latches as packet, so a tap taken here does not reach the next datagram.
     */
    synchronized int[] takeTouch() {
        int[] result = new int[] { touch | touchLatch,
            ltLatch ? 255 : touchLt, rtLatch ? 255 : touchRt, touchAxes[0], touchAxes[1], touchAxes[2], touchAxes[3] };
        ltLatch = false; rtLatch = false; touchLatch = 0; return result;
    }

    /**
     * The sequence number and player id are kept.
     */
    synchronized void clear() {
        touch = 0; keys = 0; hat = 0; touchLatch = 0; touchRt = 0; touchLt = 0; keyRt = 0; keyLt = 0; rt = 0; lt = 0; ltLatch = false; rtLatch = false;
        Arrays.fill(axes, (short) 0);
        Arrays.fill(touchAxes, (short) 0);
    }
    void start() { active = true; sender = new Thread(this::sendLoop, "guest-input"); sender.start(); }
    /**
     * State is cleared before the interrupt, and the loop also ends at its next check because
     * active is false.
     */
    void stop() { active = false; clear(); if (sender != null) sender.interrupt(); }

    private static short full(float value) {
        // Clamps to [-1, 1] and scales, so 0.5 gives 16384 and NaN gives 0.
        if (!Float.isFinite(value)) return 0;
        return (short) Math.round(Math.max(-1f, Math.min(1f, value)) * Short.MAX_VALUE);
    }

    /**
     * Layout, big-endian: magic, sequence, active flag, button mask, four 16-bit axes, left and
     * right trigger bytes, then six zero bytes.
     */
    private synchronized byte[] packet(boolean active) {
        short[] mixed = new short[4];
        for (int i = 0; i < 4; i++) mixed[i] = axes[i] != 0 ? axes[i] : touchAxes[i];
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
        // The sequence goes up on every call, including the final neutral one; the first datagram
        // carries 1.
        buffer.putInt(MAGIC).putInt(++sequence).putInt(active ? 1 : 0)
            .putInt(active ? keys | touch | touchLatch | hat : 0);
        for (short axis : mixed) buffer.putShort(active ? axis : 0);
        // Each trigger is the largest of pad, key and touch, and a latched touch press counts as
        // 255.
        buffer.put((byte) (active ? Math.max(Math.max(lt, keyLt), ltLatch ? 255 : touchLt) : 0))
            .put((byte) (active ? Math.max(Math.max(rt, keyRt), rtLatch ? 255 : touchRt) : 0));
        // Latches are cleared only after an active send, so the neutral datagram does not consume
        // a pending tap.
        if (active) { touchLatch = 0; rtLatch = false; ltLatch = false; }
        return buffer.array();
    }

    private synchronized byte[] playerPacket() {
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
        // Magic, a zero int, the 8-byte player id, a six-character tag, and ten zero bytes.
        b.putInt(PLAYER_MAGIC).putInt(0).putLong(localPlayer).put(new byte[] { 'R', 'u', 'n', 'n', 'e', 'r' });
        return b.array();
    }

    private void sendLoop() {
        Thread self = Thread.currentThread();
        // An IOException from opening the socket, resolving the address or any send, including the
        // final one, ends the thread without retry.
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName("127.0.0.1");
            try {
                while (active && sender == self) {
                    byte[] identity = playerPacket();
                    socket.send(new DatagramPacket(identity, identity.length, address, 38762));
                    byte[] payload = packet(true);
                    socket.send(new DatagramPacket(payload, payload.length, address, 38762)); Thread.sleep(40);
                }
            } catch (InterruptedException interrupted) {
                // Stopped; the neutral packet below releases all inputs.
            } finally {
                // Runs both on interrupt and when the loop exits normally, so the listener always
                // gets a zeroed state after the last active datagram.
                byte[] released = packet(false); socket.send(new DatagramPacket(released, released.length, address, 38762));
            }
        } catch (IOException unavailable) {
            // Socket unavailable; stop sending.
        }
    }

    // Button bits of the guest packet (XInput layout).
    static int keyBit(int keyCode) {
        // Unmapped keys give 0, so callers can OR the result in without effect; Enter, Space and
        // Escape share bits with Start, A and B.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0x0001;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x0002;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x0004;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x0008;
            case KeyEvent.KEYCODE_BUTTON_START: case KeyEvent.KEYCODE_ENTER: return 0x0010;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 0x0020;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 0x0040;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 0x0080;
            case KeyEvent.KEYCODE_BUTTON_L1: return 0x0100;
            case KeyEvent.KEYCODE_BUTTON_R1: return 0x0200;
            case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_SPACE: return 0x1000;
            case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_ESCAPE: return 0x2000;
            case KeyEvent.KEYCODE_BUTTON_X: return 0x4000;
            case KeyEvent.KEYCODE_BUTTON_Y: return 0x8000;
            default: return 0;
        }
    }

    private static short axis(float value) {
        if (!Float.isFinite(value)) return 0;
        float magnitude = Math.abs(value);
        if (magnitude < 0.18f) return 0;
        // Values below 0.18 are dropped and the rest is rescaled to the full range, so 0.59 gives
        // 0.5 and then 16384.
        return (short) Math.round(Math.copySign(Math.min(1f, (magnitude - 0.18f) / 0.82f), value) * Short.MAX_VALUE);
    }

    private static int trigger(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null ? null : device.getMotionRange(axis, event.getSource());
        // Scales the device's own range to 0..255, so 0.5 in a 0..1 range gives 128; with no
        // device or range the result is 0.
        return range == null ? 0 : Math.round(InputState.normalizeTrigger(event.getAxisValue(axis), range.getMin(), range.getMax()) * 255f);
    }

    synchronized void triggerKey(boolean left, boolean down) { if (left) keyLt = down ? 255 : 0; else keyRt = down ? 255 : 0; }
    static boolean isTriggerKey(int key) { return key == KeyEvent.KEYCODE_BUTTON_L2 || key == KeyEvent.KEYCODE_BUTTON_R2; }

    /**
     * Uses Z and RZ for the right stick; the overload lets callers pass other axes.
     */
    synchronized boolean motion(MotionEvent event) { return motion(event, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ); }
    synchronized boolean motion(MotionEvent event, int rxAxis, int ryAxis) {
        // Anything other than a joystick move is left to the caller and changes no state.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getAction() != MotionEvent.ACTION_MOVE)
            return false;
        axes[0] = axis(event.getAxisValue(MotionEvent.AXIS_X));
        axes[1] = axis(-event.getAxisValue(MotionEvent.AXIS_Y));
        axes[2] = axis(event.getAxisValue(rxAxis));
        axes[3] = axis(-event.getAxisValue(ryAxis));
        float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X), hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Uses the same bits as the D-pad in keyBit, so hx = -1, hy = 1 gives 0x0004 | 0x0002 =
        // 0x0006.
        hat = (hx < -.5f ? 0x0004 : hx > .5f ? 0x0008 : 0) | (hy < -.5f ? 0x0001 : hy > .5f ? 0x0002 : 0);
        // Pads may report the left trigger as LTRIGGER or BRAKE, so the larger reading is used.
        lt = Math.max(trigger(event, MotionEvent.AXIS_LTRIGGER), trigger(event, MotionEvent.AXIS_BRAKE));
        rt = Math.max(trigger(event, MotionEvent.AXIS_RTRIGGER), trigger(event, MotionEvent.AXIS_GAS));
        return true;
    }
}
