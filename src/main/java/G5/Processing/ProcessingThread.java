package G5.Processing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.Routing.Routing;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;

/**
 * Processes one packet through Routing and hands what comes back to the sender queue of its
 * output interface. Data for this node waits in PacketsAwaitingFragments until all its fragments
 * are in.
 */
class ProcessingThread implements Runnable {
	private final Packet packet;
	private final Shared shared = Shared.getInstance();
	private final Routing routing = Routing.getInstance();
	private final PacketsAwaitingFragments packetsAwaitingFragments = PacketsAwaitingFragments.getInstance();

	public ProcessingThread(Packet packet) {
		this.packet = packet;
	}

	@Override
	public void run() {
		Packet packet = this.routing.processPacket(this.packet);
		if (packet == null)
			return;

		switch (this.routing.getOutputInterface(packet)) {
		case HMI:
			PacketFragments packetFragments;
			// Up to three pool threads deliver fragments at once: a complete set is taken once
			synchronized (this.packetsAwaitingFragments) {
				this.packetsAwaitingFragments.addFragment(packet);
				int packetID = packet.getHeader().getPacketID();
				Address originAddress = packet.getHeader().getOriginAddress();
				if (!this.packetsAwaitingFragments.isComplete(packetID, originAddress))
					return;
				packetFragments = this.packetsAwaitingFragments.getPacketFragments(packetID, originAddress);
				this.packetsAwaitingFragments.removeFragmentsCollection(packetID, originAddress);
			}
			this.shared.queueProcessingSender_HMI.offer(packetFragments);
			break;
		case GSM:
			this.shared.queueProcessingSender_GSM.offer(packet);
			break;
		case RADIO:
		case BROADCAST:
			this.shared.queueProcessingSender_Radio.offer(packet);
			break;
		}
	}
}
