package G5.BusinessLogic;

/**
 * CRC-8 (polynomial x^8 + x^2 + x + 1) of a packet: header bytes 0 to 6 followed by the payload.
 * Header byte 7 holds the result.
 */
public class CRC {
	private static final int POLYNOMIAL = 0x07;

	/**
	 * Sets the packet's CRC field from its current header and payload.
	 * 
	 * @param packet (Type: Packet)
	 * @return the packet's own header, with its CRC set
	 */
	public static PacketHeader calculateCRC(Packet packet) {
		PacketHeader header = packet.getHeader();
		header.setCRC(compute(packet));
		return header;
	}

	/**
	 * @param packet (Type: Packet)
	 * @return true if the CRC stored in the header matches the packet's content
	 */
	public static boolean validateCRC(Packet packet) {
		return packet.getHeader().getCRC() == compute(packet);
	}

	private static byte compute(Packet packet) {
		byte[] header = packet.getHeader().getHeaderByte();
		int crc = 0;
		for (int i = 0; i < PacketHeader.PACKET_HEADER_LENGTH_BYTES - 1; i++)
			crc = update(crc, header[i]);
		for (byte b : packet.getPayload())
			crc = update(crc, b);
		return (byte) crc;
	}

	private static int update(int crc, byte b) {
		crc ^= b & 0xFF;
		for (int bit = 0; bit < 8; bit++)
			crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
		return crc;
	}
}
