package G5.BusinessLogic;

import G5.Util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Packet {

	private PacketHeader header;
	private byte[] payload;

	/**
	 * Special constructor to be used inside the class. Recieves every value for the
	 * packet and calculates its crc. 
	 * 
	 * @param version (Type: int)
	 * @param ttl (Type: int)
	 * @param packetID (Type: int)
	 * @param packetType (Type: enum)
	 * @param payloadLength (Type: int)
	 * @param fragmentID (Type: int)
	 * @param fragmentTotal (Type: int)
	 * @param originAddress (Type: Address)
	 * @param destinationAddress (Type: Address)
	 * @param nextHopAddress (Type: Address)
	 * @param payload (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	private Packet(int version, int ttl, int packetID, PacketType packetType, int payloadLength, int fragmentID,
			int fragmentTotal, Address originAddress, Address destinationAddress, Address nextHopAddress,
			byte[] payload) throws IllegalArgumentException {
		this.header = new PacketHeader(version, ttl, packetID, packetType, payloadLength, fragmentID, fragmentTotal,
				originAddress, destinationAddress, nextHopAddress);
		this.payload = payload;
		calculateCRC();
	}

	/**
	 * Constructor that receives the fragment information, addresses and payload.
	 * Version, TTL and packet ID are set to their default values.
	 * 
	 * @param packetType (Type: enum)
	 * @param fragmentID (Type: int)
	 * @param fragmentTotal (Type: int)
	 * @param originAddress (Type: Address)
	 * @param destinationAddress (Type: Address)
	 * @param nextHopAddress (Type: Address)
	 * @param payload (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	public Packet(PacketType packetType, int fragmentID, int fragmentTotal, Address originAddress,
			Address destinationAddress, Address nextHopAddress, byte[] payload) throws IllegalArgumentException {
		this(PacketHeader.VERSION, PacketHeader.TTL_INITIAL_VALUE, PacketHeader.getPacketIDCounter(), packetType,
				payload.length, fragmentID, fragmentTotal, originAddress, destinationAddress, nextHopAddress, payload);
	}
	
	/**
	 * Constructor that receives default parameters for a header.
	 * 
	 * @param packetType (Type: enum)
	 * @param originAddress (Type: Address)
	 * @param destinationAddress (Type: Address)
	 * @param payload (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	public Packet(PacketType packetType, Address originAddress, Address destinationAddress, byte[] payload)
			throws IllegalArgumentException {
		this(packetType, 1, 1, originAddress, destinationAddress, Address.NULL_ADDRESS, payload);
	}

	/**
	 * Constructor used for fragments, where the packet ID is specified. Does not
	 * set a next hop address.
	 * 
	 * @param packetID (Type: int)
	 * @param packetType (Type: enum)
	 * @param fragmentID (Type: int)
	 * @param fragmentTotal (Type: int)
	 * @param originAddress (Type: Address)
	 * @param destinationAddress (Type: Address)
	 * @param payload (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	private Packet(int packetID, PacketType packetType, int fragmentID, int fragmentTotal, Address originAddress,
			Address destinationAddress, byte[] payload) throws IllegalArgumentException {
		this(PacketHeader.VERSION, PacketHeader.TTL_INITIAL_VALUE, packetID, packetType, payload.length, fragmentID,
				fragmentTotal, originAddress, destinationAddress, Address.NULL_ADDRESS, payload);
	}
	
	/**
	 * Constructor that receives an entire packet (header+payload) and assembles an
	 * object from its structure.
	 * 
	 * @param packet (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	public Packet(byte[] packet) throws IllegalArgumentException {
		this.setHeader(getHeaderFromPacket(packet));
		this.setPayload(getPayloadFromPacket(packet));

		// Check CRC
		if (!CRC.validateCRC(this))
			throw new IllegalArgumentException("Illegal CRC.");
	}
	
	/**
	 * Constructor that receives a Packet object and builds a new one with its same
	 * structure.
	 * 
	 * @param packet (Type: Packet)
	 */
	public Packet(Packet packet) {
		//By creating a packet overload, we have access to a guaranteed valid constructor
		this(packet.getFullPacket());
	}
	
	/**
	 * If a packet has a TTL equal to 0, it should be discarded.
	 * 
	 * @return true if the packet has a TTL of at least 1, a valid fragment ID and
	 *         a valid CRC; false if the packet should be discarded
	 */
	public boolean validatePacket() {
		if (header.getTTL() < 1 || header.getFragmentID() < 1
				|| header.getFragmentID() > header.getFragmentTotal() || !CRC.validateCRC(this))
			return false;
		return true;
	}
	
	/**
	 * Method to slice a payload from a given packet and packetType in order to
	 * create as many packet as possible while trying to utilize a maximum
	 * constrained Packet Payload Length.
	 * 
	 * @param packetType (enum)
	 * @param originAddress (Address)
	 * @param destinationAddress (Address)
	 * @param payload
	 *            byte array of the payload to be fragmented (byte array
	 * @return Packet array of the fragmented payload
	 * @throws IllegalArgumentException
	 */
	public static Packet[] fragmentPayload(PacketType packetType, Address originAddress,
			Address destinationAddress, byte[] payload) throws IllegalArgumentException {

		int packetPayloadMaxLength = PacketHeader.getPacketPayloadMaxLength();
		int packetID = PacketHeader.getPacketIDCounter();
		List<Packet> packets = new ArrayList<>();

		// Determine the number of fragment Packets to create
		int nFragTotal = (int) Math.ceil((double) payload.length / packetPayloadMaxLength);
		for (int nFrag = 0; nFrag < nFragTotal; nFrag++) {

			// Slice the payload for the current fragment
			int from = nFrag * packetPayloadMaxLength;
			int to = Math.min(payload.length, (nFrag + 1) * packetPayloadMaxLength);

			// Build the new Packet and store it
			byte[] payloadFrag = Arrays.copyOfRange(payload, from, to);
			packets.add(new Packet(packetID, packetType, nFrag + 1, nFragTotal, originAddress,
					destinationAddress, payloadFrag));
		}

		// Return the resulting arrays
		return packets.toArray(new Packet[packets.size()]);
	}
	
	/**
	 * Method to assemble a payload given a list of related packets. It validates if
	 * the packets are related and follows the assembly by correct order.
	 * 
	 * @param packets
	 *            array of the fragment packets to be assembled
	 * @return byte array for the assembled payload
	 * @throws IllegalArgumentException
	 */
	public static byte[] assemblePayload(Packet[] packets) throws IllegalArgumentException {

		// Order packets by their fragment ID
		Arrays.sort(packets, new Comparator<Packet>() {
			@Override
			public int compare(Packet p1, Packet p2) throws IllegalArgumentException {
				PacketHeader h1 = p1.getHeader();
				PacketHeader h2 = p2.getHeader();
				if (h1.getPacketID() != h2.getPacketID())
					throw new IllegalArgumentException("Trying to assemble unrelated packets.");
				return h1.getFragmentID() - h2.getFragmentID();
			}
		});

		// Prepare resulting byte array
		byte[] fullPayload = packets[0].getPayload();

		for (int i = 1; i < packets.length; i++) {
			fullPayload = Util.byteArrayCat(fullPayload, packets[i].getPayload());
		}
		return fullPayload;
	}


	// ------------------ GETTERS ------------------

	/**
	 * Getter
	 * 
	 * @return PacketHeader (Type: Packet Header)
	 */
	public PacketHeader getHeader() {
		return this.header;
	}

	/**
	 * Getter
	 * 
	 * @return payload (Type: byte array)
	 */
	public byte[] getPayload() {
		return this.payload;
	}

	/**
	 * Getter
	 * 
	 * @return Full packet (Type: byte array)
	 */
	public byte[] getFullPacket() {
		// Concatenate Header + Payload
		int total_len = PacketHeader.PACKET_HEADER_LENGTH_BYTES + this.header.getPayloadLength();
		byte[] packet = new byte[total_len];
		System.arraycopy(this.header.getHeaderByte(), 0, packet, 0, PacketHeader.PACKET_HEADER_LENGTH_BYTES);
		System.arraycopy(this.payload, 0, packet, PacketHeader.PACKET_HEADER_LENGTH_BYTES, this.header.getPayloadLength());
		return packet;
	}


	// ------------------ SETTERS ------------------

	/**
	 * Method to set the Packet header
	 * 
	 * @param header (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	private void setHeader(byte[] header) throws IllegalArgumentException {
		this.header = new PacketHeader(header);
	}

	/**
	 * Method to set the Packet header
	 * 
	 * @param header (Type: Packet Header)
	 */
	private void setHeader(PacketHeader header) {
		this.header = header;
	}

	/**
	 * Method to set the payload
	 * 
	 * @param payload (Type: byte array)
	 * @throws IllegalArgumentException
	 */
	public void setPayload(byte[] payload) throws IllegalArgumentException {
		if (payload.length > PacketHeader.PAYLOAD_LENGTH_MAX_VALUE)
			throw new IllegalArgumentException("Payload has invalid length");
		this.payload = payload;
		header.setPayloadLength(payload.length);
	}

	/**
	 * Updates the header's CRC value
	 */
	public void calculateCRC() {
		header = CRC.calculateCRC(this);
	}
	
	@Override
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		if(other == this)
            return true;
		if(!(other instanceof Packet))
            return false;
		
		Packet compareTo = (Packet) other;
		if(this.header.equals(compareTo.header) && Arrays.equals(this.payload, compareTo.payload))
			return true;
		return false;
	}

	/**
	 * Private method used to extract the header of a packet only
	 * 
	 * @param packet (Type: byte array)
	 * @return header (Type: byte array)
	 */
	private static byte[] getHeaderFromPacket(byte[] packet) {

		return Arrays.copyOfRange(packet, 0, PacketHeader.PACKET_HEADER_LENGTH_BYTES);
	}

	/**
	 * Private method used to extract the payload only
	 * 
	 * @param packet (Type: byte array)
	 * @return payload (Type: byte array)
	 */
	private static byte[] getPayloadFromPacket(byte[] packet) {

		PacketHeader header = new PacketHeader(getHeaderFromPacket(packet));
		return Arrays.copyOfRange(packet, PacketHeader.PACKET_HEADER_LENGTH_BYTES,
				PacketHeader.PACKET_HEADER_LENGTH_BYTES + header.getPayloadLength());
	}
	
}
