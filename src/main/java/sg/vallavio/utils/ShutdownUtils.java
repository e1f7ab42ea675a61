package sg.vallavio.utils;

/**
 * A shutdown flag shared between a worker thread and the threads that stop it.
 */
public class ShutdownUtils {

	private boolean bShutdownRequested = false;
	private boolean bShutdownDone = false;

	public synchronized boolean isShutdownRequested() {
		return bShutdownRequested;
	}

	/**
	 * With bWaitUntilDone, blocks until the worker calls setShutdownDone.
	 */
	public synchronized void requestShutdown(boolean bWaitUntilDone) {
		bShutdownRequested = true;
		while (bWaitUntilDone && !bShutdownDone) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void setShutdownDone() {
		bShutdownDone = true;
		notifyAll();
	}
}
