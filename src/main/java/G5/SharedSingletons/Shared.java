/*
 * Holds one process-wide set of node resources: four object streams, five concurrent queues, and
 * the node's address and type. The eleven-argument getInstance must run first to build the object;
 * after that, every caller, including PacketACK's constructor, reaches the same fields through the
 * no-argument getInstance. All fields are final and public, so they are fixed once set, and the
 * queues themselves are thread-safe.
 */
package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Shared
{
    private static Shared instance = null;

    public static final boolean DEBUG_ON = true;

    /**
     * Fixed byte sequences of 10 and 16 bytes, shared by reference across the program.
     */
    public static final byte[] MONITORING_PAYLOAD = new byte[] {0,1,2,3,4,5,6,7,8,9};
    public static final byte[] LOGIN_PAYLOAD = new byte[] {0,1,2,3,4,5,6,7,8,9,(byte)0xA0,(byte)0xB1,(byte)0xB2,(byte)0xB3,(byte)0xB4,(byte)0xB5};


    /**
     * Streams are stored as given; this class neither opens nor closes them.
     */
    public final ObjectInputStream socketAppReq;
    public final ObjectOutputStream socketAppResp;
    public final ObjectOutputStream socketProReq;
    public final ObjectInputStream socketProResp;

    /**
     * The two receiver queues hold Packet objects and are also fed by PacketACK's retransmission
     * timer; the HMI sender queue holds PacketFragments, unlike the GSM and radio queues.
     */
    public final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
    public final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;
    public final ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
    public final ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM;
    public final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;

    public final Address nodeAddress;
    public final NodeType nodeType;

    /**
     * Private, so construction happens only through the eleven-argument getInstance.
     */
    private Shared(
        ObjectInputStream socketAppReq,
        ObjectOutputStream socketAppResp,
        ObjectOutputStream socketProReq,
        ObjectInputStream socketProResp,
        ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
        ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal,
        ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI,
        ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM,
        ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio,
        Address nodeAddress,
        NodeType nodeType)
    {
        this.socketAppReq = socketAppReq;
        this.socketAppResp = socketAppResp;
        this.socketProReq = socketProReq;
        this.socketProResp = socketProResp;

        this.queueReceiverProcessing_Priority = queueReceiverProcessing_Priority;
        this.queueReceiverProcessing_Normal    = queueReceiverProcessing_Normal;
        this.queueProcessingSender_HMI         = queueProcessingSender_HMI;
        this.queueProcessingSender_GSM         = queueProcessingSender_GSM;
        this.queueProcessingSender_Radio       = queueProcessingSender_Radio;

        this.nodeAddress = nodeAddress;
        this.nodeType    = nodeType;
    }

    /**
     * Returns null until the eleven-argument overload has been called.
     */
    public synchronized static Shared getInstance()
    {
        return instance;
    }

    /**
     * Creates the singleton on the first call only; later calls ignore all arguments and return
     * the existing object, so passing different streams or queues has no effect.
     */
    public synchronized static Shared getInstance(
        ObjectInputStream socketAppReq,
        ObjectOutputStream socketAppResp,
        ObjectOutputStream socketProReq,
        ObjectInputStream socketProResp,
        ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority,
        ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal,
        ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI,
        ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM,
        ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio,
        Address nodeAddress,
        NodeType nodeType)
    {
        if (instance == null)
        {
            instance = new Shared(
                socketAppReq,
                socketAppResp,
                socketProReq,
                socketProResp,
                queueReceiverProcessing_Priority,
                queueReceiverProcessing_Normal,
                queueProcessingSender_HMI,
                queueProcessingSender_GSM,
                queueProcessingSender_Radio,
                nodeAddress,
                nodeType);
        }

        return instance;
    }
}
