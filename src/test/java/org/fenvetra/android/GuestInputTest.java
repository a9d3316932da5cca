package org.fenvetra.android;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guest input packets, received on the loopback port the game listens on. */
@RunWith(RobolectricTestRunner.class)
public class GuestInputTest {
    private static final int MAGIC = 0x4d454931, PLAYER_MAGIC = 0x4d455031;

    @Test
    public void sendsIdentityAndInputThenANeutralPacketOnStop() throws Exception {
        try (DatagramSocket rx = new DatagramSocket(38762, InetAddress.getLoopbackAddress())) {
            rx.setSoTimeout(2000);
            GuestInput in = new GuestInput();
            in.player(0x1122334455667788L);
            in.button(0x1000, true, false);
            in.touchStick(0.5f, -1f);
            in.touchTrigger(false, true);
            in.touchTrigger(false, false);
            // The left stick inside the deadzone leaves the touch stick's value; the right one past it.
            InputDevice pad = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.setAxisValue(MotionEvent.AXIS_X, 0.15f);
            coords.setAxisValue(MotionEvent.AXIS_Z, 0.25f);
            coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.5f);
            MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
            shadowOf(stick).setDevice(pad);
            assertTrue(in.motion(stick));
            in.start();

            ByteBuffer identity = null, input = null;
            while (identity == null || input == null) {
                ByteBuffer p = receive(rx);
                if (p.getInt(0) == PLAYER_MAGIC) identity = p;
                if (p.getInt(0) == MAGIC && input == null) input = p;
            }
            assertEquals(0x1122334455667788L, identity.getLong(8));
            assertEquals("Runner", new String(identity.array(), 16, 6, "US-ASCII"));
            assertEquals(1, input.getInt(8));
            assertEquals(0x1000, input.getInt(12));
            assertEquals(16384, input.getShort(16));
            assertEquals(32767, input.getShort(18));
            // (0.25 - 0.18) / 0.82 of full range.
            assertEquals(2797, input.getShort(20));
            assertEquals(128, input.get(24) & 0xFF);
            // The latched right trigger tap still reaches a packet after its release.
            assertEquals((byte) 0xFF, input.get(25));

            in.stop();
            ByteBuffer last;
            int sequence = input.getInt(4);
            do {
                last = receive(rx);
                if (last.getInt(0) == MAGIC) {
                    assertTrue(last.getInt(4) > sequence);
                    sequence = last.getInt(4);
                }
            } while (last.getInt(0) != MAGIC || last.getInt(8) != 0);
            assertEquals(0, last.getInt(12));
            assertEquals(0, last.getShort(16));
            assertEquals(0, last.get(25));
        }
    }

    private static ByteBuffer receive(DatagramSocket rx) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        rx.receive(p);
        assertEquals(32, p.getLength());
        return ByteBuffer.wrap(p.getData(), 0, 32);
    }
}
