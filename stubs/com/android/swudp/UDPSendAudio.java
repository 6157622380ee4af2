package com.android.swudp;

/**
 * Stand-in for a vendor audio sender that UDPSendAudioDataThread creates but never calls.
 */
public class UDPSendAudio {
}
