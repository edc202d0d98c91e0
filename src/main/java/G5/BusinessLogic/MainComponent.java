package G5.BusinessLogic;

public abstract class MainComponent extends Thread{
	/**
	 * Constructor passing the name of the Thread
	 * 
	 * @param threadName
	 *            of the Thread
	 */
	public MainComponent(String threadName) {
		super(threadName);
	}

	/**
	 * Method where the logic is implemented.
	 */
	@Override
	public void run() {
		
		//Initialization operations made only once
		initialization();
		
		//Loop Routine, until stopExecution interrupts the thread
		while (!this.isInterrupted()) {
			//Code to continuously execute
			execution();
		}
	}

	public void stopExecution() {
		this.interrupt();
	}
	
	/**
	 * Any code to be executed only once should be here.
	 */
	protected abstract void initialization();
	
	/**
	 * Any code to be repeated should be here.
	 */
	protected abstract void execution();
}
