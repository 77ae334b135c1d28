/*
 * Forwards each progress call to a wrapped listener and turns every call into a no-op when that
 * listener is null, so code can report progress whether or not a listener was supplied.
 */
package javame.sdk.uc.standalone.progress;

public class SafeTaskProgressListenerProxy implements ITaskProgressListener {
	
	private ITaskProgressListener realListener;

	public SafeTaskProgressListenerProxy(ITaskProgressListener realListener) {
		this.realListener = realListener;
	}
	
	@Override
	public void taskStarted(long totalSteps) {
		if (realListener != null) {
			realListener.taskStarted(totalSteps);
		}
	}

	@Override
	public void stepStarted(long subStepSize) {
		if (realListener != null) {
			realListener.stepStarted(subStepSize);
		}
	}
	
	@Override
	public void stepFinished() {
		if (realListener != null) {
			realListener.stepFinished();
		}
	}
	
	@Override
	public void taskFinished() {
		if (realListener != null) {
			realListener.taskFinished();
		}
	}
}
