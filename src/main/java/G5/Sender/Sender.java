/*
 * Sender takes at most one item from each of three outgoing queues, HMI, GSM and radio in that
 * order, on each execution call. It hands each item to the protocol API over the shared object
 * streams: it writes an rqst and then blocks to read one rspns. HMI receives the reassembled
 * payload, while GSM and radio receive the full packet bytes. A GSM reply of -1 marks GSM off in
 * Routing and resends by radio with a new next hop. A reply of -18 drops the socket and retries.
 * All other non-zero replies and stream errors are ignored.
 */
package G5.Sender;

import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.SocketID;
import G5.Routing.Routing;
import G5.SharedSingletons.Shared;
import G5.SharedSingletons.SocketIDTable;
import G5.Util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import protocolapi.rqst;
import protocolapi.rspns;

public class Sender extends MainComponent {

    /**
     * Every writeObject is followed by exactly one readObject, which keeps each reply paired with
     * the request just written.
     */
    private final ObjectOutputStream socketProReq;
    private final ObjectInputStream socketProResp;

    // Outgoing Queues
    private final ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
    private final ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM;
    private final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;

    private final NodeType nodeType;

    private final SocketIDTable socketIDTable = SocketIDTable.getInstance();

    private final Routing routing = Routing.getInstance();

    public Sender() {
        super("Sender");
        Shared shared = Shared.getInstance();

        this.socketProResp = shared.socketProResp;
        this.socketProReq = shared.socketProReq;
        this.queueProcessingSender_HMI = shared.queueProcessingSender_HMI;
        this.queueProcessingSender_GSM = shared.queueProcessingSender_GSM;
        this.queueProcessingSender_Radio = shared.queueProcessingSender_Radio;
        this.nodeType = shared.nodeType;
    }

    @Override
    protected void initialization() {
    }

    @Override
    protected void execution() {

        // One item per queue per call keeps a busy queue from holding back the others.
        if (!queueProcessingSender_HMI.isEmpty())
            this.sendToHMI(queueProcessingSender_HMI.poll());

        if (!queueProcessingSender_GSM.isEmpty())
            this.sendToGSM(queueProcessingSender_GSM.poll());

        if (!queueProcessingSender_Radio.isEmpty()) {
            Packet packet = queueProcessingSender_Radio.poll();
            if (packet != null)
                this.sendToRadio(packet);
        }

    }

    /***
     *
     * @param packetFragments
     */
    private void sendToHMI(PacketFragments packetFragments) {

        try {
            byte[] payload = packetFragments.getPayload();
            // Login and monitoring payloads are only logged by kind. Any other payload is printed
            // as text in the platform default charset. Every payload is still forwarded.
            if (Arrays.equals(payload, Shared.LOGIN_PAYLOAD)) {
                System.out.println("Login Message Received from Node: "
                        + packetFragments.getOriginAddress().getAddress_Int());
            } else if (Arrays.equals(payload, Shared.MONITORING_PAYLOAD)) {
                System.out
                        .println("Monitor Message Received from Node " + packetFragments.getOriginAddress().getAddress_Int());

            } else {
                // Print actual Received Message
                System.out.println("Message Received from Node "
                        + packetFragments.getOriginAddress().getAddress_Int() + ": "
                        + new String(payload));
            }

            // Forward the payload to the HMI
            socketProReq.writeObject(new rqst((byte) 34, (byte) 0, false, payload));
            // The reply is read even though its code is not acted on, so that the next request's
            // reply is not misread.
            rspns response = new rspns(socketProResp.readObject());

            if (response.id != 0) {
            }

        } catch (IOException | ClassNotFoundException e) {
        } catch (Exception e) {
        }
    }

    /***
     *
     * @param packet
     */
    private void sendToGSM(Packet packet) {

        // Set when the packet went to every open socket. It stops the carrier-down branch from
        // calling sendToGSM again.
        boolean packetSentToAllSockets = false;

        try {
            printPacketToSend(packet, "GSM");

            List<SocketID> socketID = new ArrayList<SocketID>();

            /*
             * Android will send to whatever circuit we are connected Backend Node needs to
             * determine which socket to send data through.
             */
            if (nodeType == NodeType.BACKEND) {
                // A backend node picks the socket mapped to the destination. If the table has
                // none, it sends to every open socket, and if no socket is open the loop sends
                // nothing.
                try {
                    socketID.add(socketIDTable.getSocketID(packet.getHeader().getDestinationAddress()));

                } catch (IllegalArgumentException e) {
                    // add all active socketID
                    socketID.addAll(socketIDTable.getOpenSockets());
                    packetSentToAllSockets = true;
                }
            } else {
                // An Android node sends through the single link it has, so a null socket ID fills
                // the list and the request carries 0.
                socketID.add(SocketID.NULL_SOCKET_ID);
            }

            for (SocketID s : socketID) {

                socketProReq.writeObject(new rqst((byte) 17,
                        (nodeType == NodeType.ANDROID ? (byte) 0 : s.getSocketID()), false,
                        packet.getFullPacket()));
                rspns response = new rspns(socketProResp.readObject());

                // -1 marks GSM as off for routing, and the packet is then sent by radio.
                if (response.id == -1) {
                    // Inform Routing that GSM Interface is not available
                    // Packet will be transmitted through Radio, to the next hop routing now has
                    this.routing.setGSMOnState(false);
                    packet.getHeader().setNextHopAddress(this.routing.getRoutingTable().getNextHopAddress(packet.getHeader().getDestinationAddress()));
                    // The next hop changed, so the CRC is recalculated before the radio send.
                    packet.calculateCRC();
                    this.sendToRadio(packet);
                } else if (response.id == -18) {
                    // Carrier down: remove the socket ID from the table
                    socketIDTable.removeSocketID(s);

                    // Example: the destination maps to a socket that replies -18. That socket is
                    // removed and the send starts over with a fresh lookup, which can fall back to
                    // all open sockets, where the flag prevents further retries.
                    if (!packetSentToAllSockets)
                        sendToGSM(packet);

                } else if (response.id != 0) {
                }

            }

        } catch (IOException | ClassNotFoundException e) {
        }
    }

    /***
     *
     * @param packet
     */
    private void sendToRadio(Packet packet) {

        try {
            printPacketToSend(packet, "RADIO");
            socketProReq.writeObject(
                    new rqst((byte) 17, (byte) 17, false, packet.getFullPacket()));

            rspns response = new rspns(socketProResp.readObject());

            if (response.id != 0) {
            }

        } catch (IOException | ClassNotFoundException e) {
        }
    }

    /**
     * Only logs the packet. Data packets show fragment number and total. Routing type 2 is listed
     * as three-byte topology-control entries starting at index 1, and type 1 as a hello. Other
     * routing types print nothing.
     */
    private void printPacketToSend(Packet packet, String inter) {
        String printMessage = "";
        byte[] payload = packet.getPayload();
        switch (packet.getHeader().getPacketType()) {
        case DATA_PRIORITY:
        case DATA_NORMAL:

            Util.printColorln("\u001b[34m",
                    "Message sent to " + packet.getHeader().getDestinationAddress().getAddress_Int()
                            + " (fragment# " + packet.getHeader().getFragmentID() + "/"
                            + packet.getHeader().getFragmentTotal() + ")" + "  [" + inter + "]");
            break;
        case ROUTING:

            switch (payload[Routing.MSGTYPE_INDEX]) {

            case 2:
                printMessage += "TOPOLOGY CONTROL BROADCASTED: \n";
                int j = 1;
                byte[] b;
                try {
                    // Example: a payload of length 7 yields entries at indexes 1–3 and 4–6. Then j
                    // becomes 7, and 10 > 7 ends the loop, so trailing bytes shorter than a full
                    // entry are skipped.
                    while ((j + 3) <= payload.length) {
                        b = Util.getSubarray(packet.getPayload(), j, j + 3);
                        printMessage += " Dest: " + b[0] + (b[1] == 1 ? "| Add | " : "| Remove | ")
                                + "Hop count: " + b[2] + "\n";
                        j += 3;
                    }
                } catch (Exception e) {
                }
                Util.printColorln("\u001b[34m", printMessage);
                break;
            case 1:
                Util.printColorln("\u001b[35m", "HELLO BROADCASTED");
                break;

            }

        }
    }
}
