package norvinia;

/**
 * Thread that calls doLoop again and again until requestToStop is called. A doLoop that is running
 * finishes first; requestToStop does not interrupt it.
 */
public abstract class MyThread extends Thread {

	private volatile boolean stopRequested;

	public MyThread() {
		super();
	}

	public MyThread(String name) {
		super(name);
	}

	protected abstract void doLoop();

	public void requestToStop() {
		this.stopRequested = true;
	}

	@Override
	public void run() {
		while (!this.stopRequested) {
			this.doLoop();
		}
	}

}
