package G5.BusinessLogic;

/**
 * One GSM socket of the backend, as numbered by the protocol stack.
 */
public class SocketID {
	public static final SocketID NULL_SOCKET_ID = new SocketID((byte) 0);

	private final byte socketID;

	public SocketID(byte socketID) {
		this.socketID = socketID;
	}

	public byte getSocketID() {
		return this.socketID;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SocketID))
			return false;
		return ((SocketID) other).socketID == this.socketID;
	}

	@Override
	public int hashCode() {
		return this.socketID;
	}
}
