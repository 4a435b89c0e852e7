/*
 * Static counters shared by the media thread that feeds them and by the readers that fetch and
 * reset them; every method locks on the class.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * Received and lost counts of the far end's voice packets, lost taken from gaps in the 16-bit
 * sequence numbers. The resets keep the last sequence number, so a gap spanning a reading still
 * counts.
 */
public final class PacketStatistics {
    // as RFC 3550: larger jumps are a restarted stream, small steps back are late packets
    private static final int MAX_DROPOUT = 3000;
    private static final int MAX_MISORDER = 100;

    private static int received;
    private static int lost;
    /**
     * -1 means no packet has arrived yet, so the first packet only sets the base.
     */
    private static int lastSequence = -1;

    private PacketStatistics() {
    }

    public static synchronized void packetReceived(int sequenceNumber) {
        received++;
        // Masks to 16 bits, the range of RTP sequence numbers.
        int sequence = sequenceNumber & 0xFFFF;
        if (lastSequence >= 0) {
            // The gap is modular: after 65535, sequence 2 gives a gap of 2 (packets 0 and 1 lost),
            // while a repeated number gives 65535.
            int gap = (sequence - lastSequence - 1) & 0xFFFF;
            if (gap >= 0xFFFF - MAX_MISORDER) {
                return; // late or repeated: nothing lost, order kept
            }
            // A jump of 3000 or more counts as no loss, but the new number still becomes the base.
            if (gap < MAX_DROPOUT) {
                lost += gap;
            }
        }
        lastSequence = sequence;
    }

    public static synchronized int getReceivedCount() {
        return received;
    }

    public static synchronized int getLostCount() {
        return lost;
    }

    public static synchronized void resetReceivedCount() {
        received = 0;
    }

    public static synchronized void resetLostCount() {
        lost = 0;
    }
}
