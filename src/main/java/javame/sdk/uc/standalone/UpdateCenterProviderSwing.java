/*
 * Swing front end for the base class's locking steps, which wraps a parent window in a handler
 * that shows a blocking dialog and error messages. The dialog is application-modal, so the locking
 * call waits on it while the worker thread takes the lock and then closes the dialog.
 */
package javame.sdk.uc.standalone;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class UpdateCenterProviderSwing extends UpdateCenterProvider {

	public boolean lockDeviceManager(Window parentWindow) {
		return lockDeviceManager(new SwingLockSupportHandler(parentWindow));
	}

	public boolean tryUpdateCenterLock(Window parentWindow) {
		return tryUpdateCenterLock(new SwingLockSupportHandler(parentWindow));
	}

	private static class SwingLockSupportHandler implements LockSupportHandler {

		private Window parentWindow;
		private JDialog blockDialog;
	
		public SwingLockSupportHandler(Window parentWindow) {
			this.parentWindow = parentWindow;
		}

		@Override
		public void showBlockDialogAndRunOperation(final Thread operation, String textKey) {
			// Being modal, setVisible below blocks until disposeBlockDialog runs, so the base
			// lockDeviceManager reads dmLock only after the worker thread has assigned it.
			blockDialog = new JDialog(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
			blockDialog.setTitle(UIUtils.getUIString("CTL_UpdateCenterAction"));
			JPanel contentPanel = new JPanel(new GridBagLayout());
			contentPanel.add(new JLabel(UIUtils.getUIString(textKey)), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			blockDialog.setContentPane(contentPanel);
			blockDialog.pack();
			// The user cannot close the dialog; only disposeBlockDialog ends the wait.
			blockDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			// Keeps the packed height and widens to at least 300, e.g. a packed width of 180
			// becomes 300.
			blockDialog.setSize(new Dimension(Math.max(blockDialog.getSize().width, 300), blockDialog.getSize().height));
			blockDialog.setResizable(false);
			blockDialog.setLocationRelativeTo(parentWindow);

			blockDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					// The thread starts only once the dialog is open, so its dispose call cannot
					// come before the dialog is shown and leave the modal wait unended.
					operation.start();
				}
			});

			blockDialog.setVisible(true);
		}

		@Override
		public void disposeBlockDialog() {
			if (blockDialog != null) {
				blockDialog.dispose();
			}
		}

		@Override
		public void showError(String title, String message) {
			JOptionPane.showMessageDialog(parentWindow, message, title, JOptionPane.ERROR_MESSAGE);
		}
	
	}

}
