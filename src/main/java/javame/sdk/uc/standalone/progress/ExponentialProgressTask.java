package javame.sdk.uc.standalone.progress;

public abstract class ExponentialProgressTask {

	private static final long UPDATE_TIMEOUT = 1000;
		
	/**Runs the task while a background thread keeps advancing the progress,
	 * halving the step size every eight updates.
	 * @param progressListener listener receiving the progress
	 * @param task the work to run
	 */
	public static void runExponentialProgressTask(final ITaskProgressListener progressListener, Runnable task) {
		// Total is 0x10000000 and the first step 0x1000000, a sixteenth. Halving every eight steps
		// gives 8 x 0x1000000 + 8 x 0x800000 + ..., which only approaches the total, so the bar
		// never reaches 100% before the task ends.
		progressListener.taskStarted(0x10000000);
		progressListener.stepStarted(0x1000000);
		Thread progressThread = new Thread("Progress Update Thread") {
			
			private long progress = 0;
			private long currentStep = 0x1000000;
			
			@Override
			public void run() {
				while (!interrupted()) {
					progressListener.stepFinished();
					progress++;
					if (progress >= 8) {
						progress = 0;
						currentStep /= 2;
					}
					progressListener.stepStarted(currentStep);					
					try {
						sleep(UPDATE_TIMEOUT);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		progressThread.start();
		// The task runs on the calling thread; the progress thread only ticks once a second until
		// interrupted. It is stopped and waited for even when the task throws, so the listener is
		// finished once, and never called from both threads at a time.
		try {
			task.run();
		} finally {
			progressThread.interrupt();
			try {
				progressThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			progressListener.stepFinished();
			progressListener.taskFinished();
		}
	}
}
