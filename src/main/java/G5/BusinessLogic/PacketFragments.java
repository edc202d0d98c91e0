package G5.BusinessLogic;

import java.util.ArrayList;
import java.util.List;

public class PacketFragments {
	private int packetID;
	private Address originAddress = new Address(Address.NULL_ADDRESS.getAddress());
	private List<Packet> packetArray;
	private int fragmentsReceived;
	private int fragmentsTotal;
	
	/**
	 * MAIN constructor
	 * Creates an empty fragment collection from every parameter
	 * @param packetID
	 * @param originAddress
	 * @param fragmentsTotal
	 */
	public PacketFragments(int packetID, Address originAddress, int fragmentsTotal) 
	{
		this.packetID = packetID;
		this.originAddress = originAddress;
		this.fragmentsReceived = 0;
		this.fragmentsTotal = fragmentsTotal;
		
		this.packetArray = new ArrayList<Packet>(fragmentsTotal);
	}
	
	/**
	 * Constructor 
	 * Creates a fragment collection from the first Packet received in a transmission
	 * @param packet
	 */
	public PacketFragments(Packet packet) 
	{
		this(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress(), packet.getHeader().getFragmentTotal());
		
		addFragment(packet);
	}
	
	/**
	 * Getter
	 * @return The complete origin address of the Packet
	 */
	public synchronized Address getOriginAddress() 
	{
		return originAddress;
	}
	
	/**
	 * Getter
	 * @return The packet ID of the fragments
	 */
	public synchronized int getPacketID() 
	{
		return packetID;
	}
	
	/**
	 * Getter
	 * @return the complete payload by assembling it using the various received Packets
	 * @throws Exception
	 */
	public synchronized byte[] getPayload() throws Exception
	{
		return Packet.assemblePayload(packetArray.toArray(new Packet[packetArray.size()]));
	}
	
	/**
	 * Getter
	 * @return an array of the received packet fragments for this packetFragments instance
	 */
	public synchronized Packet[] getFragments()
	{
		return packetArray.toArray(new Packet[packetArray.size()]);
	}
	
	/**
	 * Method to add a new fragment to this object
	 * @param packet
	 * @throws IllegalArgumentException
	 */
	public synchronized void addFragment(Packet packet) throws IllegalArgumentException 
	{
		if (!packet.getHeader().getOriginAddress().equals(originAddress) ||
				packet.getHeader().getPacketID() != packetID)
			throw new IllegalArgumentException("Trying to add fragment not related to the remaining fragments.");
		
		if (packetArray.stream().anyMatch(p -> p.getHeader().getFragmentID() == packet.getHeader().getFragmentID()))
			throw new IllegalArgumentException("Fragment has already been added.");
		
		if (isComplete())
			throw new IllegalArgumentException("Trying to add fragment to a complete collection of packets.");
		
		packetArray.add(packet);
		this.fragmentsReceived++;
	}
	
	/**
	 * Method used to determine if the PacketFragments has all the fragments of a payload.
	 * @return boolean if the PacketFragments has all the fragments of a packet
	 */
	public boolean isComplete() 
	{
		return fragmentsReceived == fragmentsTotal;
	}
}
