package G5.Processing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton around a fixed pool: at most three ProcessingThreads run at once, and
 * further ones wait in the executor's queue.
 */
class ProcessingThreadPool {
	private static ProcessingThreadPool instance = null;
	private static final int MAX_THREADS = 3;	// Maximum allowed threads
	private ExecutorService	threadPool;
	
	private ProcessingThreadPool() {
		this.threadPool = Executors.newFixedThreadPool(ProcessingThreadPool.MAX_THREADS);
	}
	
	/**
	 * Retrieve the singleton instance of the ProcessingThread's threadPool.
	 * @return the shared ProcessingThreadPool instance.
	 */
	public static synchronized ProcessingThreadPool getInstance() {
		if(instance == null)
			instance = new ProcessingThreadPool();
		
		return instance;
	}
	
	/**
	 * Shutdown the thread pool's executor service gracefully.
	 */
	public synchronized void shutdown() {
		this.threadPool.shutdown();
		// Clearing the instance lets the next getInstance build a fresh pool, because a shut-down
		// executor rejects new tasks. The field is written under the class lock that getInstance
		// holds.
		synchronized(ProcessingThreadPool.class) {
			instance = null;
		}
	}
	
	/**
	 * Enqueue the given Processing thread for execution.
	 * @param p The ProcessingThread to be enqueued.
	 */
	public synchronized void enqueueExecution(ProcessingThread p) {
		this.threadPool.execute(p);
	}
}
