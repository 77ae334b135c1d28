/*
 * Runs the uninstall for the packages ticked in a table. ButtonsAction's helpers check the ticks
 * and build the confirmed list, then the device manager is locked. A worker thread, started once
 * the progress dialog opens, uninstalls each package and restarts the panel. After setVisible
 * returns, the lock is released, and if a removed package asked for a restart the user is told and
 * the window is closed.
 */
package javame.sdk.uc.standalone;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javame.sdk.uc.standalone.progress.ProgressDialog;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Uninstalls the ticked installed packages and the installed packages that depend on them.
 */
class UninstallAction extends ButtonsAction {

	public UninstallAction(UpdateCenterPanel ucPanel, UpdateCatalog updateCatalog, AtomicBoolean needsRestart, JTable table) {
		super("ACT_Uninstall", updateCatalog, needsRestart, ucPanel, null, table);
	}

	/**
	 * Flow: confirm the packages and their dependants, lock the device manager, uninstall on a
	 * worker thread, then report.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (!tableHasSelectedItems()) {
			return;
		}
		final List<IPackage> toUninstall = new ArrayList<IPackage>();
		// The call fills toUninstall, and a false result ends the action before anything is locked
		// or removed.
		if (!showActionsToBeDone(toUninstall)) {
			return;
		}
		final Window win = SwingUtilities.getWindowAncestor(ucPanel);
		// A refused lock stops here with nothing removed; the provider must be the Swing one for
		// this cast.
		if (!((UpdateCenterProviderSwing)updateCatalog.getUpdateCenterProvider()).lockDeviceManager(win)) {
			return;
		}
		final ProgressDialog progress = new ProgressDialog(win);
		progress.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Starting the worker from windowOpened ties the uninstall to the dialog being
				// shown and keeps it off the event thread.
				new Thread(new Runnable() {
					public void run() {
						// One step per package plus the final panel restart step.
						progress.taskStarted(toUninstall.size() + 1);
						UpdateCenterProvider.OpenedDeviceManagerNotifier notifier = new UpdateCenterProvider.OpenedDeviceManagerNotifier() {
							@Override
							public void showNotification() {
								JOptionPane.showMessageDialog(progress, UIUtils.getUIString("MSG_CloseDeviceManagerMsg1"), UIUtils.getUIString("TITLE_INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
							}
						};
						for (IPackage iPackage : toUninstall) {
							progress.stepStarted(1);
							InstalledPackage installedPackage = (InstalledPackage)iPackage;
							// The restart flag is set only when the uninstall succeeded and the
							// package asks for a restart, and a null flag is skipped; a failed
							// uninstall still closes its step.
							if (installedPackage.uninstall(updateCatalog.getToolkitHome(), notifier, progress)
									&& needsRestart != null && installedPackage.needsRestart()) {
								needsRestart.set(true);
							}
							progress.stepFinished();
						}
						progress.stepStarted(1);
						ucPanel.reStart(0, true, progress);
						progress.stepFinished();
						progress.taskFinished();
					}
				}).start();
			}
		});
		progress.setVisible(true);
		// Released once setVisible returns, whatever the uninstall results were.
		updateCatalog.getUpdateCenterProvider().releaseDeviceManagerLock();
		if (needsRestart != null && needsRestart.get()) {
			JOptionPane.showMessageDialog(win, UIUtils.getUIString("MSG_RestartUpdateCenter"));
			ucPanel.closeWindow();
		}
	}
}
