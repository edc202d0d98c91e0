/*
 * Checks how RoutingTableLine handles the next-hop entries for one destination. It covers
 * refreshing one entry before invalid entries are cleared, reordering when a known next hop gets a
 * new hop count, and value equality of NextHopEntry.
 */
package G5.Routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import G5.BusinessLogic.Address;
import G5.Util.Util;

import java.util.Arrays;

import org.junit.Test;

public class RoutingTableLineTest {

	@Test
	public void helloRefreshesOnlyTheRoutesThroughItsSender() {
		int now = Util.getCurrentTimestamp();
		RoutingTableLine line = new RoutingTableLine(new Address((byte) 4));
		// Both entries start older than now by 20, and only the entry through 1 is refreshed
		// afterwards.
		line.addEntry(new Address((byte) 1), 2, now - 20);
		line.addEntry(new Address((byte) 3), 2, now - 20);

		line.updateTimestamp(new Address((byte) 1), now);
		line.clearInvalidEntries();

		// The next-hop addresses are expected to read 1 then 255, so the entry through 3, which
		// was not refreshed, no longer shows.
		assertArrayEquals(new int[] { 1, 255 }, Arrays.stream(line.getAllNextHopEntries())
				.mapToInt(entry -> entry.getNextHopAddress().getAddress_Int()).toArray());
	}

	@Test
	public void aNewHopCountForAKnownNextHop_MovesItsEntryIntoOrder() {
		RoutingTableLine line = new RoutingTableLine(new Address((byte) 4));
		line.addEntry(new Address((byte) 1), 2, Util.getCurrentTimestamp());
		line.addEntry(new Address((byte) 3), 3, Util.getCurrentTimestamp());

		// The entry through 3 drops from hop count 3 to 1, below the 2 of the entry through 1, so
		// it is expected to come first.
		line.addEntry(new Address((byte) 3), 1, Util.getCurrentTimestamp());

		assertEquals(3, line.getNextHopAddress().getAddress_Int());
		assertEquals(1, line.getHopCount());
	}

	@Test
	public void entriesThroughEqualAddresses_AreEqual() {
		int now = Util.getCurrentTimestamp();
		assertEquals(new NextHopEntry(new Address((byte) 1), 2, now), new NextHopEntry(new Address((byte) 1), 2, now));
	}
}
