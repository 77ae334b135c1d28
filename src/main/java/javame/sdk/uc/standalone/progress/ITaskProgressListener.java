package javame.sdk.uc.standalone.progress;

/**The class to provide information about the task to user
 * 
 *
 */
public interface ITaskProgressListener {

	/**The method called when a task has been started.
	 * The task lasts until taskFinished method is called.
	 * That call means 100% progress made;
	 * @param totalSteps total number of steps 
	 */
	public void taskStarted(long totalSteps);
	
	/**Step of task has been started.
	 * It can have internal steps.
	 * The argument subStepSize is the size of this step in units of the
	 * task's total steps. When stepFinished method is called the progress has increased.
	 * @param subStepSize size of the step in task steps. 
	 */
	public void stepStarted(long subStepSize);
	
	/**Step has been finished.
	 * Gives the information to indicate current progress.
	 */
	public void stepFinished();
	
	/**Task has been finished.
	 * 
	 */
	public void taskFinished();
}
