/*
 * Stand-in for the protocol stack's response class (protocolapi, which no registry serves). Each
 * request is answered by one Integer on the stream: 0 is ok, -1 says GSM is not available, -18
 * says the carrier of that GSM socket is down, and another value refuses the request.
 */
package protocolapi;

public class rspns {
	public final int id;

	/**
	 * @param response the object read from the stream in answer to a request
	 */
	public rspns(Object response) {
		this.id = (Integer) response;
	}
}
