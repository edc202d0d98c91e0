package G5;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.Processing.Processing;
import G5.Receiver.Receiver;
import G5.Routing.Routing;
import G5.Sender.Sender;
import G5.SharedSingletons.Shared;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Starts one node:
 *   android ADDRESS [gsm] [HOST [PORT]]
 *   backend [HOST [PORT]]
 * An Android node started with gsm turns GSM on; should the stack give it none, its first GSM send
 * gets -1 and the Sender turns GSM off.
 * The protocol stack listens on HOST (default localhost) at PORT (default 7000) for the node's
 * requests and at PORT+1 for its own requests to the node. The node names its address first on
 * both connections.
 */
public class Main {
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 7000;

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || (args[0].equalsIgnoreCase("android") && args.length < 2)) {
			System.out.println("Usage: android ADDRESS [gsm] [HOST [PORT]] | backend [HOST [PORT]]");
			System.exit(2);
		}
		NodeType nodeType = NodeType.valueOf(args[0].toUpperCase());
		int next = nodeType == NodeType.BACKEND ? 1 : 2;
		boolean gsm = nodeType == NodeType.ANDROID && args.length > next && args[next].equalsIgnoreCase("gsm");
		if (gsm)
			next++;
		Address nodeAddress = new Address(nodeType == NodeType.BACKEND ? Address.BACKEND_ADDRESS.getAddress()
				: (byte) Integer.parseInt(args[1]));
		String host = args.length > next ? args[next] : DEFAULT_HOST;
		int port = args.length > next + 1 ? Integer.parseInt(args[next + 1]) : DEFAULT_PORT;

		// Pro: the node's requests and their answers
		Socket pro = new Socket(host, port);
		ObjectOutputStream socketProReq = new ObjectOutputStream(pro.getOutputStream());
		socketProReq.writeObject(nodeAddress.getAddress_Int());
		socketProReq.flush();
		ObjectInputStream socketProResp = new ObjectInputStream(pro.getInputStream());

		// App: the stack's requests and the node's answers
		Socket app = new Socket(host, port + 1);
		ObjectOutputStream socketAppResp = new ObjectOutputStream(app.getOutputStream());
		socketAppResp.writeObject(nodeAddress.getAddress_Int());
		socketAppResp.flush();
		ObjectInputStream socketAppReq = new ObjectInputStream(app.getInputStream());

		Shared.getInstance(socketAppReq, socketAppResp, socketProReq, socketProResp,
				new ConcurrentLinkedQueue<Packet>(), new ConcurrentLinkedQueue<Packet>(),
				new ConcurrentLinkedQueue<PacketFragments>(), new ConcurrentLinkedQueue<Packet>(),
				new ConcurrentLinkedQueue<Packet>(), nodeAddress, nodeType);

		// The stack answers -1 where the node has no GSM, and the Sender then turns it off
		if (gsm)
			Routing.getInstance().setGSMOnState(true);

		System.out.println(nodeType + " node " + nodeAddress.getAddress_Int() + " started");
		new Receiver().start();
		new Processing().start();
		new Sender().start();
	}
}
