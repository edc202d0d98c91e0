package G5.Routing;

import static org.junit.Assert.assertArrayEquals;

import G5.BusinessLogic.Address;
import G5.Util.Util;

import java.util.Arrays;

import org.junit.Test;

public class RoutingTableLineTest {

	@Test
	public void helloRefreshesOnlyTheRoutesThroughItsSender() {
		int now = Util.getCurrentTimestamp();
		RoutingTableLine line = new RoutingTableLine(new Address((byte) 4));
		line.addEntry(new Address((byte) 1), 2, now - 20);
		line.addEntry(new Address((byte) 3), 2, now - 20);

		line.updateTimestamp(new Address((byte) 1), now);
		line.clearInvalidEntries();

		assertArrayEquals(new int[] { 1, 255 }, Arrays.stream(line.getAllNextHopEntries())
				.mapToInt(entry -> entry.getNextHopAddress().getAddress_Int()).toArray());
	}
}
