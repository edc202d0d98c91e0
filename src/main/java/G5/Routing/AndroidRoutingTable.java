package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.BusinessLogic.PacketType;
import G5.SharedSingletons.PacketACK;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;
import G5.Util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Singleton routing table for a mobile node. Nearly every method locks the instance, so the
 * periodic tasks and incoming packet processing never touch routingTableArray at the same time.
 */
class AndroidRoutingTable implements RoutingTable {
	private static AndroidRoutingTable instance = null;
	
	// --- ROUTING PACKET CLASS CONSTANTS -------------------------------------
	private static final byte 	MSGTYPE_HELLO 			= 1;
	private static final byte 	MSGTYPE_TC 				= 2;
	/**
	 * The first payload byte selects HELLO or TC. TC elements start at byte 1.
	 */
	private static final int 	MSGTYPE_INDEX 			= 0;	// Payload's msgType index
	private static final int 	MSGTYPE_INDEX__TC_PAYLOAD 	= 1;	// TC's payload's TCElements index
	// ------------------------------------------------------------------------
	
	// --- ROUTING PROTOCOL CONSTANTS -----------------------------------------
	private static final int 	HELLO_PERIOD 			= 10;	// 10 seconds
	private static final int	TC_PERIOD	 			= 5;	// 5 seconds
	/**
	 * 10 + 10/2 = 15, one and a half HELLO periods. A route refreshed by each HELLO expires once
	 * the next HELLO is more than half a period late.
	 */
	protected static final int	HELLO_TIMESTAMP_VALIDATION	= HELLO_PERIOD+HELLO_PERIOD/2;	
															// 1 1/2 HELLO periods' time 
	protected static final int  TC_TIMESTAMP_VALIDATION	= 2*TC_PERIOD;		// 2 TC periods 
	// ------------------------------------------------------------------------
	
	// --- SHARED CLASS FIELDS ------------------------------------------------
	private final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;
	
	private final Address nodeAddress;
	// ------------------------------------------------------------------------
	
	// --- SPECIFIC CLASS FIELDS ----------------------------------------------
	private boolean gsmOn								= false;
	private List<RoutingTableLine> routingTableArray	= new ArrayList<RoutingTableLine>();
	private MPRSelectorSet mprSelectorSet				= new MPRSelectorSet();
	/**
	 * TOPOLOGY_CHANGED and tcChanges are written together under sem. genRoutingTC snapshots the
	 * list and resets both at once.
	 */
	private boolean TOPOLOGY_CHANGED					= false;	
	private ArrayList<TCElement> tcChanges				= new ArrayList<TCElement>();
	private final Semaphore sem							= new Semaphore(1, true); 
															// Semaphore to wrap the tcChanges arrayList in mutexes
	private final DetectDuplicates_TCRoute detectDuplicates_TCRoutes 
														= DetectDuplicates_TCRoute.getInstance();
	private final PacketsAwaitingFragments packetsAwaitingFragments 
														= PacketsAwaitingFragments.getInstance();
	private final PacketACK packetACK 					= PacketACK.getInstance();
	// ------------------------------------------------------------------------
	
	// --- PERIODIC ROUTING TASKS (HELLOs and TCs) ----------------------------
	private ScheduledExecutorService scheduledExecService = Executors.newSingleThreadScheduledExecutor();
	// ------------------------------------------------------------------------
	
	
	// --- Constructors and instance retrievers -------------------------------
	private AndroidRoutingTable() {
		Shared shared = Shared.getInstance();		// Shared instance
		this.nodeAddress = shared.nodeAddress;
		this.queueProcessingSender_Radio = shared.queueProcessingSender_Radio;
		
		// These seed routes bypass addRoute, so they queue no TC changes. Hop count 0 makes the
		// broadcast and self entries never expire. The backend entry through broadcast uses
		// Integer.MAX_VALUE, so it is permanent and any real route beats it.
		this.addRoute_AddRouteToRoutingTable(Address.BROADCAST_ADDRESS, Address.BROADCAST_ADDRESS, 0);
		this.addRoute_AddRouteToRoutingTable(Address.BACKEND_ADDRESS, Address.BROADCAST_ADDRESS, Integer.MAX_VALUE);
		this.addRoute_AddRouteToRoutingTable(nodeAddress, nodeAddress, 0);
		
		// The first HELLO is sent at once, then one every 10 seconds. If a run throws,
		// scheduleAtFixedRate suppresses all later runs of that task.
		this.scheduledExecService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				AndroidRoutingTable.this.sendRoutingHello();
			}
		}, 0, HELLO_PERIOD, TimeUnit.SECONDS);
		
		// Stale entries are dropped before the TC is built. Expiry here queues no TC remove
		// elements.
		this.scheduledExecService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				AndroidRoutingTable.this.clearInvalidEntries();
				AndroidRoutingTable.this.sendRoutingTC_IfAvailable();
				
				// Debug print routing table
				AndroidRoutingTable.this.printRoutingTable();
			}
		}, 0, TC_PERIOD, TimeUnit.SECONDS);
	}
	
	/**
	 * Retrieve the singleton instance of the AndroidRoutingTable.
	 * @return the singleton instance of the AndroidRoutingTable.
	 */
	public static synchronized AndroidRoutingTable getInstance() {
		// Synchronized so two first callers cannot start two schedulers.
		if(instance == null) instance = new AndroidRoutingTable();
		return instance;
	}
	// ------------------------------------------------------------------------
	
	
	// --- ROUTING TABLE ------------------------------------------------------
	// Add or update a route in the routing table
	@Override
	public synchronized boolean addRoute(	Address destAddress, 
											Address nextHopAddress, 
											int hopCount) 
	{
		// Check if is a new node
		boolean newNode;
		// The lookup only tells whether the destination already had a line. NoSuchElementException
		// means it was absent.
		try {
			this.getRoutingTableLineIndex(destAddress);
			newNode = false;
		} catch(NoSuchElementException e) {
			newNode = true;
		}
		
		boolean changedRT = this.addRoute_AddRouteToRoutingTable(destAddress, nextHopAddress, hopCount);
		
		// Broadcast and self routes are never announced. A new next hop announces the line's best
		// hop count, as the TC for a new neighbour does. The return value says whether the line is
		// new, not whether the route changed.
		if(changedRT && !destAddress.equals(Address.BROADCAST_ADDRESS) && !destAddress.equals(this.nodeAddress)) {
			this.addTCChange_Add(destAddress, this.routingTableArray.get(this.getRoutingTableLineIndex(destAddress)).getHopCount());
		}
		
		return newNode;
	}
	
	/**
	 * Reports the change flag from RoutingTableLine.addEntry. A new line always counts as changed.
	 * No TC change is queued here; callers decide that.
	 */
	private synchronized boolean addRoute_AddRouteToRoutingTable(	Address destAddress, 
																	Address nextHopAddress, 
																	int hopCount) 
	{
		int index;
		try {
			index = this.getRoutingTableLineIndex(destAddress);
			return this.routingTableArray.get(index).addEntry(nextHopAddress, hopCount, Util.getCurrentTimestamp());
		} catch(NoSuchElementException e) {
			RoutingTableLine rtl = new RoutingTableLine(destAddress);
			rtl.addEntry(nextHopAddress, hopCount, Util.getCurrentTimestamp());
			this.routingTableArray.add(rtl);
			return true;
		}
	}
	
	// Remove a given route from the specific destination address
	@Override
	public synchronized void removeRoute(Address destAddress, Address nextHopAddress) {
		int index;
		try {
			index = this.getRoutingTableLineIndex(destAddress);
			try {
				this.routingTableArray.get(index).removeEntry(nextHopAddress);
				// A TC remove is queued only when removeEntry succeeds. An unknown destination or
				// next hop is ignored silently.
				this.addTCChange_Remove(destAddress);
			} catch(IllegalArgumentException e) { }
		} catch(NoSuchElementException e) { }
	}
	
	// Retrieve the route's next hop address for a given destination
	@Override
	public synchronized Address getNextHopAddress(Address destAddress) {
		int index;
		try {
			index = this.getRoutingTableLineIndex(destAddress);
			return this.routingTableArray.get(index).getNextHopAddress();
		} catch(NoSuchElementException e) { }
		
		// An unknown destination falls back to broadcast.
		return Address.BROADCAST_ADDRESS;
	}
	
	// Retrieve output interface for a given Packet
	@Override
	public synchronized OutputInterface getOutputInterface(Packet packet) {
		// Get routing info
		Address destAddress 	= packet.getHeader().getDestinationAddress();
		Address nextHopAddress 	= packet.getHeader().getNextHopAddress();
		
		// Order matters. Self goes to the HMI. The backend goes over GSM only while GSM is on.
		// Otherwise unicast radio needs both a specific destination and a specific next hop;
		// everything else is broadcast.
		if(destAddress.equals(this.nodeAddress))
			return OutputInterface.HMI;
		
		if(destAddress.equals(Address.BACKEND_ADDRESS) && this.getGSMOnState())
			return OutputInterface.GSM;
		
		if(	!destAddress.equals(Address.BROADCAST_ADDRESS) &&
			!nextHopAddress.equals(Address.BROADCAST_ADDRESS))
			return OutputInterface.RADIO;
		
		return OutputInterface.BROADCAST;
	}
	
	// Retrieve whether a Packet is for this node
	@Override
	public synchronized boolean validatePacket(Packet packet) {
		// Check CRC and length
		if(!packet.validatePacket())
			return false;
		
		// Check if for me (nextHopAddress field)
		if(	!packet.getHeader().getNextHopAddress().equals(this.nodeAddress) &&
			!packet.getHeader().getNextHopAddress().equals(Address.BROADCAST_ADDRESS) &&
			!packet.getHeader().getNextHopAddress().equals(Address.NULL_ADDRESS))
			return false;
		// Accepts a next hop that is this node, broadcast or the null address.
		return true;
	}
	
	@Override
	public synchronized void processRoutingPacket(PacketFragments packetFragments, byte[] payload) {
		Routing routing = Routing.getInstance();
		
		// --- Routing packet received and for me to process ---
		// Process payload
		switch(payload[AndroidRoutingTable.MSGTYPE_INDEX]) {
			case MSGTYPE_HELLO:
				// HELLO message received
				this.processReceivedHelloMessage(packetFragments.getOriginAddress());
				break;
			// Only TCs are ACKed, one ACK per received fragment. HELLOs get no ACK.
			case MSGTYPE_TC:
				// TC message received
				this.processReceivedTCMessage(packetFragments.getOriginAddress(), payload);
				
				// ACK the fragments of the received TC
				for(Packet p : routing.genRoutingACKMessage(packetFragments.getFragments())) 
					this.queueProcessingSender_Radio.offer(p);
				break;
		}
		
	}
	// Change gsm state and add/remove the route to the backend
	@Override
	public synchronized void setGSMOnState(boolean state) {
		this.gsmOn = state;
		
		if(state) {
			// The direct backend route has hop count 1 and never expires, because its next hop is
			// the backend. Turning GSM off removes only this entry and leaves the permanent route
			// through broadcast.
			this.addRoute_AddRouteToRoutingTable(Address.BACKEND_ADDRESS, Address.BACKEND_ADDRESS, 1);
			this.addTCChange_Add(Address.BACKEND_ADDRESS, 1);
		} else {
			this.removeRoute(Address.BACKEND_ADDRESS, Address.BACKEND_ADDRESS);
		}
	}
	// ------------------------------------------------------------------------
	
	// --- ROUTING PROTOCOL FUNCTIONS -----------------------------------------
	// ------ HELLO ---------------------------------------------------------
	// Generate Hello message
	private synchronized Packet genRoutingHello() {
		// TTL field = 1
		
		// 1 byte to send: Hello packet identifier
		byte[] payload = {MSGTYPE_HELLO};
		
		// TTL 1 and a broadcast next hop keep a HELLO to direct neighbours only.
		Packet packet = new Packet( PacketType.ROUTING,
									this.nodeAddress,
									Address.BROADCAST_ADDRESS,
									payload);
		
		packet.getHeader().setNextHopAddress(Address.BROADCAST_ADDRESS);
		packet.getHeader().setTTL(1);
		packet.calculateCRC();
		return packet;
	}
	
	// Process HELLO packet
	private synchronized void processReceivedHelloMessage(Address originAddr) {
		// addRoute returns true only when originAddr had no routing line before this HELLO.
		boolean newNode = this.addRoute(originAddr, originAddr, 1);		// Add 1-hop direct route
		
		// Refreshes every route whose next hop is this neighbour, so multi-hop routes through it
		// stay alive too.
		this.updateTimestampOnRoutes(originAddr);
		
		// A new neighbour makes the next TC re-announce every usable route, so it learns the whole
		// table. Self, broadcast and routes whose next hop is broadcast are skipped. A line that
		// throws NoSuchElementException is skipped.
		if(newNode) {
			for(RoutingTableLine rtl : this.routingTableArray) {
				try {
					Address destAddress = rtl.getDestAddress();
					int hopCount 		= rtl.getHopCount();
					if(	!rtl.getDestAddress().equals(this.nodeAddress) &&
						!rtl.getDestAddress().equals(Address.BROADCAST_ADDRESS) &&
						!rtl.getNextHopAddress().equals(Address.BROADCAST_ADDRESS))
					{	
						// Add new node to my TC message
						this.addTCChange_Add(destAddress, hopCount);
					}
				} catch (NoSuchElementException e) { }
			}
		}
		
		// MPRs
		this.addNodeToMPRSet(originAddr);
		
	}
	
	private synchronized void updateTimestampOnRoutes(Address nextHop) {
		for(RoutingTableLine rtl : this.routingTableArray)
			rtl.updateTimestamp(nextHop, Util.getCurrentTimestamp());
	}
	
	// ------ TC ------------------------------------------------------------
	// Generate TC message 
	private synchronized Packet[] genRoutingTC() throws InterruptedException {
		// Only the snapshot is sent. Changes queued after the permit is released wait for the next
		// TC.
		List<TCElement> tcElements_List;
		
		try {
			this.sem.acquire();
			
			// Precalculate broadcasted message
			tcElements_List = new ArrayList<TCElement>(this.tcChanges);
			
			// Reset list of changes
			this.tcChanges.clear();
			
			// Reset status
			this.TOPOLOGY_CHANGED = false;
			
			this.sem.release();
		} catch (InterruptedException e) {
			this.sem.release();
			throw e;
		}
		
		// --- Precalculate TC message ---
		// Payload to send
		byte[] payload = {MSGTYPE_TC};
		
		// The payload is the type byte followed by each element's bytes. Each announced route is
		// recorded in the duplicate cache with this node as next hop.
		for(TCElement tce : tcElements_List) {
			// For every tc element, add it to the sending payload and insert it into the 
			// tc duplicate detection & suppression table
			payload = Util.byteArrayCat(payload, tce.toByteArray());
			this.detectDuplicates_TCRoutes.insertTCRoute(tce.destAddress, this.nodeAddress, tce.hopCount);
		}
		
		// The payload may span several packets. Each fragment's header is changed before its CRC
		// is computed, so calculateCRC must stay last.
		Packet[] packets  = Packet.fragmentPayload( PacketType.ROUTING,
													this.nodeAddress,
													Address.BROADCAST_ADDRESS,
													payload);
		
		for(Packet p : packets) {
			p.getHeader().setNextHopAddress(Address.BROADCAST_ADDRESS);
			p.getHeader().setTTL(1);
			p.calculateCRC();
		}
		
		return packets;
	}
	
	// Process incoming TC message
	private synchronized void processReceivedTCMessage(Address originAddress, byte[] payload) {
		// Next hop address can be retrieved from the packet source address, 
		// for TC messages it is morally correct to retrieve from the payload but
		// it's easier from th source address.
		Address nextHopAddress = originAddress;
		TCElement[] tcElements;
		
		try {
			// Retrieve payload containing the tcElements
			byte[] tcElements_Payload = Util.getSubarray(payload, AndroidRoutingTable.MSGTYPE_INDEX__TC_PAYLOAD);
			
			// Split the payload into the different tcElements (3 bytes each)
			List<TCElement> tcElements_List = new ArrayList<TCElement>();
			try {
				// Elements are 3 bytes each. A parse error ends the list with the elements read so
				// far. A failure in the outer block drops the whole message.
				for(int i=0; i+3<=payload.length; i+=3) {
					// Insert tcElements into list
					tcElements_List.add(new TCElement(Util.getSubarray(tcElements_Payload, i, i+3)));
				}
			} catch (Exception e) { }
			
			// Create array from the list of tcElements
			tcElements = tcElements_List.toArray(new TCElement[tcElements_List.size()]);
		} catch (Exception e) { return; }
		
		// The duplicate check is per element, keyed on the sender as next hop.
		for(TCElement tce : tcElements) {
			if (!this.detectDuplicates_TCRoutes.checkTCRoute(tce.destAddress, nextHopAddress, tce.hopCount)) {
				// Add/Remove route depending on the TC message
				// This route is a valid 1 hop more than the received TC packet so the hop count has to be increased
				// Take care of myself (local loop)
				if(!tce.destAddress.equals(nodeAddress)) {
					// The route goes one hop further through the sender: an advertised 2 is stored
					// as 3. A remove ignores the hop count.
					if(tce.addRemove) this.addRoute(tce.destAddress, nextHopAddress, tce.hopCount+1);
					else this.removeRoute(tce.destAddress, nextHopAddress);
				}
			}
		}
	}
	
	/**
	 * Removes carry hop count -1. Only adds carry a real count.
	 */
	private synchronized void addTCChange_Add(Address destAddress, int hopCount) {
		this.addTCChange(new TCElement(destAddress, true, hopCount));
	}
	
	private synchronized void addTCChange_Remove(Address destAddress) {
		this.addTCChange(new TCElement(destAddress, false, -1));
	}
	
	private synchronized void addTCChange(TCElement toChange) {
		try {
			this.sem.acquire();
			this.tcChanges.add(toChange);
			// The flag is set together with the change under the same permit.
			this.TOPOLOGY_CHANGED = true;
			this.sem.release();
		} catch(InterruptedException e) {
			this.sem.release();
		}
	}
	
	// ------ TCs and HELLOs management -------------------------------------
	// Enqueue Routing Hello on the given message queue
	private void sendRoutingHello() {
		this.queueProcessingSender_Radio.offer(this.genRoutingHello());
	}
	
	// Enqueue Routing TC if topology changed and I'm an MPR
	private void sendRoutingTC_IfAvailable() {
		// isMPR always returns true, so any queued change triggers a TC.
		if(this.TOPOLOGY_CHANGED && this.isMPR()) {
			try {
				// Precalculate message
				Packet[] packets = this.genRoutingTC();
			
				// Enqueue message
				for(Packet p : packets) 
					this.queueProcessingSender_Radio.offer(p);
				
				// Wait for an ACK of every packet from every neighbour
				for(Address adr : this.getNeighbours()) {
					// Each neighbour gets its own copy per fragment to await ACK. For example, 2
					// neighbours and 3 fragments give 6 tracked copies, while each broadcast
					// original is sent once.
					for(Packet p : packets) {
						// For every packet to send, make a copy of it, set the 
						// destination address and announce it as a packet waiting for ACK
						Packet tmp = new Packet(p);
						tmp.getHeader().setDestinationAddress(adr);
						this.packetACK.addPacket(tmp);
					}
				}
			} catch (InterruptedException e) {}
		}
	}
	// ------------------------------------------------------------------------
	// --- MPR management -----------------------------------------------------
	public synchronized void addNodeToMPRSet(Address address) {
		if(!this.mprSelectorSet.contains(address))
			this.mprSelectorSet.add(address);
	}
	
	/**
	 * Throws when absent, unlike addNodeToMPRSet, which ignores duplicates.
	 */
	public synchronized void removeNodeFromMPRSet(Address address) throws IllegalArgumentException {
		if(!this.mprSelectorSet.contains(address))
			throw new IllegalArgumentException("Trying to remove non-existing node");
		
		this.mprSelectorSet.remove(address);
	}
	
	// Every node currently acts as an MPR
	private synchronized boolean isMPR() {
		return true;
	}
	// ------------------------------------------------------------------------
	// --- Aux functions ------------------------------------------------------
	private synchronized Address[] getNeighbours() {
		List<Address> ret = new ArrayList<Address>();
		for(RoutingTableLine rtl : this.routingTableArray) {
			// Neighbours are 1-hop lines. The backend is excluded because its direct GSM route
			// also has hop count 1.
			if(	rtl.getHopCount()==1 && 
				!(rtl.getDestAddress().equals(Address.BACKEND_ADDRESS)))
					ret.add(rtl.getDestAddress());
		}
						
		return ret.toArray(new Address[ret.size()]);
	}
	
	private synchronized void clearInvalidEntries() {
		for(RoutingTableLine rtl : this.routingTableArray)
			rtl.clearInvalidEntries();
	}
	// ------------------------------------------------------------------------
	// --- AUXILIAR FUNCTIONS -------------------------------------------------
	private synchronized boolean getGSMOnState() {
		return this.gsmOn;
	}
	
	/**
	 * Linear scan. Absence is signalled by the exception, not by -1, and callers branch on it.
	 */
	private synchronized int getRoutingTableLineIndex(Address destAddress) throws NoSuchElementException {
		for(int i=0; i<this.routingTableArray.size(); i++) {
			if(this.routingTableArray.get(i).getDestAddress().equals(destAddress))
				return i;
		}
		throw new NoSuchElementException("There isn't a routing table line containing the given destination address");
	}
	
	private synchronized void printRoutingTable() {
		// Debug print
		String ret = new String();
		ret += "ROUTING TABLE " + this.nodeAddress.getAddress_Int() + ":" + "|";
		
		for(RoutingTableLine rtl : this.routingTableArray) {
			ret += "Dest: " + rtl.getDestAddress().getAddress_Int() + "|";
			for(NextHopEntry nhe : rtl.getAllNextHopEntries())
				ret += " Next-hop: " + nhe.getNextHopAddress().getAddress_Int() + 
					   " Hop count: " + nhe.getHopCount() + "|";
		}
		
		System.out.println(ret);
	}
	// ------------------------------------------------------------------------

}
