package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;

import java.util.LinkedList;

/**
 * Singleton holding the fragment collections still being received, one per packet ID and origin.
 * Its methods lock the instance; a caller that adds, checks, takes and removes a collection as
 * one step holds that lock around the four calls.
 */
public class PacketsAwaitingFragments {
	private static PacketsAwaitingFragments instance = null;

	private final LinkedList<PacketFragments> packetFragmentsList = new LinkedList<PacketFragments>();

	private PacketsAwaitingFragments() {
	}

	public static synchronized PacketsAwaitingFragments getInstance() {
		if (instance == null)
			instance = new PacketsAwaitingFragments();
		return instance;
	}

	/**
	 * Adds the fragment to its collection, creating the collection for a first fragment. A
	 * fragment the collection refuses (already held, or the collection is complete) is dropped.
	 */
	public synchronized void addFragment(Packet packet) {
		PacketFragments packetFragments = this.getPacketFragments(packet.getHeader().getPacketID(),
				packet.getHeader().getOriginAddress());
		if (packetFragments == null) {
			this.packetFragmentsList.add(new PacketFragments(packet));
			return;
		}
		try {
			packetFragments.addFragment(packet);
		} catch (IllegalArgumentException e) {
		}
	}

	public synchronized boolean isComplete(int packetID, Address originAddress) {
		PacketFragments packetFragments = this.getPacketFragments(packetID, originAddress);
		return packetFragments != null && packetFragments.isComplete();
	}

	/**
	 * @return the collection for the packet ID and origin, or null when there is none
	 */
	public synchronized PacketFragments getPacketFragments(int packetID, Address originAddress) {
		for (PacketFragments packetFragments : this.packetFragmentsList) {
			if (packetFragments.getPacketID() == packetID && packetFragments.getOriginAddress().equals(originAddress))
				return packetFragments;
		}
		return null;
	}

	public synchronized void removeFragmentsCollection(int packetID, Address originAddress) {
		this.packetFragmentsList.remove(this.getPacketFragments(packetID, originAddress));
	}
}
