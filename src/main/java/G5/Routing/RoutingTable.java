/*
 * Contract for the Android and backend routing tables that Routing picks from. It covers adding
 * and removing routes, next-hop and output-interface lookup, packet validation, handling
 * reassembled routing payloads other than ACKs, and the GSM state.
 */
package G5.Routing;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;

public interface RoutingTable {

    boolean addRoute(Address destAddress, Address nextHopAddress, int hopCount);
    void removeRoute(Address destAddress, Address nextHopAddress);
    Address getNextHopAddress(Address destAddress);
    OutputInterface getOutputInterface(Packet packet);
    boolean validatePacket(Packet packet);
    void processRoutingPacket(PacketFragments packetFragments, byte[] payload);
    void setGSMOnState(boolean gsmOnState);
}
