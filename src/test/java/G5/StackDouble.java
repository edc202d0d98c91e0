package G5;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.Shared;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import protocolapi.rqst;

/**
 * Plays the protocol stack for the node of this test JVM over loopback sockets, as the start joins
 * them: it records the node's requests and answers each, and hands the node's Receiver requests.
 */
public class StackDouble {
	public final LinkedBlockingQueue<rqst> requests = new LinkedBlockingQueue<rqst>();
	public volatile Function<rqst, Integer> answer = request -> 0;
	public final Shared shared;
	private final ObjectOutputStream appReq;
	private final ObjectInputStream appResp;

	public StackDouble(NodeType nodeType, int address) throws IOException {
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Socket pro = new Socket(server.getInetAddress(), server.getLocalPort());
			Socket proStack = server.accept();
			Socket app = new Socket(server.getInetAddress(), server.getLocalPort());
			Socket appStack = server.accept();
			ObjectOutputStream proReq = new ObjectOutputStream(pro.getOutputStream());
			ObjectOutputStream proResp = new ObjectOutputStream(proStack.getOutputStream());
			ObjectOutputStream appResp = new ObjectOutputStream(app.getOutputStream());
			this.appReq = new ObjectOutputStream(appStack.getOutputStream());
			ObjectInputStream proReqIn = new ObjectInputStream(proStack.getInputStream());
			this.appResp = new ObjectInputStream(appStack.getInputStream());

			this.shared = Shared.getInstance(new ObjectInputStream(app.getInputStream()), appResp, proReq,
					new ObjectInputStream(pro.getInputStream()), new ConcurrentLinkedQueue<Packet>(),
					new ConcurrentLinkedQueue<Packet>(), new ConcurrentLinkedQueue<PacketFragments>(),
					new ConcurrentLinkedQueue<Packet>(), new ConcurrentLinkedQueue<Packet>(),
					new Address((byte) address), nodeType);

			Thread answering = new Thread(() -> {
				try {
					while (true) {
						rqst request = (rqst) proReqIn.readObject();
						this.requests.add(request);
						proResp.writeObject(this.answer.apply(request));
						proResp.flush();
					}
				} catch (IOException | ClassNotFoundException e) {
				}
			});
			answering.setDaemon(true);
			answering.start();
		}
	}

	/** Hands the node's Receiver a request and returns its answer. */
	public synchronized int hand(rqst request) throws IOException, ClassNotFoundException {
		this.appReq.writeObject(request);
		this.appReq.flush();
		return (Integer) this.appResp.readObject();
	}

	/** The next request of the node's that matches, waiting up to 5 seconds; null if none. */
	public rqst next(Predicate<rqst> match) throws InterruptedException {
		for (rqst request; (request = this.requests.poll(5, TimeUnit.SECONDS)) != null;)
			if (match.test(request))
				return request;
		return null;
	}

	/** Removes and returns the first packet of the queue that matches; null if none. */
	public static Packet take(Queue<Packet> queue, Predicate<Packet> match) {
		for (Iterator<Packet> it = queue.iterator(); it.hasNext();) {
			Packet packet = it.next();
			if (match.test(packet)) {
				it.remove();
				return packet;
			}
		}
		return null;
	}

	/** A routing packet as it arrives on the air. */
	public static Packet routingFrame(int origin, int destination, int nextHop, int ttl, byte... payload) {
		Packet packet = new Packet(PacketType.ROUTING, new Address((byte) origin), new Address((byte) destination), payload);
		packet.getHeader().setNextHopAddress(new Address((byte) nextHop));
		packet.getHeader().setTTL(ttl);
		packet.calculateCRC();
		return new Packet(packet.getFullPacket());
	}

	/** The fragments of a data message as they arrive on the air. */
	public static Packet[] dataFrames(int origin, int destination, int nextHop, String text) {
		Packet[] packets = Packet.fragmentPayload(PacketType.DATA_NORMAL, new Address((byte) origin),
				new Address((byte) destination), text.getBytes());
		for (int i = 0; i < packets.length; i++) {
			packets[i].getHeader().setNextHopAddress(new Address((byte) nextHop));
			packets[i].calculateCRC();
			packets[i] = new Packet(packets[i].getFullPacket());
		}
		return packets;
	}

	public static boolean isTo(Packet packet, int destination, int nextHop) {
		return packet.getHeader().getDestinationAddress().getAddress_Int() == destination
				&& packet.getHeader().getNextHopAddress().getAddress_Int() == nextHop;
	}
}
