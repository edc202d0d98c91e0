package G5.Receiver;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketType;
import G5.BusinessLogic.SocketID;
import G5.SharedSingletons.Shared;
import G5.SharedSingletons.SocketIDTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import protocolapi.rqst;

/**
 * Reads the protocol stack's requests, one at a time, and answers each: a frame received by radio
 * or GSM, or a message typed at the HMI. Every packet goes to the priority or the normal
 * processing queue by its type.
 */
public class Receiver extends MainComponent {

	private static final byte REQUEST_FRAME = 17;
	private static final byte REQUEST_HMI = 34;
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_REFUSED = -1;

	private final ObjectInputStream socketAppReq;
	private final ObjectOutputStream socketAppResp;

	// Incoming Queues
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

	private final Address nodeAddress;
	private final NodeType nodeType;

	private final SocketIDTable socketIDTable = SocketIDTable.getInstance();

	public Receiver() {
		super("Receiver");
		Shared shared = Shared.getInstance();

		this.socketAppReq = shared.socketAppReq;
		this.socketAppResp = shared.socketAppResp;
		this.queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
		this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;
		this.nodeAddress = shared.nodeAddress;
		this.nodeType = shared.nodeType;
	}

	@Override
	protected void initialization() {
	}

	@Override
	protected void execution() {
		try {
			rqst request = (rqst) this.socketAppReq.readObject();
			int response = RESPONSE_OK;

			try {
				if (request.id == REQUEST_FRAME)
					this.receiveFrame(request);
				else if (request.id == REQUEST_HMI)
					this.receiveHMIMessage(request);
				else
					response = RESPONSE_REFUSED;
			} catch (IllegalArgumentException e) {
				// A bad CRC or header, or a message too long to fragment, is dropped
				System.out.println("Request dropped: " + e.getMessage());
				response = RESPONSE_REFUSED;
			}

			this.socketAppResp.writeObject(response);
			this.socketAppResp.flush();
		} catch (IOException | ClassNotFoundException e) {
			System.out.println("Connection to the protocol stack lost: " + e);
			System.exit(1);
		}
	}

	/**
	 * A frame from radio or GSM. The backend records the GSM socket it came on for its origin.
	 */
	private void receiveFrame(rqst request) throws IllegalArgumentException {
		Packet packet = new Packet(request.data);

		if (this.nodeType == NodeType.BACKEND)
			this.socketIDTable.setSocketID(packet.getHeader().getOriginAddress(), new SocketID(request.arg));

		this.enqueue(packet);
	}

	/**
	 * A message typed at the HMI: its destination, its priority and its text.
	 */
	private void receiveHMIMessage(rqst request) throws IllegalArgumentException {
		PacketType packetType = request.flag ? PacketType.DATA_PRIORITY : PacketType.DATA_NORMAL;

		for (Packet packet : Packet.fragmentPayload(packetType, this.nodeAddress, new Address(request.arg), request.data))
			this.enqueue(packet);
	}

	private void enqueue(Packet packet) {
		if (packet.getHeader().getPacketType() == PacketType.DATA_PRIORITY)
			this.queueReceiverProcessing_Priority.offer(packet);
		else
			this.queueReceiverProcessing_Normal.offer(packet);
	}
}
