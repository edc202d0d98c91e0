/*
 * Stand-in for the protocol stack that the node runs on: its radio, GSM modem and HMI are a
 * device's, and no registry serves them. One process serves several node processes on loopback.
 *
 * Usage: protocolapi.StackStandIn [PORT] CHAIN... [gsm=ADDRESS,...]
 *   CHAIN   radio links, such as 1-2-3 (1 hears 2, 2 hears 1 and 3)
 *   gsm=    the Android nodes that have GSM; the backend is reached only over GSM
 * A node connects to PORT (default 7000) with its requests and to PORT+1 for the stack's, and
 * names its address first on both. Each line typed here is a message typed at a node's HMI:
 *   NODE DESTINATION [priority] TEXT        (TEXT LOGIN or MONITORING sends those payloads)
 * where a node is its address or the word backend.
 */
package protocolapi;

import G5.BusinessLogic.Address;
import G5.SharedSingletons.Shared;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StackStandIn {
	private static final byte REQUEST_FRAME = 17;
	private static final byte REQUEST_HMI = 34;
	private static final byte RADIO = 17;
	private static final int OK = 0;
	private static final int NO_GSM = -1;
	private static final int SOCKET_DOWN = -18;
	private static final int BACKEND = Address.BACKEND_ADDRESS.getAddress_Int();

	private final Map<Integer, Set<Integer>> radioNeighbours = new HashMap<>();
	private final Set<Integer> gsmNodes = new HashSet<>();
	private final Map<Integer, Node> nodes = new ConcurrentHashMap<>();
	private byte lastSocketID = 0;

	/** One connected node: the connection on which the stack hands it requests. */
	private class Node {
		final int address;
		final byte socketID;
		ObjectOutputStream appReq;
		ObjectInputStream appResp;

		Node(int address, byte socketID) {
			this.address = address;
			this.socketID = socketID;
		}

		/** Hands the node a request and returns its answer. */
		synchronized int request(rqst request) throws IOException, ClassNotFoundException {
			this.appReq.writeObject(request);
			this.appReq.flush();
			this.appReq.reset();
			return (Integer) this.appResp.readObject();
		}
	}

	public static void main(String[] args) throws IOException {
		StackStandIn stack = new StackStandIn();
		int port = 7000;
		for (String arg : args) {
			if (arg.matches("\\d+"))
				port = Integer.parseInt(arg);
			else if (arg.startsWith("gsm="))
				for (String node : arg.substring(4).split(","))
					stack.gsmNodes.add(Integer.parseInt(node));
			else
				stack.addChain(arg.split("-"));
		}
		ServerSocket proServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket appServer = new ServerSocket(port + 1, 50, InetAddress.getLoopbackAddress());
		System.out.println("Stack stand-in on ports " + port + " and " + (port + 1) + "; radio links "
				+ stack.radioNeighbours + "; GSM on " + stack.gsmNodes);

		new Thread(() -> stack.acceptApp(appServer)).start();
		new Thread(() -> stack.readHMILines()).start();
		while (true) {
			Socket socket = proServer.accept();
			new Thread(() -> stack.servePro(socket)).start();
		}
	}

	private void addChain(String[] chain) {
		for (int i = 0; i + 1 < chain.length; i++) {
			int a = Integer.parseInt(chain[i]), b = Integer.parseInt(chain[i + 1]);
			this.radioNeighbours.computeIfAbsent(a, k -> new HashSet<>()).add(b);
			this.radioNeighbours.computeIfAbsent(b, k -> new HashSet<>()).add(a);
		}
	}

	/** Reads a node's requests and answers each, until the node leaves. */
	private void servePro(Socket socket) {
		Node node = null;
		try {
			// The node is known before it gets the stream header it waits for, and so before it
			// opens its second connection
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			node = this.connect((Integer) in.readObject());
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			while (true) {
				out.writeObject(this.handle(node, (rqst) in.readObject()));
				out.flush();
				out.reset();
			}
		} catch (IOException | ClassNotFoundException e) {
			if (node != null && this.nodes.remove(node.address, node))
				System.out.println(name(node.address) + " left");
		}
	}

	private synchronized Node connect(int address) {
		byte socketID = 0;
		// A new socket for each GSM connection; 17 stands for the radio
		if (this.gsmNodes.contains(address) && address != BACKEND)
			socketID = ++this.lastSocketID == RADIO ? ++this.lastSocketID : this.lastSocketID;
		Node node = new Node(address, socketID);
		this.nodes.put(address, node);
		System.out.println(name(address) + " connected" + (socketID != 0 ? ", GSM socket " + socketID : ""));
		return node;
	}

	/** Pairs each connection for the stack's requests with the node that names itself on it. */
	private void acceptApp(ServerSocket appServer) {
		while (true) {
			try {
				Socket socket = appServer.accept();
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				int address = (Integer) in.readObject();
				Node node = this.nodes.get(address);
				synchronized (node) {
					node.appReq = out;
					node.appResp = in;
				}
			} catch (IOException | ClassNotFoundException | NullPointerException e) {
				System.out.println("Refused a connection: " + e);
			}
		}
	}

	private int handle(Node from, rqst request) {
		if (request.id == REQUEST_HMI) {
			System.out.println("[HMI of " + name(from.address) + "] " + text(request.data));
			return OK;
		}
		if (request.id != REQUEST_FRAME)
			return NO_GSM;
		if (request.arg == RADIO) {
			for (int neighbour : this.radioNeighbours.getOrDefault(from.address, Set.of()))
				this.deliver(this.nodes.get(neighbour), new rqst(REQUEST_FRAME, RADIO, false, request.data));
			return OK;
		}
		if (from.address == BACKEND) {
			for (Node node : this.nodes.values())
				if (node.socketID == request.arg && node.socketID != 0)
					return this.deliver(node, new rqst(REQUEST_FRAME, (byte) 0, false, request.data)) ? OK : SOCKET_DOWN;
			return SOCKET_DOWN;
		}
		if (from.socketID == 0)
			return NO_GSM;
		// Over GSM a frame reaches the backend, if it is running
		this.deliver(this.nodes.get(BACKEND), new rqst(REQUEST_FRAME, from.socketID, false, request.data));
		return OK;
	}

	/** @return true if the node took the request; a node that can't be reached is dropped */
	private boolean deliver(Node node, rqst request) {
		if (node == null || node.appReq == null)
			return false;
		try {
			int answer = node.request(request);
			if (answer != OK)
				System.out.println(name(node.address) + " answered " + answer);
			return true;
		} catch (IOException | ClassNotFoundException e) {
			if (this.nodes.remove(node.address, node))
				System.out.println(name(node.address) + " left");
			return false;
		}
	}

	/** Each line is a message typed at a node's HMI. */
	private void readHMILines() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+", 3);
				if (words.length < 3) {
					System.out.println("Type: NODE DESTINATION [priority] TEXT");
					continue;
				}
				boolean priority = words[2].startsWith("priority ");
				String text = priority ? words[2].substring(9) : words[2];
				byte[] payload = text.equals("LOGIN") ? Shared.LOGIN_PAYLOAD
						: text.equals("MONITORING") ? Shared.MONITORING_PAYLOAD : text.getBytes();
				try {
					Node node = this.nodes.get(address(words[0]));
					if (!this.deliver(node, new rqst(REQUEST_HMI, (byte) address(words[1]), priority, payload)))
						System.out.println("No node " + words[0]);
				} catch (NumberFormatException e) {
					System.out.println("Not an address: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			System.out.println("Stopped reading input: " + e);
		}
	}

	private static int address(String word) {
		return word.equals("backend") ? BACKEND : Integer.parseInt(word);
	}

	private static String name(int address) {
		return address == BACKEND ? "backend" : "node " + address;
	}

	private static String text(byte[] payload) {
		if (Arrays.equals(payload, Shared.LOGIN_PAYLOAD))
			return "<login payload>";
		if (Arrays.equals(payload, Shared.MONITORING_PAYLOAD))
			return "<monitoring payload>";
		return new String(payload);
	}
}
