/*
 * Shows a document-modal dialog with a 0 to 100 progress bar that acts as a task progress
 * listener. Each listener call is forwarded to an inner PercentBasedTaskProgressListener, and
 * updateContents then pushes the new percent to the bar, on the event dispatch thread directly or
 * queued with invokeLater from any other thread. The dialog disposes itself once the outermost
 * task has finished. reset installs a fresh inner listener and empties the bar for reuse.
 */
package javame.sdk.uc.standalone.progress;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;

import javame.sdk.uc.standalone.UIUtils;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog implements ITaskProgressListener {
	
	private JProgressBar progressBar;
	/**
	 * Starts at Integer.MIN_VALUE so the first percent always differs; the array doubles as the
	 * lock and the holder of the last percent shown.
	 */
	private int[] currentPercent = new int[]{Integer.MIN_VALUE}; 
	
	private PercentBasedTaskProgressListener innerListener = new PercentBasedTaskProgressListener();
	
	public ProgressDialog(Window owner) throws HeadlessException {
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		init(owner);
	}
	
	private void init(Window owner) {
		setTitle(UIUtils.getUIString("LBL_WaitNotice"));
		
		getContentPane().setLayout(new GridBagLayout());
		this.progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setString(UIUtils.getUIString("LBL_IN_PROGRESS"));
		progressBar.setStringPainted(true);
		getContentPane().add(progressBar, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		pack();
		// The width is fixed at 550 pixels while the height comes from the packed layout.
		setSize(550, getPreferredSize().height);
		setLocationRelativeTo(owner);
		setResizable(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	private void updateContents() {
		synchronized (innerListener) {
			final int newPercent = innerListener.getPercent();
			boolean changedPercent = false; 
			synchronized (currentPercent) {
				// A finished task forces an update even when the percent repeats, for example 100
				// before and after the last taskFinished, so the dispose below still runs.
				changedPercent = (currentPercent[0] != newPercent) || innerListener.isFinished();
				currentPercent[0] = newPercent;
			}
			if (changedPercent) {
				Runnable uiChangerRunnable = new Runnable() {
					
					@Override
					public void run() {
						progressBar.setValue(newPercent);
						// Finished state is read when the runnable runs on the event thread, not
						// when it was queued.
						if (innerListener.isFinished()) {
							dispose();
						}
					}
				};
				if (EventQueue.isDispatchThread()) {
					uiChangerRunnable.run();
				} else {
					SwingUtilities.invokeLater(uiChangerRunnable);
				}
			}
		}
	}
	
	@Override
	public void taskStarted(long totalSteps) {
		innerListener.taskStarted(totalSteps);
		updateContents();
	}

	@Override
	public void stepStarted(long subStepSize) {
		innerListener.stepStarted(subStepSize);
		updateContents();
	}

	@Override
	public void stepFinished() {
		innerListener.stepFinished();
		updateContents();
	}

	@Override
	public void taskFinished() {
		innerListener.taskFinished();
		updateContents();
	}
	
	public void reset() {
		innerListener = new PercentBasedTaskProgressListener();
		progressBar.setValue(progressBar.getMinimum());
	}
}
