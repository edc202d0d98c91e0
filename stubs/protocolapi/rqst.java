/*
 * Stand-in for the protocol stack's request class (protocolapi, which no registry serves), written
 * from the calls the node makes. A request travels both ways: the node asks the stack to send
 * (id 17: a frame, over radio when arg is 17, else over the GSM socket arg) or to show a payload on
 * the HMI (id 34); the stack hands the node a received frame (id 17, arg the radio 17 or the GSM
 * socket it came on) or a message typed at the HMI (id 34, arg the destination address, flag the
 * priority, data the text).
 */
package protocolapi;

import java.io.Serializable;

public class rqst implements Serializable {
	private static final long serialVersionUID = 1L;

	public final byte id;
	public final byte arg;
	public final boolean flag;
	public final byte[] data;

	public rqst(byte id, byte arg, boolean flag, byte[] data) {
		this.id = id;
		this.arg = arg;
		this.flag = flag;
		this.data = data;
	}
}
