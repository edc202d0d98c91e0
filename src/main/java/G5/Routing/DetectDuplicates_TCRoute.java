package G5.Routing;

import G5.BusinessLogic.Address;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton cache with one record per destination. It is shared by this node's own TC generation
 * and by incoming TC processing.
 */
class DetectDuplicates_TCRoute {
	private static DetectDuplicates_TCRoute instance = null;
	
	private ConcurrentHashMap<Address, TCElementReceived> listOfReceivedTCs = new ConcurrentHashMap<Address, TCElementReceived>();
	private final Address nodeAddress;
	
	private DetectDuplicates_TCRoute() {
		Shared shared = Shared.getInstance();			// Shared instance
		this.nodeAddress = shared.nodeAddress;
	}
	
	/**
	 * Retrieve the singleton instance of the DetectDuplicates_TCRoute.
	 * @return the singleton instance for the DetectDuplicates_TCRoute.
	 */
	public static synchronized DetectDuplicates_TCRoute getInstance() {
		if(instance == null)	// No singleton instance available
			instance = new DetectDuplicates_TCRoute();
		
		return instance;
	}
	
	/**
	 * Check if the route for the given parameters is a duplicate of a recently seen one.
	 * A route through a different nextHop with an equal or better hopCount is not a duplicate.
	 * @param destAddress The destination address for the route.
	 * @param nextHopAddress The next hop address for the route.
	 * @param hopCount The hopCount for the route.
	 * @return true if the route is a duplicate and has to be discarded, false otherwise.
	 */
	public synchronized boolean checkTCRoute(	Address destAddress, 
												Address nextHopAddress, 
												int hopCount) 
	{
		// Local and broadcast addresses are never treated as duplicates
		if(	destAddress.equals(this.nodeAddress) ||
			destAddress.equals(Address.BROADCAST_ADDRESS)) return false;
		
		int timestamp = Util.getCurrentTimestamp();
		// The first sighting of a destination is stored and accepted.
		if(!this.listOfReceivedTCs.containsKey(destAddress)) {
			// If no entry for this destination I haven't processed this route before
			this.listOfReceivedTCs.put(destAddress, new TCElementReceived(destAddress, nextHopAddress, hopCount, timestamp));
			return false;
		}
		
		TCElementReceived tcElementReceived = this.listOfReceivedTCs.get(destAddress);
		int timestamp_Old = tcElementReceived.timestamp;
		
		// Check if this element is deprecated
		if(Util.getTimestampDifference(timestamp, timestamp_Old) >= AndroidRoutingTable.TC_TIMESTAMP_VALIDATION) {
			this.listOfReceivedTCs.replace(destAddress, new TCElementReceived(destAddress, nextHopAddress, hopCount, timestamp));
			return false;
		} else {		// From here: the same destination entry within the TC validation time
			// A different nextHopAddress with an equal or better hop count is not a duplicate
			Address nextHopAddress_Old = tcElementReceived.nextHop;
			int hopCount_Old = tcElementReceived.hopCount;
			// Within the window, suppose the stored route goes via A with 3 hops. Via B with 3
			// hops is accepted, via B with 4 is a duplicate, and via A is always a duplicate. An
			// accepted alternative does not update the record.
			if(!nextHopAddress.equals(nextHopAddress_Old) && hopCount <= hopCount_Old) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Insert a new route into the duplicate detection & suppression cache.
	 * @param destAddress The destination address for the route.
	 * @param nextHopAddress The next hop address for the route.
	 * @param hopCount The hopCount for the route.
	 */
	public synchronized void insertTCRoute(	Address destAddress, 
											Address nextHopAddress, 
											int hopCount) 
	{
		int timestamp = Util.getCurrentTimestamp();
		// Overwrites regardless of age, which also restarts the validation window for that
		// destination.
		if(this.listOfReceivedTCs.containsKey(destAddress)) {
			// Already created, overwrite
			this.listOfReceivedTCs.replace(destAddress, new TCElementReceived(destAddress, nextHopAddress, hopCount, timestamp));
		} else {
			// Create it
			this.listOfReceivedTCs.put(destAddress, new TCElementReceived(destAddress, nextHopAddress, hopCount, timestamp));
		}
	}
	
	
	
	/**
	 * TC element class for TC messages. Encapsulates the information regarding the received TCs
	 * in order to be able to process them in the future.
	 */
	class TCElementReceived {
		/**
		 * Public mutable fields, read directly by the enclosing cache.
		 */
		public Address destAddress;
		public Address nextHop;
		public int hopCount;
		public int timestamp;
		
		/**
		 * Default constructor for the TCElementReceived, creates an instance of the class with 
		 * the given parameters.
		 * @param destAddress The destination address for the TC.
		 * @param nextHop The nextHop address for the TC.
		 * @param hopCount The hopCount for the TC.
		 * @param timestamp The timestamp for the TC.
		 */
		public TCElementReceived(	Address destAddress, 
									Address nextHop, 
									int hopCount, 
									int timestamp)
		{
			this.destAddress= destAddress;
			this.nextHop	= nextHop;
			this.hopCount	= hopCount;
			this.timestamp	= timestamp;
		}
	}
}
