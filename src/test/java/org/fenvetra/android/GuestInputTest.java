package org.fenvetra.android;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Guest input packets, received on the loopback port the game listens on. */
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
