/*
 * Runs the install-or-update flow for the ticked packages. It confirms the list and its
 * dependencies, gets license approval, takes the device manager lock, then installs each package
 * on a worker thread while a progress dialog shows. The worker writes success and download-failure
 * flags into a shared array. The event thread reads that array after the progress dialog's
 * setVisible returns. It then releases the lock and either reports a connection failure or tells
 * the user to restart.
 */
package javame.sdk.uc.standalone;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javame.sdk.uc.standalone.progress.ProgressDialog;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

abstract class InstallOrUpdateAction extends ButtonsAction {

	public InstallOrUpdateAction(String nameKey, UpdateCenterPanel ucPanel, UpdateCatalog updateCatalog, AtomicBoolean needsRestart, LicenseAgreementDialog licenseDialog, JTable table) {
		super(nameKey, updateCatalog, needsRestart, ucPanel, licenseDialog, table);
	}

	public void actionPerformed(ActionEvent ev) {
		// Without ticked rows or a license dialog, the action does nothing.
		if (!tableHasSelectedItems() || licenseDialog == null) {
			return;
		}
		final List<IPackage> toInstallOrUpdate = new ArrayList<IPackage>();
		if (!showActionsToBeDone(toInstallOrUpdate)) {
			return;
		}
		licenseDialog.display(toInstallOrUpdate);
		if (licenseDialog.isLicenseApproved()) {
			// The approval flag is reset at once so it does not carry over to the next run.
			licenseDialog.setLicenseApproved(false);
			final Window win = SwingUtilities.getWindowAncestor(ucPanel);

			// If the lock is refused, the action stops before any progress dialog appears.
			boolean lockObtained = ((UpdateCenterProviderSwing)updateCatalog.getUpdateCenterProvider()).lockDeviceManager(win);
			if (!lockObtained) {
				return;
			}
			
			final ProgressDialog progress = new ProgressDialog(win);
			// Index 0 becomes true when any package installs. Index 1 becomes true when a download
			// throws IOException, which also ends the loop after that package.
			final boolean[] result = new boolean[] { false, false};
			progress.addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					// Work starts only once the progress window has opened, and runs on its own
					// thread so the event thread stays free to paint progress.
					new Thread(new Runnable() {
						public void run() {
							// One step per package plus a final step for restarting the panel; for
							// example, three packages give four steps.
							progress.taskStarted(toInstallOrUpdate.size() + 1);
							for (int i = 0; i < toInstallOrUpdate.size() && !result[1]; i++) {
								IPackage iPackage = toInstallOrUpdate.get(i);
								NewPackage newPackage;
								InstalledPackage installedPackage;
								if (iPackage instanceof UpdatePackage) {
									UpdatePackage updatePackage = (UpdatePackage)iPackage;
									newPackage = updatePackage.getNewPackage();
									installedPackage = updatePackage.getInstalledPackage();
								} else {
									newPackage = (NewPackage)iPackage;
									installedPackage = null;
								}
								
								progress.stepStarted(1);
								// A package whose target lacks write access is skipped and counts
								// only as an empty step.
								if (newPackage.checkWriteAccess(updateCatalog.getToolkitHome())) {
									// A nested four-step task: download, uninstall of the old
									// version, install, then cleanup of temporary data.
									progress.taskStarted(4);
									
									progress.stepStarted(1);
									try {
										newPackage.download(updateCatalog.getLocalStoragePath(), progress);
									} catch (IOException e) {
										result[1] = true;
									}
									progress.stepFinished();
									
									progress.stepStarted(1);
									UpdateCenterProvider.OpenedDeviceManagerNotifier notifier = new UpdateCenterProvider.OpenedDeviceManagerNotifier() {
										@Override
										public void showNotification() {
											JOptionPane.showMessageDialog(progress, UIUtils.getUIString("MSG_CloseDeviceManagerMsg1"), UIUtils.getUIString("TITLE_INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
										}
									};
									// The old version is removed only for updates, and only when
									// no download has failed.
									if (!result[1] && installedPackage != null) {
										installedPackage.uninstall(updateCatalog.getToolkitHome(), notifier, progress);
									}
									progress.stepFinished();
																	
									progress.stepStarted(1);
									boolean succ = newPackage.installDownloadedPackage(updateCatalog.getLocalStoragePath(), updateCatalog.getToolkitHome(), progress, notifier);
									if (succ) {
										result[0] = true;
										// The shared restart flag may be null, so it is checked
										// first.
										if (InstallOrUpdateAction.this.needsRestart != null && newPackage.needsRestart()) {
											InstallOrUpdateAction.this.needsRestart.set(true);
										}
									}
									progress.stepFinished();
									
									progress.stepStarted(1);
									newPackage.cleanTempData(updateCatalog.getLocalStoragePath());
									progress.stepFinished();
									progress.taskFinished();
								}
								progress.stepFinished();

							}
							progress.stepStarted(1);
							// The panel is restarted only if at least one package installed.
							if (result[0]) {
								ucPanel.reStart(0, true, progress);
							}
							progress.stepFinished();
							progress.taskFinished();
						}
					}).start();
				}
			});
			progress.setVisible(true);
			updateCatalog.getUpdateCenterProvider().releaseDeviceManagerLock();
			// A download failure takes precedence over any successful installs; otherwise a set
			// restart flag closes the window after the user is told.
			if (result[1]) {
				ucPanel.unableToConnect();
			} else if (result[0]) {
				if (needsRestart != null && needsRestart.get()) {
					JOptionPane.showMessageDialog(win, UIUtils.getUIString("MSG_RestartUpdateCenter"));
					ucPanel.closeWindow();
				}
			}
		}
	}
}
