/*
 * Feeds PacketUtilities hand-built datagrams and checks that frames join in order. It also checks
 * that a lost packet reports its number and drops the rest of that frame, and that a frame missing
 * packet 0 is dropped until the next frame's packet 0.
 */
package com.RALVELIX.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {
    static byte[] packet(int frame, int index, int count, String piece) {
        byte[] p = new byte[3 + piece.length()];
        // Each header byte is cast down, so 255 is stored as 0xFF and must be read back unsigned
        // to match.
        p[0] = (byte) frame;
        p[1] = (byte) index;
        p[2] = (byte) count;
        System.arraycopy(piece.getBytes(), 0, p, 3, piece.length());
        return p;
    }

    static byte[] put(PacketUtilities utils, byte[] packet) {
        // The zeros past packet.length must not reach the frame, which the exact array comparisons
        // would catch.
        byte[] padded = new byte[1460]; // the listener's buffer, longer than the datagram
        System.arraycopy(packet, 0, padded, 0, packet.length);
        return utils.setPacket(padded, packet.length);
    }

    @Test
    public void joinsAFrameInOrderAndDropsAFrameWithALostPacket() {
        PacketUtilities utils = new PacketUtilities();
        assertNull(put(utils, packet(255, 0, 3, "ab")));
        assertNull(put(utils, packet(255, 1, 3, "cd")));
        assertArrayEquals("abcde".getBytes(), put(utils, packet(255, 2, 3, "e")));

        assertNull(put(utils, packet(0, 0, 3, "fg")));
        // Frame 0 expected packet 1 but received 2, so setPacket returns {1} and ignores the rest
        // of frame 0.
        assertArrayEquals(new byte[] { 1 }, put(utils, packet(0, 2, 3, "h")));

        assertNull(put(utils, packet(1, 0, 2, "ij")));
        assertArrayEquals("ijk".getBytes(), put(utils, packet(1, 1, 2, "k")));
    }

    @Test
    public void aFrameWhoseFirstPacketWasLostIsDroppedWhole() {
        PacketUtilities utils = new PacketUtilities();
        // No frame is open (frameNumber is -1), so the frame numbers differ and the missing packet
        // is reported as 0; packet 2 of frame 7 is then dropped.
        assertArrayEquals(new byte[] { 0 }, put(utils, packet(7, 1, 3, "cd")));
        assertNull(put(utils, packet(7, 2, 3, "e")));
        assertArrayEquals("x".getBytes(), put(utils, packet(8, 0, 1, "x")));
    }
}
