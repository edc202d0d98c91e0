package G5.Routing;

import G5.BusinessLogic.Address;
import G5.Util.Util;

/**
 * One candidate route to a destination: next hop, non-negative hop count and last refresh time.
 */
class NextHopEntry {
	private Address nextHopAddress;
	private int hopCount;
	private int timestamp;
	
	public NextHopEntry(Address nextHopAddress, int hopCount, int timestamp) {
		this.setNextHopAddress(nextHopAddress);
		this.setHopCount(hopCount);
		this.setTimestamp(timestamp);
	}
	
	public Address getNextHopAddress() {
		return this.nextHopAddress;
	}
	
	public int getHopCount() {
		return this.hopCount;
	}
	
	public int getTimestamp() {
		return this.timestamp;
	}
	
	public void setNextHopAddress(Address nextHopAddress) {
		this.nextHopAddress = nextHopAddress;
	}
	
	/**
	 * Rejects negative counts. Zero is allowed for the self and broadcast routes.
	 */
	public void setHopCount(int hopCount) throws IllegalArgumentException {
		if(hopCount < 0) {
			throw new IllegalArgumentException("hopCount invalid argument.");
		}
		this.hopCount = hopCount;
	}
	
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object other){
	    if (other == null) return false;

	    if (other == this) return true;

	    if (!(other instanceof NextHopEntry)) return false;

	    NextHopEntry compareTo = (NextHopEntry) other;

	    // Equality ignores the timestamp.
	    if((this.getHopCount() == compareTo.getHopCount()) &&
	       (this.getNextHopAddress().equals(compareTo.getNextHopAddress())))
	    	   return true;

	    return false;
	}
	
	// Returns true if the current NextHopEntry is better than the nhe given
	public boolean isBetterThan(NextHopEntry nhe) {
		// Fewer hops wins. On a tie the newer timestamp wins. Equal count and timestamp gives
		// false.
		if(this.getHopCount() < nhe.getHopCount()) return true;
		if(this.getHopCount() > nhe.getHopCount()) return false;
		
		// if newEntry's hopCount == than this's hopCount
		if(nhe.getTimestamp() < this.getTimestamp()) return true;
		
		return false;
	}
	
	// Return true if the next-hop entry's timestamp is within the TIMESTAMP_VALIDATION
	public boolean isValid() {
		// hopCount=0 => allways valid
		// hopCount=MAX_INT => the route to the back-end, it's a permanent route => allways valid 
		// nextHopAddress=back-end => allways valid
		if((this.hopCount == 0) || 
				(this.hopCount == Integer.MAX_VALUE) || 
				(this.nextHopAddress.equals(Address.BACKEND_ADDRESS)))
			return true;
		
		return Util.getTimestampDifference(Util.getCurrentTimestamp(), this.timestamp)
				<= AndroidRoutingTable.HELLO_TIMESTAMP_VALIDATION;
	}
}
