/*
 * Integration tests of Android node 2 built on StackDouble: frames run through
 * ProcessingThread.run on the test thread, and results are read from the shared queues and from
 * the Routing table. Routing, Shared and PacketACK are singletons kept across tests, so routes and
 * queued packets from one test remain for the next, and each test picks only the packets it
 * matches. Several tests sleep to wait for sends the node makes on its own timers.
 */
package G5.Processing;

import static G5.StackDouble.dataFrames;
import static G5.StackDouble.isTo;
import static G5.StackDouble.routingFrame;
import static G5.StackDouble.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import G5.StackDouble;
import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketHeader;
import G5.BusinessLogic.PacketType;
import G5.Receiver.Receiver;
import G5.Routing.Routing;
import G5.SharedSingletons.PacketACK;
import G5.SharedSingletons.Shared;

import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import protocolapi.rqst;

/**
 * Android node 2, with its neighbours played by the test: each frame goes through a
 * ProcessingThread as Processing hands it on, and what leaves is read from the sender queues.
 */
public class AndroidNodeTest {
	/**
	 * Set once for the class and shared by every test.
	 */
	private static StackDouble stack;
	private static Shared shared;
	private static Routing routing;

	@BeforeClass
	public static void startNode() throws Exception {
		stack = new StackDouble(NodeType.ANDROID, 2);
		shared = stack.shared;
		routing = Routing.getInstance();
		// The Receiver thread answers the requests that stack.hand sends in the refusal test
		// below.
		new Receiver().start();
	}

	private static void process(Packet packet) {
		// run is called directly, so processing is synchronous and its output is already queued
		// when the next line runs.
		new ProcessingThread(packet).run();
	}

	private static int nextHop(int destination) {
		// The tests read 255 here as no route to the destination.
		return routing.getRoutingTable().getNextHopAddress(new Address((byte) destination)).getAddress_Int();
	}

	private static Packet takeAck(int destination, int nextHop) {
		// An ACK is matched by its destination and next hop and by its first payload byte being
		// MSGTYPE_ACK.
		return take(shared.queueProcessingSender_Radio,
				p -> isTo(p, destination, nextHop) && p.getPayload()[0] == Routing.MSGTYPE_ACK);
	}

	@Test
	public void helloBuildsAOneHopRoute() {
		// A hello from neighbour 1, sent to broadcast, makes 1 its own next hop.
		process(routingFrame(1, 255, 255, 1, (byte) 1));

		assertEquals(1, nextHop(1));
	}

	@Test
	public void tcAddsARouteOneHopFurther_IsAcked_AndItsRemovalApplies() throws InterruptedException {
		process(routingFrame(3, 255, 255, 1, (byte) 1));
		// The entry for node 4 in this TC from neighbour 3 carries a count of 1, so 4 is reached
		// through 3.
		Packet tc = routingFrame(3, 255, 255, 1, (byte) 2, (byte) 4, (byte) 1, (byte) 1);
		process(tc);

		assertEquals(3, nextHop(4));
		Packet ack = takeAck(3, 3);
		assertNotNull(ack);
		// The ACK payload is the ACK type, the TC's packet ID as a byte, and 1.
		assertArrayEquals(new byte[] { Routing.MSGTYPE_ACK, (byte) tc.getHeader().getPacketID(), 1 }, ack.getPayload());

		// The next TC announces the new route one hop further
		assertNotNull(awaitTC(p -> new String(p.getPayload()).contains(new String(new byte[] { 4, 1, 2 }))));

		// A removal from the same neighbour is a duplicate until the TC validation time is over
		Thread.sleep(10_000);
		// The same entry for 4 with both trailing bytes zero removes the route.
		process(routingFrame(3, 255, 255, 1, (byte) 2, (byte) 4, (byte) 0, (byte) 0));
		assertEquals(255, nextHop(4));
	}

	/** The next TC of this node's that matches, waiting up to 7 seconds; null if none. */
	private static Packet awaitTC(Predicate<Packet> match) throws InterruptedException {
		Packet tc = null;
		// Polls every 100 ms, up to 70 times, for a radio packet from this node whose first
		// payload byte is 2, the TC type awaitTC looks for.
		for (int i = 0; i < 70 && tc == null; i++, Thread.sleep(100))
			tc = take(shared.queueProcessingSender_Radio, p -> p.getPayload()[0] == 2 && match.test(p));
		return tc;
	}

	@Test
	public void aLongerRouteThroughANewNextHop_IsAnnouncedAtTheBestHopCount() throws InterruptedException {
		// Neighbours 6 and 7 both become one hop away.
		process(routingFrame(6, 255, 255, 1, (byte) 1));
		process(routingFrame(7, 255, 255, 1, (byte) 1));
		// Once the routes to 6 and 7 have gone out, the next TC holds only what follows
		Thread.sleep(5500);
		// Dropping the TCs queued so far leaves awaitTC only a TC sent after the announcement
		// below.
		shared.queueProcessingSender_Radio.removeIf(p -> p.getPayload()[0] == 2);

		// Neighbour 7 announces 6 at count 1, a two-hop path that is longer than the direct link.
		process(routingFrame(7, 255, 255, 1, (byte) 2, (byte) 6, (byte) 1, (byte) 1));

		Packet tc = awaitTC(p -> p.getPayload()[1] == 6);
		assertNotNull(tc);
		// Byte 3 must stay 1, the direct link's count, and not the 2 of the path through 7.
		assertEquals(1, tc.getPayload()[3]);
	}

	@Test
	public void dataForThisNodeIsReassembled_HandedToTheHMI_AndAcked() {
		process(routingFrame(1, 255, 255, 1, (byte) 1));
		Packet[] fragments = dataFrames(1, 2, 2, "two fragments here");

		// Processing the second fragment first shows that reassembly does not depend on arrival
		// order.
		process(fragments[1]);
		process(fragments[0]);

		// Only the second process call completes the set, so exactly one PacketFragments reaches
		// the HMI queue.
		PacketFragments delivered = shared.queueProcessingSender_HMI.poll();
		assertEquals("two fragments here", new String(assertPayload(delivered)));
		assertNull(shared.queueProcessingSender_HMI.poll());
		// Each fragment's ACK is processed like any packet, and leaves for the origin
		for (Packet ack; (ack = shared.queueReceiverProcessing_Normal.poll()) != null;)
			process(ack);
		assertNotNull(takeAck(1, 1));
		assertNotNull(takeAck(1, 1));
	}

	private static byte[] assertPayload(PacketFragments delivered) {
		assertNotNull(delivered);
		try {
			return delivered.getPayload();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void forwardingCountsTheTTLDown_AndEndsAtZero() {
		process(routingFrame(3, 255, 255, 1, (byte) 1));

		// A fragment from 1 for 3 passes through this node and leaves by radio for next hop 3 with
		// its TTL one lower.
		process(dataFrames(1, 3, 2, "through")[0]);
		Packet data = take(shared.queueProcessingSender_Radio, p -> isTo(p, 3, 3));
		assertEquals(PacketHeader.TTL_INITIAL_VALUE - 1, data.getHeader().getTTL());

		// An ACK from 1 for 3 arriving with the full TTL is forwarded with the TTL one lower as
		// well.
		process(routingFrame(1, 3, 2, PacketHeader.TTL_INITIAL_VALUE, Routing.MSGTYPE_ACK, (byte) 9, (byte) 1));
		Packet ack = takeAck(3, 3);
		assertEquals(PacketHeader.TTL_INITIAL_VALUE - 1, ack.getHeader().getTTL());

		// An ACK for a node nobody knows goes to broadcast, and bounces back no further than its TTL
		process(routingFrame(1, 99, 255, 1, Routing.MSGTYPE_ACK, (byte) 9, (byte) 1));
		Packet bounced = takeAck(99, 255);
		// The frame came in with TTL 1 and leaves with 0, and a frame with TTL 0 is not processed
		// further, so processPacket returns null.
		assertEquals(0, bounced.getHeader().getTTL());
		assertNull(routing.processPacket(new Packet(bounced.getFullPacket())));
	}

	@Test
	public void unacknowledgedPacketIsResentAfterTenSeconds_AtMostThreeTimes() throws InterruptedException {
		process(routingFrame(1, 255, 255, 1, (byte) 1));
		// A TC copy awaiting its ACK times out in the same second, ahead of the data packet
		Thread.sleep(1050 - System.currentTimeMillis() % 1000);
		// The sleep above lands 50 ms into a second: at .300 it waits 750 ms. So this TC copy and
		// the data packet below are registered within the same second.
		PacketACK.getInstance().addPacket(routingFrame(2, 1, 255, 1, (byte) 2, (byte) 7, (byte) 1, (byte) 1));
		Packet data = Packet.fragmentPayload(PacketType.DATA_NORMAL, shared.nodeAddress, new Address((byte) 1),
				"wait for it".getBytes())[0];
		process(data);
		// Matching with == checks that the very same Packet object is sent to next hop 1.
		assertNotNull(take(shared.queueProcessingSender_Radio, p -> p == data));

		Packet resent = null;
		// Waits up to 12 seconds, in 100 ms steps, for the resend timer to put the same object
		// back on the normal receive queue.
		for (int i = 0; i < 120 && resent == null; i++, Thread.sleep(100))
			resent = take(shared.queueReceiverProcessing_Normal, p -> p == data);
		assertNotNull(resent);
		// Each of the PACKET_ACK_MAX_TRY resends is routed again to next hop 1 and sent by radio.
		for (int resend = 1; resend <= PacketACK.PACKET_ACK_MAX_TRY; resend++) {
			process(resent);
			assertEquals(1, data.getHeader().getNextHopAddress().getAddress_Int());
			assertNotNull(take(shared.queueProcessingSender_Radio, p -> p == data));
			// As the timer hands it back, ten seconds later
			resent.getHeader().setNextHopAddress(Address.NULL_ADDRESS);
			resent.calculateCRC();
		}
		// One pass beyond the limit sends nothing by radio.
		process(resent);
		assertNull(take(shared.queueProcessingSender_Radio, p -> p == data));
	}

	@Test
	public void ackClearsTheWait_ForEveryPacketID() {
		process(routingFrame(1, 255, 255, 1, (byte) 1));
		Packet data = Packet.fragmentPayload(PacketType.DATA_NORMAL, shared.nodeAddress, new Address((byte) 1),
				"ack me".getBytes())[0];
		// (byte) 200 is -56, so ID 200 checks that an ACK still matches an ID above 127 once the
		// ID is carried as a signed byte.
		data.getHeader().setPacketID(200);
		data.calculateCRC();
		process(data);

		// The ACK from 1 to this node for packet ID 200, arriving with the full TTL.
		process(routingFrame(1, 2, 2, PacketHeader.TTL_INITIAL_VALUE, Routing.MSGTYPE_ACK, (byte) 200, (byte) 1));

		// A packet still waiting would be dropped at its fourth resend
		for (int send = 0; send <= PacketACK.PACKET_ACK_MAX_TRY; send++)
			PacketACK.getInstance().addPacket(data);
	}

	@Test
	public void priorityPacketsAreProcessedFirst() {
		Packet normal = dataFrames(9, 8, 7, "normal")[0];
		Packet priority = dataFrames(9, 8, 7, "priority")[0];
		shared.queueReceiverProcessing_Normal.offer(normal);
		shared.queueReceiverProcessing_Priority.offer(priority);

		// Called directly without starting the thread, so exactly one poll pass runs: it takes the
		// priority packet and leaves the normal one queued.
		new Processing().execution();

		assertNull(take(shared.queueReceiverProcessing_Priority, p -> p == priority));
		assertNotNull(take(shared.queueReceiverProcessing_Normal, p -> p == normal));
	}

	@Test
	public void badFramesAndOverlongMessagesAreRefused_AndTheNodeGoesOn() throws Exception {
		byte[] frame = dataFrames(1, 2, 2, "corrupt me")[0].getFullPacket();
		// Flipping a payload bit leaves the CRC stale, so the Receiver refuses the frame with a
		// non-zero answer.
		frame[PacketHeader.PACKET_HEADER_LENGTH_BYTES] ^= 0x40;
		assertNotEquals(0, stack.hand(new rqst((byte) 17, (byte) 17, false, frame)));
		// A 200-byte HMI message is too long to fragment and is refused too, yet the Receiver
		// keeps answering requests.
		assertNotEquals(0, stack.hand(new rqst((byte) 34, (byte) 1, false, new byte[200])));

		// With flag true the typed message becomes DATA_PRIORITY, queued with this node, 2, as its
		// origin.
		assertEquals(0, stack.hand(new rqst((byte) 34, (byte) 1, true, "urgent".getBytes())));
		Packet typed = take(shared.queueReceiverProcessing_Priority, p -> "urgent".equals(new String(p.getPayload())));
		assertEquals(PacketType.DATA_PRIORITY, typed.getHeader().getPacketType());
		assertEquals(2, typed.getHeader().getOriginAddress().getAddress_Int());
	}

	@Test
	public void shutdownLetsTheNextPoolRunPackets() throws InterruptedException {
		ProcessingThreadPool.getInstance().shutdown();

		// After shutdown, getInstance must still give a pool that runs work, so this hello from 5
		// is applied.
		ProcessingThreadPool.getInstance().enqueueExecution(new ProcessingThread(routingFrame(5, 255, 255, 1, (byte) 1)));

		// Polls up to five seconds, since the pool runs the hello on its own thread.
		for (int i = 0; i < 50 && nextHop(5) != 5; i++)
			Thread.sleep(100);
		assertEquals(5, nextHop(5));
	}
}
