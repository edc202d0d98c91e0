package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.SharedSingletons.Shared;

/**
 * Routing table for the backend node. It keeps no routes, so add and remove do nothing and every
 * next-hop lookup answers broadcast.
 */
class BackendRoutingTable implements RoutingTable {
	private static BackendRoutingTable instance = null;
	
	// --- SHARED CLASS FIELDS -----------------------------------------
	public final Address nodeAddress;
	// -----------------------------------------------------------------
	
	// --- Constructors and instance retrievers ------------------------
	private BackendRoutingTable() {
		// Shared instance
		Shared shared 	= Shared.getInstance();	
		this.nodeAddress= shared.nodeAddress;
	}
	
	/**
	 * Retrieve the singleton instance of the BackendRoutingTable.
	 * @return the singleton instance of the BackendRoutingTable.
	 */
	public static synchronized BackendRoutingTable getInstance() {
		if(instance == null) instance = new BackendRoutingTable();
		return instance;
	}
	// -----------------------------------------------------------------
	
	// --- Routing table -----------------------------------------------
	// Add or update a route in the routing table
	@Override
	public boolean addRoute(	Address destAddress, 
								Address nextHopAddress, 
								int hopCount) 
	{
		// Always reports that the node is not new.
		return false;
	}
	
	
	// Remove a given route from the specific destination address
	@Override
	public void removeRoute(Address destAddress, Address nextHopAddress) {
	}
	
	// Retrieve the route's next hop address for a given destination
	@Override
	public Address getNextHopAddress(Address destAddress) {
		return Address.BROADCAST_ADDRESS;
	}
	
	
	// Retrieve output interface for a given Packet
	@Override
	public synchronized OutputInterface getOutputInterface(Packet packet) {
		// Get routing info
		Address destAddress = packet.getHeader().getDestinationAddress();
		
		if(destAddress.equals(this.nodeAddress))
			return OutputInterface.HMI;

		// Everything not addressed to the backend itself leaves over GSM. No radio or broadcast
		// interface is used here.
		return OutputInterface.GSM;
	}
	
	
	// Retrieve whether a Packet is for this node
	@Override
	public boolean validatePacket(Packet packet) {
		// Check CRC and length
		if(!packet.validatePacket())
			return false;
		
		// Check if for me (nextHopAddress field)
		if(	!packet.getHeader().getNextHopAddress().equals(this.nodeAddress) &&
			!packet.getHeader().getNextHopAddress().equals(Address.BROADCAST_ADDRESS) &&
			!packet.getHeader().getNextHopAddress().equals(Address.NULL_ADDRESS))
			return false;
		// Same acceptance rule as the node table: own address, broadcast or null next hop.
		return true;
	}
	
	
	/**
	 * Routing packets are ignored here: no HELLO or TC processing and no ACKs are sent.
	 */
	@Override
	public void processRoutingPacket(PacketFragments packetFragments, byte[] payload) {}

	// Does nothing for the backend
	@Override
	public void setGSMOnState(boolean state){}
	
	// -----------------------------------------------------------------
	
	
}
