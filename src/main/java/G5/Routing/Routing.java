/*
 * Routing decides for each packet handed to it whether it is dropped, consumed or sent on, and
 * returns null in the first two cases. processPacket first asks the routing table to validate the
 * packet. The table is the Android or backend variant, chosen once from the shared node type. A
 * routing packet from another origin, sent to this node or broadcast, is reassembled through
 * PacketsAwaitingFragments and then handled as an ACK or passed to the table. Other routing
 * packets, and all data packets, get a new next hop and CRC. A data packet delivered locally
 * queues an ACK, and one sent by this node is registered with PacketACK.
 */
package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketHeader;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.PacketACK;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Routing {
    private static Routing instance = null;

    /**
     * A reassembled routing payload whose first byte equals this value is handled here as an ACK;
     * every other first byte goes to the routing table.
     */
    public static final byte MSGTYPE_ACK = 3;

    /**
     * An ACK payload is three bytes: index 0 holds the type, index 1 the packet ID and index 2 the
     * fragment ID, as genRoutingACKMessage writes them and processReceivedACKMessage reads them.
     */
    public static final int MSGTYPE_INDEX = 0;
	public static final int MSGTYPE_INDEX__ACK_PACKETID = 1;
	private static final int MSGTYPE_INDEX__ACK_FRAGMENTID = 2;

	/**
	 * This queue is shared with other components, and Routing only adds ACK packets to it.
	 */
	private ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

    private final Address nodeAddress;
    private final RoutingTable routingTable;


    private final PacketACK packetACK = PacketACK.getInstance();
    private final PacketsAwaitingFragments packetsAwaitingFragments
    = PacketsAwaitingFragments.getInstance();

    private Routing(){
		Shared shared = Shared.getInstance();

        // The queue, the address and the node type are read from Shared once, so Shared must hold
        // them before the first getInstance call.
        this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;

        this.nodeAddress = shared.nodeAddress;


        // Any node type other than ANDROID gets the backend table.
        if(shared.nodeType == NodeType.ANDROID) {
            this.routingTable = AndroidRoutingTable.getInstance();
        }
        else {
            this.routingTable = BackendRoutingTable.getInstance();
        }
    }

    /**
     * Lazy singleton: the method is synchronized, so concurrent first calls still build a single
     * instance.
     */
    public static synchronized Routing getInstance() {
        if(instance==null) {
            instance = new Routing();
        }
        return instance;
    }


    /**
     * Example: a ROUTING packet from another node sent to BROADCAST_ADDRESS is consumed and null
     * is returned. The same packet originated by this node is instead forwarded with a new next
     * hop.
     */
    public synchronized Packet processPacket(Packet packet) {

        //Validate the Incoming Packet
        if(!this.routingTable.validatePacket(packet)) {
            // The table defines what makes a packet invalid, and such a packet is dropped without
            // any change.
            return null;
        }

        /**
         *
         * PacketType.ROUTING
         */
        if( packet.getHeader().getPacketType() == PacketType.ROUTING) {

            //A routing packet from another origin, addressed to us or broadcast,
            //is consumed here
            if(!packet.getHeader().getOriginAddress().equals(this.nodeAddress) &&
                    (packet.getHeader().getDestinationAddress().equals(Address.BROADCAST_ADDRESS) ||
                    packet.getHeader().getDestinationAddress().equals(this.nodeAddress))) {
                processRoutingPacket(packet);
                return null;
            }

            //Otherwise it is forwarded to the next hop
            return updateRoutingPacket(packet);
        }
        else /*PacketType.DATA*/ {
            return processDataPacket(packet);
        }

    }


    /*(/////////////////////
    ///PRIVATE METHODS///
     ///////////////////
    *)*/


    // for the packet header
    private synchronized Packet processDataPacket(Packet packet) {

        // Any IllegalArgumentException raised in this block, for example by a table lookup, drops
        // the packet by returning null.
        try {
            Address nextHopAddress = this.routingTable.getNextHopAddress(packet.getHeader().getDestinationAddress());
            packet.getHeader().setNextHopAddress(nextHopAddress);


            //decrease TTL only if the packet is not a retransmission and came from another origin
            if(!this.packetACK.isRetransmissionPacket(packet) && !packet.getHeader().getOriginAddress().equals(this.nodeAddress))
                packet.getHeader().setTTL(packet.getHeader().getTTL()-1);

            // The CRC is computed after the next hop and TTL are written, so it covers the final
            // header.
            packet.calculateCRC();


            // The interface is chosen on the updated packet, after the next hop is set.
            OutputInterface outputInterface = this.routingTable.getOutputInterface(packet);

            // The packet is delivered locally: acknowledge it to the origin
            if(outputInterface == OutputInterface.HMI) {
                // The ACK goes to the receiver processing queue with no next hop, so that this
                // node routes it like its own packets; the data packet itself is still returned.
                Packet ack = genRoutingACKMessage(
                                packet.getHeader().getOriginAddress(),
                                packet.getHeader().getPacketID(),
                                packet.getHeader().getFragmentID());
                ack.getHeader().setNextHopAddress(Address.NULL_ADDRESS);
                // genRoutingACKMessage already computed a CRC, but the next hop has just been
                // overwritten, so it is computed again.
                ack.calculateCRC();
                this.queueReceiverProcessing_Normal.add(ack);
                return packet;
            }
            else {
                // I am the originator
                if(packet.getHeader().getOriginAddress().equals(this.nodeAddress)) {
                    try {
                        // A packet sent by this node is registered for ACK tracking. If PacketACK
                        // rejects it, the packet is dropped instead of sent.
                        this.packetACK.addPacket(packet);
                    } catch(IllegalArgumentException e) {
                        return null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }

        // Packets from other origins that leave through an interface other than HMI are returned
        // as they are.
        return packet;
    }


    //for the whole packet with 'PacketType.ROUTING'
    private synchronized void processRoutingPacket(Packet packet) {
        PacketFragments packetFragments = null;
        byte[] payload = null;


        // Fragments are grouped by packet ID and origin address, and nothing more is done until
        // the group is complete.
        this.packetsAwaitingFragments.addFragment(packet);


        if(!this.packetsAwaitingFragments.isComplete(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress())) {
            return;
        }

        packetFragments = this.packetsAwaitingFragments.getPacketFragments(
                packet.getHeader().getPacketID(),
                packet.getHeader().getOriginAddress());

        // The collection is removed before the payload is decoded, so a decode failure below does
        // not leave stale fragments behind.
        this.packetsAwaitingFragments.removeFragmentsCollection(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress());


        try {
            // Any exception while reassembling drops the whole message without a trace.
            payload = packetFragments.getPayload();
        } catch (Exception e) {
            return;
        }

        switch(payload[Routing.MSGTYPE_INDEX])
        {
            case Routing.MSGTYPE_ACK:
                processReceivedACKMessage(payload);
                break;
            default:
                this.routingTable.processRoutingPacket(packetFragments, payload);
                break;
        }
    }

    /**
     * Unlike processDataPacket, this path has no retransmission check, no ACK registration and no
     * catch for lookup exceptions.
     */
    private synchronized Packet updateRoutingPacket(Packet packet) {
        Address nextHopAddress = this.routingTable.getNextHopAddress(packet.getHeader().getDestinationAddress());
        packet.getHeader().setNextHopAddress(nextHopAddress);
        // A packet from another origin counts its TTL down, so validatePacket ends it at 0
        if(!packet.getHeader().getOriginAddress().equals(this.nodeAddress))
            packet.getHeader().setTTL(packet.getHeader().getTTL()-1);
        // The header changed, so the CRC is recalculated.
        packet.calculateCRC();

        return packet;
    }

    public synchronized OutputInterface getOutputInterface(Packet packet) {
        return this.routingTable.getOutputInterface(packet);
    }


    /**
     * Builds one ACK per input packet, in the same order, each addressed to that packet's origin;
     * an empty array gives an empty result.
     */
    public synchronized Packet[] genRoutingACKMessage(Packet[] packetArr) {
        Packet[] ret = new Packet[packetArr.length];

        for(int i=0;i<packetArr.length; i++) {
            PacketHeader tmpHeader = packetArr[i].getHeader();
            ret[i] = genRoutingACKMessage(tmpHeader.getOriginAddress(), tmpHeader.getPacketID(), tmpHeader.getFragmentID());
        }

        return ret;
    }

    /**
     * Example: packetID 5 and fragmentID 2 give the payload {3, 5, 2}, sent from this node to the
     * original sender, with the next hop looked up toward that sender.
     */
    private synchronized Packet genRoutingACKMessage(Address originAddress, int packetID, int fragmentID) {
        byte[] payload = Util.byteArrayCat(
                    new byte[]{Routing.MSGTYPE_ACK,
                        Util.unsignedIntToByte(packetID),
                        Util.unsignedIntToByte(fragmentID)});
        Packet packet = new Packet(PacketType.ROUTING, this.nodeAddress, originAddress, payload);
        packet.getHeader().setNextHopAddress(this.routingTable.getNextHopAddress(originAddress));
        packet.calculateCRC();
        return packet;
    }

    private synchronized void processReceivedACKMessage(byte[] payload) {
        // The IDs are read as bytes at the positions genRoutingACKMessage writes them to, and are
        // passed on as bytes.
        byte packetID = payload[Routing.MSGTYPE_INDEX__ACK_PACKETID];
        byte fragmentID = payload[Routing.MSGTYPE_INDEX__ACK_FRAGMENTID];

        this.packetACK.processReceivedAck(packetID, fragmentID);
    }

    /**
     * Sender calls this with false when a GSM send fails, and then looks up the next hop again.
     */
    public synchronized void setGSMOnState(boolean gsmOnState) {
        this.routingTable.setGSMOnState(gsmOnState);
    }

    /**
     * Exposes the table so that Sender can look up a next hop directly after GSM is marked off.
     */
    public synchronized RoutingTable getRoutingTable(){
        return this.routingTable;
    }

}
