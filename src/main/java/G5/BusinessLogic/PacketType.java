package G5.BusinessLogic;

/**
 * Packet types; the 2-bit header field holds the ordinal.
 */
public enum PacketType {
	ROUTING, DATA_PRIORITY, DATA_NORMAL
}
