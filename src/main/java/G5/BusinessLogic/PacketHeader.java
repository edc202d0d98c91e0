package G5.BusinessLogic;

import G5.SharedSingletons.Shared;
import G5.Util.Util;

/**
 * Class to define the packet header.
 *
 */
public class PacketHeader {
	public static final int PACKET_HEADER_LENGTH_BYTES = 8;
	// ------------------ Constants ------------------
	// Header protocol version
	public static final int VERSION = 1;

	// MAX values for each field
	public static final int VERSION_MAX_VALUE = Util.getMaxSizeFromBitLength(1);
	public static final int TTL_MAX_VALUE = Util.getMaxSizeFromBitLength(7);
	public static final int TTL_INITIAL_VALUE = TTL_MAX_VALUE;
	public static final int PACKET_ID_MAX_VALUE = Util.getMaxSizeFromBitLength(8);
	public static final int FRAGMENT_ID_MAX_VALUE = Util.getMaxSizeFromBitLength(4);
	public static final int FRAGMENT_TOTAL_MAX_VALUE = Util.getMaxSizeFromBitLength(4);
	public static final int PAYLOAD_LENGTH_MAX_VALUE = 11;
	public static final byte CRC_INITIAL_VALUE = 0x00;

	// ------------------ Global variables ------------------
	private static int packetIDCounter = 0;
	private static int packetPayloadMaxLength = PAYLOAD_LENGTH_MAX_VALUE;

	// ------------------ Header variables ------------------
	private int version;
	private int ttl;
	private int packetID;
	private PacketType packetType;
	private int payloadLength;
	private int fragmentID;
	private int fragmentTotal;
	private byte crc;
	private Address originAddress = new Address(Address.NULL_ADDRESS.getAddress());
	private Address destinationAddress = new Address(Address.NULL_ADDRESS.getAddress());
	private Address nextHopAddress = new Address(Address.NULL_ADDRESS.getAddress());


	/*
	 The header definition is represented as follows:

	+-------------------------------+-----------------------+
	|      Version number (1)       | TTL (7)               |
	+-------------------------------+-----------------------+
	|          Packet ID (8)        |
	+-------------------------------+-----------------------+
	|  Packet Type (2) | Length (6) |
	+-------------------------------+-----------------------+
	|  Fragment ID (4) | Frag Tot (4)                       |
	+-------------------------------+-----------------------+
	|   	Origin Address (8)        |
	+-------------------------------+-----------------------+
	|  Destination Address (8)      |
	+-------------------------------+-----------------------+
	|       Next Hop Address (8)    |
	---------------------------------------------------------
	|                CRC            |
	+-------------------------------+
	 */

	/**
	 * MAIN constructor
	 * Creates a packet header from every parameter
	 * @param version
	 * @param ttl
	 * @param packetID
	 * @param packetType
	 * @param payloadLength
	 * @param fragmentID
	 * @param fragmentTotal
	 * @param originAddress
	 * @param destinationAddress
	 * @param nextHopAddress
	 * @throws IllegalArgumentException
	 */
	public PacketHeader(int version, int ttl, int packetID, PacketType packetType, int payloadLength, int fragmentID, int fragmentTotal,
						Address originAddress, Address destinationAddress, Address nextHopAddress)
			throws IllegalArgumentException {
		this.setVersion(version);
		this.setTTL(ttl);
		this.setPacketID(packetID);
		this.setPacketType(packetType);
		this.setPayloadLength(payloadLength);
		this.setFragmentTotal(fragmentTotal);
		this.setFragmentID(fragmentID);
		this.setOriginAddress(originAddress);
		this.setDestinationAddress(destinationAddress);
		this.setNextHopAddress(nextHopAddress);
		this.setCRC(CRC_INITIAL_VALUE);
	}

	/**
	 * Constructor 
	 * Creates a packet header from a byte array
	 * @param header
	 * @throws IllegalArgumentException
	 */
	public PacketHeader(byte[] header) throws IllegalArgumentException {
		if (header.length < PACKET_HEADER_LENGTH_BYTES)
			throw new IllegalArgumentException("Header has invalid length");
		this.setVersion(Util.getBitsValue(header[0], 1, 7));
		this.setTTL(Util.getBitsValue(header[0], 7, 0));
		this.setPacketID(Util.byteToInt(header[1]));
		this.setPacketType(Util.getBitsValue(header[2], 2, 6));
		this.setPayloadLength(Util.getBitsValue(header[2], 6, 0));
		this.setFragmentTotal(Util.getBitsValue(header[3], 4, 0));
		this.setFragmentID(Util.getBitsValue(header[3], 4, 4));
		this.setOriginAddress(new Address(header[4]));
		this.setDestinationAddress(new Address(header[5]));
		this.setNextHopAddress(new Address(header[6]));
		this.setCRC(header[7]);
	}

	// ------------------ GETTERS ------------------

	/**
	 * Getter
	 * 
	 * @return The version value of the Packet
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Getter
	 * 
	 * @return The timetoLive value of the Packet
	 */
	public int getTTL() {
		return ttl;
	}

	/**
	 * Getter
	 * 
	 * @return The packetID value of the Packet
	 */
	public int getPacketID() {
		return packetID;
	}

	/**
	 * Getter
	 * 
	 * @return The packetType of the Packet
	 */
	public PacketType getPacketType() {
		return packetType;
	}

	/**
	 * Getter
	 * 
	 * @return The payload length of the Packet
	 */
	public int getPayloadLength() {
		return payloadLength;
	}

	/**
	 * Getter
	 * 
	 * @return The fragmentID value of the Packet
	 */
	public int getFragmentID() {
		return fragmentID;
	}

	/**
	 * Getter
	 * 
	 * @return The fragmentTotal value of the Packet
	 */
	public int getFragmentTotal() {
		return fragmentTotal;
	}

	/**
	 * Getter
	 * 
	 * @return The complete origin address of the Packet
	 */
	public Address getOriginAddress() {
		return originAddress;
	}

	/**
	 * Getter
	 * 
	 * @return The complete destination address of the Packet
	 */
	public Address getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Getter
	 * 
	 * @return The complete next hop address of the Packet
	 */
	public Address getNextHopAddress() {
		return nextHopAddress;
	}

	/**
	 * Getter
	 * 
	 * @return The CRC value of the Packet
	 */
	public byte getCRC() {
		return crc;
	}

	// ------------------ SETTERS ------------------

	/**
	 * Setter
	 * 
	 */
	public void setVersion(int version) throws IllegalArgumentException {
		if (version != VERSION)
			throw new IllegalArgumentException("Version of the protocol not valid");
		this.version = version;
	}

	/**
	 * Setter
	 * 
	 */
	public void setTTL(int ttl) throws IllegalArgumentException {
		if (ttl < 0 || ttl > TTL_INITIAL_VALUE)
			throw new IllegalArgumentException("TTL invalid");
		this.ttl = ttl;
	}

	/**
	 * Setter
	 * 
	 */
	public void setPacketID(int packetID) throws IllegalArgumentException {
		if (packetID < 0 || packetID > PACKET_ID_MAX_VALUE)
			throw new IllegalArgumentException("PacketID invalid");
		this.packetID = packetID;
	}

	/**
	 * Setter
	 * 
	 */
	public void setPacketType(PacketType packetType) {

		this.packetType = packetType;
	}

	/**
	 * Setter
	 * 
	 */
	public void setPacketType(int packetTypeIdx) throws IllegalArgumentException {
		if (packetTypeIdx < 0 || packetTypeIdx >= PacketType.values().length)
			throw new IllegalArgumentException("PacketType invalid");
		this.packetType = PacketType.values()[packetTypeIdx];
	}

	/**
	 * Setter
	 * 
	 */
	public void setPayloadLength(int payloadLength) throws IllegalArgumentException {
		if (payloadLength < 0 || payloadLength > PAYLOAD_LENGTH_MAX_VALUE)
			throw new IllegalArgumentException("PayloadLength invalid");
		this.payloadLength = payloadLength;
	}

	/**
	 * Setter
	 * 
	 */
	public void setFragmentID(int fragmentID) throws IllegalArgumentException {
		if (fragmentID < 0 || fragmentID > FRAGMENT_ID_MAX_VALUE || fragmentID > fragmentTotal)
			throw new IllegalArgumentException("FragmentID invalid");
		this.fragmentID = fragmentID;
	}

	/**
	 * Setter
	 * 
	 */
	public void setFragmentTotal(int fragmentTotal) throws IllegalArgumentException {
		if (fragmentTotal < 0 || fragmentTotal > FRAGMENT_TOTAL_MAX_VALUE)
			throw new IllegalArgumentException("FragmentTotal invalid");
		this.fragmentTotal = fragmentTotal;
	}

	/**
	 * Setter
	 * 
	 */
	public void setOriginAddress(Address originAddress) throws IllegalArgumentException {

		this.originAddress.setAddress(originAddress);
	}

	/**
	 * Setter
	 * 
	 */
	public void setDestinationAddress(Address destinationAddress) throws IllegalArgumentException {

		this.destinationAddress.setAddress(destinationAddress);
	}

	/**
	 * Setter
	 * 
	 */
	public void setNextHopAddress(Address nextHopAddress) throws IllegalArgumentException {

		this.nextHopAddress.setAddress(nextHopAddress);
	}

	/**
	 * Setter
	 * 
	 */
	public void setCRC(byte crc) throws IllegalArgumentException {
		this.crc = crc;
	}

	@Override
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		if(other == this)
			return true;
		if(!(other instanceof PacketHeader))
			return false;

		PacketHeader compareTo = (PacketHeader) other;
		if(compareTo.destinationAddress.getAddress() == this.destinationAddress.getAddress() && 
				compareTo.fragmentID == this.fragmentID &&
				compareTo.fragmentTotal == this.fragmentTotal &&
				compareTo.nextHopAddress.getAddress() == this.nextHopAddress.getAddress() &&
				compareTo.originAddress.getAddress() == this.originAddress.getAddress() &&
				compareTo.packetID == this.packetID &&
				compareTo.packetType.equals(this.packetType) &&
				compareTo.payloadLength == this.payloadLength &&
				compareTo.ttl == this.ttl && 
				compareTo.version == this.version)
			return true;
		return false;
	}
	
	/**
	 * Increments the shared packet ID counter, wrapping around after the max value
	 * @return the next packet ID
	 */
	public synchronized static int getPacketIDCounter() {
		// Increment counter
		packetIDCounter = (packetIDCounter + 1) % (PACKET_ID_MAX_VALUE + 1);

		return packetIDCounter;
	}

	/**
	 * Getter of the max payload length a packet will have
	 * @return max value of a packet payload
	 */
	public synchronized static int getPacketPayloadMaxLength() {
		return packetPayloadMaxLength;
	}

	/**
	 * Setter to set the max payload length of a packet, to determine its max size
	 */
	public synchronized static void setPacketPayloadMaxLength(int payloadMaxLength) {
		PacketHeader.packetPayloadMaxLength = payloadMaxLength;
		
		if (Shared.getInstance().nodeType != NodeType.BACKEND)
			Util.printColorln("\u001b[31m", "New Packet Max Length: " + (PacketHeader.packetPayloadMaxLength+PACKET_HEADER_LENGTH_BYTES));
	}

	/**
	 * Method to generate the packet header in a raw byte
	 *
	 * @return byte[] of the packet header
	 */
	public byte[] getHeaderByte() {

		// Prepare raw byte array for the header
		byte[] headerRaw = new byte[PACKET_HEADER_LENGTH_BYTES];

		// Get packet type ID
		int packetTypeIdx = this.getPacketType().ordinal();

		// Append Packet Version + TTL in the same byte
		headerRaw[0] = Util.calcBitsValue(this.getVersion(), 1, 7);
		headerRaw[0] |= Util.calcBitsValue(this.getTTL(), 7, 0);

		// Append Packet ID byte
		headerRaw[1] = (byte) this.getPacketID();

		// Merge a byte with MSB bits corresponding to packetTypeIdx
		headerRaw[2] = Util.calcBitsValue(packetTypeIdx, 2, 6);

		// Add the packet Payload Length to the same byte (the LSB)
		headerRaw[2] |= Util.calcBitsValue(this.getPayloadLength(), 6, 0);

		// Add the packet FrgID to the MSB of a byte
		headerRaw[3] = Util.calcBitsValue(this.getFragmentID(), 4, 4);
		// Add the packet FrgTot to the LSB of the same byte
		headerRaw[3] |= Util.calcBitsValue(this.getFragmentTotal(), 4, 0);

		// Attach both addresses: origin and destination
		headerRaw[4] = this.getOriginAddress().getAddress();
		headerRaw[5] = this.getDestinationAddress().getAddress();
		// Attach Next Hop Address to header
		headerRaw[6] = this.getNextHopAddress().getAddress();

		// Attach CRC
		headerRaw[7] = this.getCRC();

		return headerRaw;
	}
	
	/**
	 *  Method to print the header of a packet
	 */
	public void printPacketHeader() {
		System.out.print(
				  "Version: " + this.version 
				+ "\nTTL: " + this.ttl
				+ "\nPacket ID: " + this.packetID 
				+ "\nPacket Type: " + this.packetType 
				+ "\nPayload Lenght: " + this.payloadLength
				+ "\nFragment ID: " + this.fragmentID 
				+ "\nFragment Total: " + this.fragmentTotal
				+ "\nOrigin Address: " + this.originAddress.getAddress_Int() 
				+ "\nDestination Address: " + this.destinationAddress.getAddress_Int()
				+ "\nNext Hop Address: " + this.nextHopAddress.getAddress_Int()
				+ "\nCRC: " + this.crc);

	}
}
