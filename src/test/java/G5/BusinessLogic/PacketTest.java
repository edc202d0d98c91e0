/*
 * Unit tests of packet building, parsing, fragmenting and reassembly, of the CRC check and of the
 * object serialisation helpers, plus one test that a MainComponent thread stops. They use the
 * fixed node addresses and TEXT, which fragmentPayload splits into three packets, and check
 * results by parsing a packet's full bytes or through PacketFragments.
 */
package G5.BusinessLogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest {
	private static final Address NODE_1 = new Address((byte) 1);
	private static final Address NODE_2 = new Address((byte) 2);
	private static final Address NODE_3 = new Address((byte) 3);
	private static final byte[] TEXT = "a message of three fragments".getBytes();

	@Test
	public void packetTurnedToBytesParsesBackEqual() {
		Packet packet = new Packet(PacketType.DATA_PRIORITY, 1, 1, NODE_1, NODE_3, NODE_2, "hello".getBytes());

		// Parsing the bytes from getFullPacket must give back an equal packet whose TTL is the
		// value a newly built packet starts with.
		Packet parsed = new Packet(packet.getFullPacket());

		assertEquals(packet, parsed);
		assertEquals(PacketType.DATA_PRIORITY, parsed.getHeader().getPacketType());
		assertEquals(PacketHeader.TTL_INITIAL_VALUE, parsed.getHeader().getTTL());
		assertTrue(parsed.validatePacket());
	}

	@Test
	public void fragmentsAssembleInAnyOrder() {
		Packet[] fragments = Packet.fragmentPayload(PacketType.DATA_NORMAL, NODE_1, NODE_3, TEXT);
		assertEquals(3, fragments.length);

		// The order 2, 0, 1 shows that assemblePayload places fragments by their own fragment IDs,
		// not by array position.
		Packet[] reversed = { fragments[2], fragments[0], fragments[1] };
		assertArrayEquals(TEXT, Packet.assemblePayload(reversed));
	}

	@Test
	public void corruptedByteIsRejectedByTheCRC() {
		byte[] frame = new Packet(PacketType.DATA_NORMAL, NODE_1, NODE_3, "hello".getBytes()).getFullPacket();

		byte[] payloadCorrupted = frame.clone();
		// The first byte after the header is the first payload byte; flipping its low bit leaves
		// the stored CRC stale, so the parsing constructor throws.
		payloadCorrupted[PacketHeader.PACKET_HEADER_LENGTH_BYTES] ^= 0x01;
		assertThrows(IllegalArgumentException.class, () -> new Packet(payloadCorrupted));

		byte[] headerCorrupted = frame.clone();
		// Header byte 5 is within bytes 0 to 6, which the CRC covers, so a flipped header bit is
		// caught as well.
		headerCorrupted[5] ^= 0x10;
		assertThrows(IllegalArgumentException.class, () -> new Packet(headerCorrupted));
	}

	@Test
	public void fragmentsOfTwoPacketsAreRefusedTogether() {
		Packet[] first = Packet.fragmentPayload(PacketType.DATA_NORMAL, NODE_1, NODE_3, TEXT);
		Packet[] second = Packet.fragmentPayload(PacketType.DATA_NORMAL, NODE_1, NODE_3, TEXT);

		// Two fragmentations of the same text are expected to carry different packet IDs, so
		// mixing their fragments is refused both by assemblePayload and by
		// PacketFragments.addFragment.
		assertThrows(IllegalArgumentException.class, () -> Packet.assemblePayload(new Packet[] { first[0], second[1] }));
		assertThrows(IllegalArgumentException.class, () -> new PacketFragments(first[0]).addFragment(second[1]));
	}

	@Test
	public void aFragmentIDAlreadyHeldIsRefused_HoweverItTravelled() {
		Packet[] fragments = Packet.fragmentPayload(PacketType.DATA_NORMAL, NODE_1, NODE_3, TEXT);
		PacketFragments collection = new PacketFragments(fragments[0]);
		collection.addFragment(fragments[1]);

		// The same fragment as it might arrive along another route, with a new TTL, a new next hop
		// and a fresh CRC; the collection still refuses it by its fragment ID and stays at two of
		// three.
		Packet otherPath = new Packet(fragments[1].getFullPacket());
		otherPath.getHeader().setTTL(100);
		otherPath.getHeader().setNextHopAddress(NODE_2);
		otherPath.calculateCRC();
		assertThrows(IllegalArgumentException.class, () -> collection.addFragment(otherPath));
		assertFalse(collection.isComplete());
	}

	@Test
	public void objectsSurviveTheByteRoundTrip() {
		assertEquals("text", ObjectByteManipulation.bytesToObject(ObjectByteManipulation.objectToBytes("text")));
		// A plain Object is not Serializable and three loose bytes are no serialized stream, so
		// both helpers give null instead of throwing.
		assertNull(ObjectByteManipulation.objectToBytes(new Object()));
		assertNull(ObjectByteManipulation.bytesToObject(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void stopExecutionEndsTheComponent() throws InterruptedException {
		MainComponent component = new MainComponent("test") {
			@Override
			protected void initialization() {
			}

			@Override
			protected void execution() {
				// execution only spins, so the thread can end only through stopExecution; join
				// waits at most five seconds before isAlive is checked.
				Thread.onSpinWait();
			}
		};
		component.start();
		component.stopExecution();
		component.join(5000);
		assertFalse(component.isAlive());
	}
}
