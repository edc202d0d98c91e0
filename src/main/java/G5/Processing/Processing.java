/*
 * Runs as a MainComponent whose execution step polls the shared receiver queues without blocking.
 * Each call moves at most one packet into the pool, so the normal queue is served only on passes
 * where the priority queue is empty.
 */
package G5.Processing;

import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.Packet;
import G5.SharedSingletons.Shared;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes the received packets, priority ones first, and hands each to the pool as a
 * ProcessingThread.
 */
public class Processing extends MainComponent {

	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

	public Processing() {
		super("Processing");
		Shared shared = Shared.getInstance();

		this.queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
		this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;
	}

	@Override
	protected void initialization() {
	}

	@Override
	protected void execution() {
		// poll returns null on an empty queue instead of waiting, so a pass with both queues empty
		// hands nothing to the pool.
		Packet packet = this.queueReceiverProcessing_Priority.poll();
		if (packet == null)
			packet = this.queueReceiverProcessing_Normal.poll();

		if (packet != null)
			ProcessingThreadPool.getInstance().enqueueExecution(new ProcessingThread(packet));
	}
}
