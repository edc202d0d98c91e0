package G5.SharedSingletons;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.SocketID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton of the backend: the GSM socket that each node address was last heard on.
 */
public class SocketIDTable {
	private static SocketIDTable instance = null;

	private final ConcurrentHashMap<Address, SocketID> socketIDs = new ConcurrentHashMap<Address, SocketID>();

	private SocketIDTable() {
	}

	public static synchronized SocketIDTable getInstance() {
		if (instance == null)
			instance = new SocketIDTable();
		return instance;
	}

	/**
	 * Records that the address is reached through the socket.
	 */
	public void setSocketID(Address address, SocketID socketID) {
		this.socketIDs.put(new Address(address.getAddress()), socketID);
	}

	/**
	 * @throws IllegalArgumentException when no socket is recorded for the address
	 */
	public SocketID getSocketID(Address address) throws IllegalArgumentException {
		SocketID socketID = this.socketIDs.get(address);
		if (socketID == null)
			throw new IllegalArgumentException("No socket recorded for address " + address.getAddress_Int());
		return socketID;
	}

	/**
	 * @return every socket that some address is recorded against, each once
	 */
	public List<SocketID> getOpenSockets() {
		return new ArrayList<SocketID>(new LinkedHashSet<SocketID>(this.socketIDs.values()));
	}

	/**
	 * Forgets the socket for every address recorded against it.
	 */
	public void removeSocketID(SocketID socketID) {
		this.socketIDs.values().removeAll(Collections.singleton(socketID));
	}
}
