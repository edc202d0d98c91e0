/*
 * Runs the Sender for Android node 2, whose GSM sends fail. It checks that a data packet routed to
 * the backend over GSM is sent again by radio through neighbour 1, whose routing packets gave node
 * 2 that route. Afterwards the routing table and output interface are expected to point at that
 * neighbour.
 */
package G5.Sender;

import static G5.StackDouble.dataFrames;
import static G5.StackDouble.routingFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import G5.StackDouble;
import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.Routing.Routing;

import org.junit.Test;

import protocolapi.rqst;

/**
 * Android node 2 without GSM: the stack answers -1 to its GSM sends.
 */
public class AndroidGSMTest {

	@Test
	public void withoutGSMThePacketGoesByRadioThroughTheNeighbourThatHasIt() throws Exception {
		StackDouble stack = new StackDouble(NodeType.ANDROID, 2);
		// Arg 17 is the radio, so every GSM send is answered -1.
		stack.answer = request -> request.arg == 17 ? 0 : -1;
		Routing routing = Routing.getInstance();
		routing.setGSMOnState(true);
		// Neighbour 1 announces its own GSM route to the backend
		routing.processPacket(routingFrame(1, 255, 255, 1, (byte) 1));
		routing.processPacket(routingFrame(1, 255, 255, 1, (byte) 2, (byte) 254, (byte) 1, (byte) 1));
		Packet data = routing.processPacket(dataFrames(2, 254, 0, "to the backend")[0]);
		assertEquals(OutputInterface.GSM, routing.getOutputInterface(data));
		stack.shared.queueProcessingSender_GSM.offer(data);

		new Sender().execution();

		// The failed GSM attempt must come first. The radio request is then picked from the later
		// requests by its payload, which passes over other radio frames.
		rqst gsm = stack.next(r -> r.arg != 17);
		assertNotNull(gsm);
		rqst radio = stack.next(r -> r.arg == 17 && new Packet(r.data).getPayload()[0] == 't');
		assertEquals(1, new Packet(radio.data).getHeader().getNextHopAddress().getAddress_Int());
		assertEquals(1, routing.getRoutingTable().getNextHopAddress(Address.BACKEND_ADDRESS).getAddress_Int());
		assertEquals(OutputInterface.RADIO, routing.getOutputInterface(new Packet(radio.data)));
	}
}
