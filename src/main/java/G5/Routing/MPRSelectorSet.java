package G5.Routing;

import G5.BusinessLogic.Address;

import java.util.HashSet;

/**
 * The neighbours that selected this node as their multipoint relay.
 */
class MPRSelectorSet extends HashSet<Address> {
	private static final long serialVersionUID = 1L;
}
