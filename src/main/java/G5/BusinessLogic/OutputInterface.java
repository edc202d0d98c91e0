package G5.BusinessLogic;

/**
 * Where a processed packet leaves the node.
 */
public enum OutputInterface {
	HMI, GSM, RADIO, BROADCAST
}
