package com.RALVELIX.video;

import java.io.ByteArrayOutputStream;

/**
 * Joins the camera's video datagrams into frames. Each datagram holds the frame number (byte 0),
 * the packet's number within the frame (byte 1), the frame's packet count (byte 2) and then a
 * piece of the frame.
 */
public class PacketUtilities {
    private static final int HEADER_LENGTH = 3;
    private boolean type = false;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameNumber = -1;
    private int nextPacket = 0;
    private boolean dropping = false;

    /** true for the SNC7312 chip, false for the SNC7300; both send this layout. */
    public void setType(boolean type) {
        this.type = type;
    }

    /**
     * Returns the whole frame once its last packet is in, null while the frame is incomplete, and
     * a one-byte array holding the missing packet's number when a packet was lost; the rest of
     * that frame is then dropped.
     */
    public byte[] setPacket(byte[] data, int length) {
        int number = data[0] & 0xFF;
        int index = data[1] & 0xFF;
        int count = data[2] & 0xFF;
        if (index == 0) {
            frame.reset();
            frameNumber = number;
            nextPacket = 0;
            dropping = false;
        } else if (dropping && number == frameNumber) {
            return null;
        } else if (number != frameNumber || index != nextPacket) {
            int missing = number == frameNumber ? nextPacket : 0;
            frameNumber = number;
            dropping = true;
            return new byte[] { (byte) missing };
        }
        frame.write(data, HEADER_LENGTH, length - HEADER_LENGTH);
        nextPacket++;
        if (nextPacket < count) {
            return null;
        }
        frameNumber = -1;
        return frame.toByteArray();
    }
}
