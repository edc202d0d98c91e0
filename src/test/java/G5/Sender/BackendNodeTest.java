/*
 * Runs the backend node's Receiver and Processing threads against StackDouble and drives its
 * Sender by hand. It checks that a message received on a GSM socket reaches the HMI and is
 * acknowledged on the same socket. It also checks that a socket reported down is dropped before
 * the packet goes out over each remaining open socket.
 */
package G5.Sender;

import static G5.StackDouble.dataFrames;
import static G5.StackDouble.routingFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import G5.StackDouble;
import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.SocketID;
import G5.Processing.Processing;
import G5.Receiver.Receiver;
import G5.Routing.Routing;
import G5.SharedSingletons.SocketIDTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import protocolapi.rqst;

/**
 * The backend, with Receiver and Processing running; the test drives the Sender.
 */
public class BackendNodeTest {
	private static StackDouble stack;
	private static Sender sender;

	@BeforeClass
	public static void startBackend() throws Exception {
		stack = new StackDouble(NodeType.BACKEND, 254);
		new Receiver().start();
		new Processing().start();
		sender = new Sender();
	}

	/**
	 * Runs one Sender pass per try and checks only the next recorded request, discarding it if it
	 * does not match. It gives up with null after 50 tries 20 ms apart, about one second.
	 */
	private static rqst sent(Predicate<rqst> match) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			sender.execution();
			rqst request = stack.requests.poll();
			if (request != null && match.test(request))
				return request;
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void messageIsDelivered_AndAckedOverTheSocketItCameOn() throws Exception {
		Packet data = dataFrames(3, 254, 254, "hi backend")[0];
		// Arg 5 is the GSM socket the frame arrives on, and the Receiver's answer on taking it is
		// expected to be 0.
		assertEquals(0, stack.hand(new rqst((byte) 17, (byte) 5, false, data.getFullPacket())));

		rqst hmi = sent(r -> r.id == 34);
		assertArrayEquals("hi backend".getBytes(), hmi.data);
		rqst ack = sent(r -> r.id == 17);
		assertEquals(5, ack.arg);
		Packet ackPacket = new Packet(ack.data);
		assertEquals(3, ackPacket.getHeader().getDestinationAddress().getAddress_Int());
		// The ack payload carries the ack type, the acknowledged packet's ID as a byte, and a
		// trailing 1.
		assertArrayEquals(new byte[] { Routing.MSGTYPE_ACK, (byte) data.getHeader().getPacketID(), 1 },
				ackPacket.getPayload());
	}

	@Test
	public void downSocketIsDropped_AndThePacketGoesOverEveryOpenSocket() throws Exception {
		SocketIDTable socketIDTable = SocketIDTable.getInstance();
		socketIDTable.setSocketID(new Address((byte) 6), new SocketID((byte) 6));
		socketIDTable.setSocketID(new Address((byte) 7), new SocketID((byte) 7));
		socketIDTable.setSocketID(new Address((byte) 8), new SocketID((byte) 8));
		// Only socket 6 is answered -18, the carrier-down code, so the first send toward
		// destination 6 fails.
		stack.answer = request -> request.arg == 6 ? -18 : 0;
		Packet packet = routingFrame(254, 6, 255, 127, Routing.MSGTYPE_ACK, (byte) 1, (byte) 1);
		stack.shared.queueProcessingSender_GSM.offer(packet);

		assertEquals(6, sent(r -> r.id == 17).arg);
		List<SocketID> open = socketIDTable.getOpenSockets();
		assertFalse(open.contains(new SocketID((byte) 6)));
		assertTrue(open.containsAll(List.of(new SocketID((byte) 7), new SocketID((byte) 8))));
		// Collects one send per open socket and expects them in the order getOpenSockets lists the
		// sockets.
		List<SocketID> resent = new ArrayList<SocketID>();
		for (SocketID socket : open)
			resent.add(new SocketID(stack.next(r -> r.id == 17).arg));
		assertEquals(open, resent);
	}
}
