/*
 * Maps nested task and step progress onto a percent range, 0 to 100 by default. Each taskStarted
 * pushes a ProgressStorage whose range is the enclosing task's current step, from its current to
 * its next value, so a subtask fills the slice of the step that contains it; taskFinished pops it
 * and finishes that enclosing step. stepStarted and stepFinished need a started task, since they
 * call the current storage directly. Example: a 4-step task starts a step of 1 (next 25); a
 * subtask then spans 0..25, and halfway through it getPercent returns 12.
 */
package javame.sdk.uc.standalone.progress;

import java.util.ArrayList;

public class PercentBasedTaskProgressListener implements ITaskProgressListener {

	private ArrayList<ProgressStorage> taskStack;
	private ProgressStorage currentProgressStorage = null;
	private int start;
	private int finish;
	private boolean started = false;
	
	public PercentBasedTaskProgressListener() {
		this(0, 100);
	}

	public PercentBasedTaskProgressListener(int start, int finish) {
		taskStack = new ArrayList<ProgressStorage>();
		this.start = start;
		this.finish = finish;
	}
	
	@Override
	public void taskStarted(long totalSteps) {
		double start;
		double finish;
		if (currentProgressStorage != null) {
			start = currentProgressStorage.getCurrent();
			finish = currentProgressStorage.getNext();
		} else {
			start =  this.start;
			finish = this.finish;
		}
		currentProgressStorage = new ProgressStorage(start, finish, totalSteps);
		taskStack.add(currentProgressStorage);
		started = true;
	}

	@Override
	public void stepStarted(long subStepSize) {
		currentProgressStorage.stepStarted(subStepSize);
	}

	@Override
	public void stepFinished() {
		currentProgressStorage.stepFinished();
	}

	@Override
	public void taskFinished() {
		if (currentProgressStorage != null) {
			taskStack.remove(taskStack.size() - 1);
		}
		if (taskStack.size() > 0) {
			currentProgressStorage = taskStack.get(taskStack.size() - 1);
			// Finishing the enclosing step moves it to its next value, so in the 4-step example
			// the percent jumps to 25 once the subtask ends.
			currentProgressStorage.stepFinished();
		} else {
			currentProgressStorage = null;
		}
	}
	
	/**Returns the current percent of work done
	 */
	public int getPercent() {
		if (currentProgressStorage != null) {
			return (int) currentProgressStorage.getCurrent();
		} else {
			// With no active task, the result is finish only after at least one task has started
			// and every task has been popped; before that it is start.
			return isFinished() ? finish : start;
		}
	}
	
	public boolean isFinished() {
		return started && currentProgressStorage == null;
	}
	
	private class ProgressStorage {
		
		private double start;
		private double finish;
		private long length;
		private long currentValue;
		private long nextValue;
		
		public ProgressStorage(double start, double finish, long length) {
			this.start = start;
			this.finish = finish;
			this.length = length;
			this.currentValue = 0;
			this.nextValue = 0;
		}
		
		public void stepStarted(long stepSize) {
			this.nextValue = currentValue + stepSize;
			// A step that would pass the end restarts from zero instead: with length 10, current 8
			// and a step of 5, next becomes 5, so progress can fall from 80% to 50%.
			if (this.nextValue > length) {
				this.nextValue = stepSize;
			}
		}
		
		public void stepFinished() {
			this.currentValue = this.nextValue;
		}
		
		public double getCurrent() {
			// A zero length divides by one; the result is truncated to an int by getPercent.
			return start + (finish - start) * currentValue / (length != 0 ? length : 1);
		}
		
		public double getNext() {
			return start + (finish - start) * nextValue / (length != 0 ? length : 1);
		}
	}
}
