/*
 * Opens a modal dialog for editing the update server in the selected settings-table row. Its name
 * and URL fields are re-checked on every edit. The fields, the OK action and the error label are
 * stored on the instance so validate can read and update them, and each invocation replaces them.
 * OK builds a new server from the fields, has the owner panel replace and save the old one, closes
 * the dialog and rebuilds the settings tab at the new server's index. Nothing happens when no row
 * is selected.
 */
package javame.sdk.uc.standalone;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class EditPckServerAction extends AbstractAction {
	
	private final JTable settingsTable;
	private AbstractAction okAction = null;
	private UpdateCenterPanel owner = null;
	private JTextField nameField = null;
	private JTextField urlField = null;
	private JLabel validationLabel = null; 
	
	public EditPckServerAction(UpdateCenterPanel owner, JTable settingsTable) {
		UIUtils.initAction(this, "ACT_Edit");
		this.owner = owner;
		this.settingsTable = settingsTable;
	}

	public void actionPerformed(ActionEvent e) {
		final int selRow = settingsTable.getSelectedRow();
		if (selRow < 0) {
			return;
		}
		// need to use a final var for anonymous class
		final UpdateServer oldServer = ((UpdateCenterPanel.SettingsTableModel)settingsTable.getModel()).getUpdateServer(selRow);
		// DOCUMENT_MODAL blocks input to the owner panel's window until this dialog is disposed.
		final JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(owner), UIUtils.getUIString("LBL_EditExisting"), Dialog.ModalityType.DOCUMENT_MODAL);
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		nameField = new JTextField();
		nameField.setText(oldServer.getName());
		urlField = new JTextField();
		urlField.setText(oldServer.getURL());
		okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The fields are read at click time. OK can only be clicked when the last
				// validation passed or before any edit, since validation runs only on document
				// changes.
				UpdateServer newServer = new UpdateServer(nameField.getText(), urlField.getText(), false);
				owner.updateAnExistingServerAndSave(oldServer, newServer);
				dlg.setVisible(false);
				dlg.dispose();
				// The index is looked up after saving, so the regenerated tab gets the edited
				// server's current position.
				owner.reGenerateSettingsTab(owner.getUpdateServerIndex(newServer));
			}
		};
		UIUtils.initAction(okAction, "ACT_OK");
		// One listener serves both fields, so any insert, removal or attribute change in either
		// re-runs every check. The old name is passed so that keeping the current name is not
		// reported as a duplicate.
		final DocumentListener vl = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				validate(oldServer.getName());
			}
			public void insertUpdate(DocumentEvent e) {
				validate(oldServer.getName());
			}
			public void changedUpdate(DocumentEvent e) {
				validate(oldServer.getName());
			}
		};
		// A single space keeps the label's row height in the packed, non-resizable layout while
		// there is no error.
		validationLabel = new JLabel(" ");
		JPanel pnl = new JPanel(new GridBagLayout());
		nameField.getDocument().addDocumentListener(vl);
		nameField.selectAll();
		nameField.setPreferredSize(new Dimension(450, nameField.getPreferredSize().height));
		pnl.add(new JLabel(UIUtils.getUIString("LBL_Name")), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		pnl.add(nameField, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		urlField.selectAll();
		urlField.getDocument().addDocumentListener(vl);
		pnl.add(new JLabel(UIUtils.getUIString("LBL_URL")), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		pnl.add(urlField, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		validationLabel.setForeground(Color.RED);
		pnl.add(validationLabel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		JPanel btnPnl = new JPanel(new GridBagLayout());
		pnl.add(btnPnl, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		btnPnl.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		JButton okBtn = new JButton();
		// OK starts enabled because the fields start with the existing server's values and no
		// validation has run yet.
		okAction.setEnabled(true);
		okBtn.setAction(okAction);
		JButton cancelBtn = new JButton();
		AbstractAction cancel = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		};
		UIUtils.initAction(cancel, "ACT_Cancel");
		cancelBtn.setAction(cancel);
		// Both buttons get the wider of the two preferred widths, so they match in size.
		final int btnWidth = Math.max(okBtn.getPreferredSize().width, cancelBtn.getPreferredSize().width);
		okBtn.setPreferredSize(new Dimension(btnWidth, okBtn.getPreferredSize().height));
		cancelBtn.setPreferredSize(new Dimension(btnWidth, cancelBtn.getPreferredSize().height));
		btnPnl.add(okBtn, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		btnPnl.add(cancelBtn, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		dlg.getContentPane().add(pnl);
		dlg.pack();
		dlg.setResizable(false);
		dlg.setLocationRelativeTo(dlg.getOwner());
		final JRootPane rootPane = dlg.getRootPane();
		// Escape anywhere in the dialog runs cancel, and Enter presses the default OK button.
		rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
		rootPane.getActionMap().put(cancel, cancel);
		rootPane.setDefaultButton(okBtn);
		// Blocks here until the dialog is disposed by OK, Cancel, Escape or the close box.
		dlg.setVisible(true);
	}
	
	private void validate(String oldName) {
		String key = null;
		// The duplicate check runs on the untrimmed text and only when the name differs from the
		// old one.
		if (!oldName.equals(nameField.getText()) && owner.isServerNameExisting(nameField.getText())) {
			key = "ERR_UpdateServerExists";
		} else if (nameField.getText().trim().length() == 0) {
			key = "ERR_UpdateServerNameEmpty";
		} else if (urlField.getText().trim().length() == 0) {
			key = "ERR_UpdateServerURLEmpty";
		} else {
			try {
				URI uri = new URL(urlField.getText()).toURI();
				if ("file".equals(uri.getScheme())) {
					if (!new File(uri).isAbsolute()) {
						throw new Exception();
					}
				} else if (uri.getHost() == null) {
					throw new Exception();
				}
			} catch (Throwable t) {
				key = "ERR_UpdateServerURLInvalid";
			}
		}
		if (key == null) {
			okAction.setEnabled(true);
			validationLabel.setText(" ");
		} else {
			okAction.setEnabled(false);
			validationLabel.setText(UIUtils.getUIString(key));
		}
	}
}
