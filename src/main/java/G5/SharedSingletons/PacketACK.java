/*
 * Tracks sent packets until they are acknowledged, re-queues the ones that stall, and adapts the
 * maximum payload length to the observed loss. Senders register each transmission with addPacket,
 * which creates or updates a waiting entry keyed by packet ID, fragment ID and destination, and
 * processReceivedAck drops entries when an acknowledgement arrives. A one-second timer collects
 * entries idle for at least PACKET_ACK_MAX_WAIT_TIME, flags them and feeds them back into the
 * shared receiver-processing queues. A sixty-second timer turns the sent and lost counters into a
 * payload-length change. Shared must already be initialized before the first getInstance call,
 * since the constructor reads its queues.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketHeader;
import G5.Util.Util;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PacketACK
{
    private static PacketACK instance = null;

    /**
     * A new entry starts at try count 0, so a packet can be re-registered three times before the
     * fourth attempt makes addPacket drop the entry and throw.
     */
    public static final int PACKET_ACK_MAX_TRY = 3;
    /**
     * Minimum gap, as measured by Util.getTimestampDifference, between an entry's last send and
     * its selection for retransmission.
     */
    public static final int PACKET_ACK_MAX_WAIT_TIME = 10;
    private static final int PACKET_ACK_TIMER_PERIOD = 1 /* in seconds */;
    private static final int PACKET_ADAPTIVE_FRAG_TIMER_PERIOD = 60 /* in seconds */;
    private static final double PACKET_ADAPTIVE_FRAG_STEP = 0.1;
    /**
     * Compared with a strict greater-than, so a loss rate of exactly 0.1 still lets the payload
     * grow.
     */
    private static final double PACKET_LOST_RATE_THRESHOLD = 0.1;

    /**
     * References to the shared receiver queues, copied once in the constructor; stalled packets
     * are re-queued here rather than sent directly.
     */
    private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
    private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

    /**
     * Static, but every method that touches it is synchronized on the singleton instance, which is
     * the lock that guards it.
     */
    private static final LinkedList<PacketACKEntry> packetWaitingACK = new LinkedList<PacketACKEntry>();

    /**
     * One thread runs both periodic tasks, so a slow run of either delays the other rather than
     * overlapping it.
     */
    private ScheduledExecutorService scheduledExecService = Executors.newSingleThreadScheduledExecutor();

    private static int packetLostCount = 0;
    private static int packetSentCount = 0;

    protected PacketACK()
    {
        // Shared.getInstance() returns null until the eleven-argument overload has run, so Shared
        // must be created first.
        Shared shared = Shared.getInstance();
        this.queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
        this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;

        scheduledExecService.scheduleAtFixedRate(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Packets come back already flagged as retransmitted, so each stalled entry is
                    // re-queued at most once until addPacket clears the flag again.
                    Packet[] packets = getUnacknowledgedPackets();

                    for (Packet packet : packets)
                    {
                        switch (packet.getHeader().getPacketType())
                        {
                            case DATA_PRIORITY:
                            {
                                PacketACK.this.queueReceiverProcessing_Priority.offer(packet);
                                break;
                            }

                            case DATA_NORMAL:
                            {
                                PacketACK.this.queueReceiverProcessing_Normal.offer(packet);
                                break;
                            }

                            // Other packet types are flagged but not re-queued; they stay in the
                            // waiting list until acknowledged or re-registered.
                            default:
                            {
                                break;
                            }
                        }
                    }
                }
            },
            0,
            PACKET_ACK_TIMER_PERIOD,
            TimeUnit.SECONDS);

        // Both tasks start with zero delay, so the first adaptation runs right after construction
        // with no sends, reads a loss rate of 0 and grows the limit by one, up to the cap.
        scheduledExecService.scheduleAtFixedRate(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Example: 3 lost of 20 sent gives 0.15, which is above the 0.1 threshold, so
                    // the payload shrinks. No sends counts as zero loss. The counters are read and
                    // reset under the lock that addPacket increments them under.
                    synchronized (PacketACK.this)
                    {
                        double lostRate = packetSentCount > 0 ? (double)packetLostCount / packetSentCount : 0;

                        PacketHeader.setPacketPayloadMaxLength(
                            updatePayloadMaxLength(
                                PacketHeader.getPacketPayloadMaxLength(),
                                lostRate));

                        packetLostCount = 0;
                        packetSentCount = 0;
                    }
                }
            },
            0,
            PACKET_ADAPTIVE_FRAG_TIMER_PERIOD,
            TimeUnit.SECONDS);
    }

    public synchronized static PacketACK getInstance()
    {
        if (instance == null)
        {
            instance = new PacketACK();
        }

        return instance;
    }

    /**
     * Moves the limit one unit per call: with a current limit of 50, a loss rate of 0.15 gives 49
     * and a rate of 0.05 gives 51, and the result stays between 1 and
     * PacketHeader.PAYLOAD_LENGTH_MAX_VALUE.
     */
    private static int updatePayloadMaxLength(int currPayloadMaxLength, double lostRate)
    {
        // floor(1 + 0.1) is 1.
        int payloadLengthStep = (int)Math.floor(1 + PACKET_ADAPTIVE_FRAG_STEP);
        int newPayloadMaxLength;

        if (lostRate > PACKET_LOST_RATE_THRESHOLD)
        {
            newPayloadMaxLength = Math.max(currPayloadMaxLength - payloadLengthStep, 1);
        }
        else
        {
            newPayloadMaxLength = Math.min(currPayloadMaxLength + payloadLengthStep, PacketHeader.PAYLOAD_LENGTH_MAX_VALUE);
        }

        return newPayloadMaxLength;
    }

    private synchronized Packet[] getUnacknowledgedPackets()
    {
        LinkedList<Packet> packets = new LinkedList<Packet>();
        int currentTimestamp = Util.getCurrentTimestamp();

        for (PacketACKEntry tmp : packetWaitingACK)
        {
            if (Util.getTimestampDifference(currentTimestamp, tmp.getLastTimestamp()) >= PACKET_ACK_MAX_WAIT_TIME)
            {
                // Flagged entries are skipped but not removed; only an acknowledgement or
                // addPacket exceeding the try limit removes them.
                if (!tmp.isPacketRetransmitted())
                {
                    tmp.setPacketRetransmitted(true);
                    // The CRC is recomputed because the header just changed; the stored entry
                    // holds this same Packet object, so it sees the change too.
                    tmp.getPacket().getHeader().setNextHopAddress(Address.NULL_ADDRESS);
                    tmp.getPacket().calculateCRC();
                    packets.add(tmp.getPacket());
                }
            }
        }

        return packets.toArray(new Packet[packets.size()]);
    }

    /**
     * True when the packet matches, on packet ID, fragment ID and destination, an entry the timer
     * has flagged and that has not since been re-registered.
     */
    public synchronized boolean isRetransmissionPacket(Packet packet)
    {
        PacketHeader packetHeader = packet.getHeader();

        for (PacketACKEntry tmp : packetWaitingACK)
        {
            if (!tmp.isPacketRetransmitted())
            {
                continue;
            }

            PacketHeader tmpHeader = tmp.getPacket().getHeader();

            if (tmpHeader.getPacketID() != packetHeader.getPacketID()
                || tmpHeader.getFragmentID() != packetHeader.getFragmentID()
                || !tmpHeader.getDestinationAddress().equals(packetHeader.getDestinationAddress()))
            {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * A repeat of a known packet bumps its try count, refreshes its timestamp, clears the flag and
     * counts as both sent and lost; an unknown packet gets a new entry and counts only as sent.
     */
    public synchronized void addPacket(Packet packet) throws IllegalArgumentException
    {
        PacketHeader packetHeader = packet.getHeader();
        int currentTimestamp = Util.getCurrentTimestamp();

        for (int i = 0; i < packetWaitingACK.size(); ++i)
        {
            PacketACKEntry tmp = packetWaitingACK.get(i);
            PacketHeader tmpHeader = tmp.getPacket().getHeader();

            if (tmpHeader.getPacketID() == packetHeader.getPacketID()
                && tmpHeader.getFragmentID() == packetHeader.getFragmentID()
                && tmpHeader.getDestinationAddress().equals(packetHeader.getDestinationAddress()))
            {
                // setTryCount throws before any field changes, e.g. going from 3 to 4; the entry
                // is then dropped, counted as lost but not sent, and the exception reaches the
                // caller.
                try
                {
                    tmp.setTryCount(tmp.getTryCount() + 1);
                    tmp.setLastTimestamp(currentTimestamp);
                    tmp.setPacketRetransmitted(false);

                    packetSentCount++;
                    packetLostCount++;
                    return;
                }
                catch (IllegalArgumentException ex)
                {
                    packetWaitingACK.remove(i);

                    packetLostCount++;
                    throw ex;
                }
            }
        }

        packetWaitingACK.add(new PacketACKEntry(packet, currentTimestamp));
        packetSentCount++;
    }

    /**
     * Matches on packet and fragment ID only, not destination, so every waiting entry with those
     * IDs is removed; i-- keeps the index on the element that shifts into the freed slot.
     */
    public synchronized void processReceivedAck(byte packetID, byte fragmentID)
    {
        for (int i = 0; i < packetWaitingACK.size(); ++i)
        {
            PacketACKEntry tmp = packetWaitingACK.get(i);
            PacketHeader header = tmp.getPacket().getHeader();

            if (header.getPacketID() == Util.byteToInt(packetID) && header.getFragmentID() == fragmentID)
            {
                packetWaitingACK.remove(i--);
            }
        }
    }

    /**
     * Per-packet retransmission state; its accessors lock the entry itself, while list membership
     * is guarded by the outer instance.
     */
    private class PacketACKEntry
    {
        private Packet packet;
        private int tryCount;
        private int lastTimestamp;
        private boolean packetRetransmitted;

        public PacketACKEntry(Packet packet, int lastTimestamp)
        {
            this.setTryCount(0);
            this.setLastTimestamp(lastTimestamp);
            this.setPacket(packet);
            this.setPacketRetransmitted(false);
        }

        public synchronized Packet getPacket()
        {
            return packet;
        }

        public synchronized int getTryCount()
        {
            return tryCount;
        }

        public synchronized int getLastTimestamp()
        {
            return lastTimestamp;
        }

        public synchronized boolean isPacketRetransmitted()
        {
            return packetRetransmitted;
        }

        public synchronized void setPacket(Packet packet)
        {
            this.packet = packet;
        }

        public synchronized void setTryCount(int tryCount) throws IllegalArgumentException
        {
            // Allowed range is 0 to PACKET_ACK_MAX_TRY inclusive; the field keeps its old value
            // when the check fails.
            if (tryCount < 0 || tryCount > PACKET_ACK_MAX_TRY)
            {
                throw new IllegalArgumentException("Invalid number of ACK retransmission count.");
            }

            this.tryCount = tryCount;
        }

        public synchronized void setLastTimestamp(int lastTimestamp)
        {
            this.lastTimestamp = lastTimestamp;
        }

        public synchronized void setPacketRetransmitted(boolean packetRetransmitted)
        {
            this.packetRetransmitted = packetRetransmitted;
        }
    }
}
