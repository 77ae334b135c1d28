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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class AddPckServerAction extends AbstractAction {
	
	private AbstractAction okAction = null;
	
	private UpdateCenterPanel owner = null;
	
	private JTextField nameField = null;
	
	private JTextField urlField = null;
	
	private JLabel validationLabel = null;

	public AddPckServerAction(final UpdateCenterPanel _owner) {
		UIUtils.initAction(this, "ACT_Add");
		owner = _owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// DOCUMENT_MODAL blocks input only to the windows of the owner's document.
		final JDialog addDialog = new JDialog(SwingUtilities.getWindowAncestor(owner),
				UIUtils.getUIString("LBL_AddNew"),
				Dialog.ModalityType.DOCUMENT_MODAL);
		addDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		nameField = new JTextField();
		nameField.setText(UIUtils.getUIString("FLD_DefaultServerName"));
		nameField.getAccessibleContext().setAccessibleName(UIUtils.
				getUIString("FLD_Name.A11Y_Name"));
		
		urlField = new JTextField();
		urlField.setText("http://");
		urlField.getAccessibleContext().setAccessibleName(UIUtils.
				getUIString("FLD_URL.A11Y_Name"));
		
		okAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				UpdateServer server = new UpdateServer(nameField.getText(),
						urlField.getText(), false);
				owner.addNewServer(server);
				addDialog.setVisible(false);
				addDialog.dispose();
				// The index is looked up after addNewServer, so it points at the newly added
				// entry.
				owner.reGenerateSettingsTab(owner.getUpdateServerIndex(server));
			}
		};
		UIUtils.initAction(okAction, "ACT_OK");
		
		DocumentListener validationListener = new DocumentListener() {
			@Override public void removeUpdate(DocumentEvent e) { validate(); }
			@Override public void insertUpdate(DocumentEvent e) { validate(); }
			@Override public void changedUpdate(DocumentEvent e) { validate(); }
		};
		
		validationLabel = new JLabel(
				UIUtils.getUIString("ERR_UpdateServerURLInvalid"));
		
		// lay out the dialog contents
		JPanel contentPanelComp = new JPanel(new GridBagLayout());
		
		// The listener is added after the default text is set, so validate has not run yet. The
		// initial state is set by hand instead: the error label and the disabled OK button.
		nameField.getDocument().addDocumentListener(validationListener);
		// Selecting the default text lets the first keystroke replace it.
		nameField.selectAll();
		// preferred size fit well for 2 columns
		nameField.setPreferredSize(new Dimension(450, nameField.
				getPreferredSize().height));
		
		JLabel nameLbl = new JLabel(UIUtils.getUIString("LBL_Name"));
		
		// add label and field name
		contentPanelComp.add(nameLbl,
			new GridBagConstraints(
					// first row, first column, no stretch
					0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					// left padding 5
					new Insets(5, 5, 0, 0), 0, 0));
		
		contentPanelComp.add(nameField,
			new GridBagConstraints(
					// first row, second column, horizontal fill
					1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					// right padding 5
					new Insets(5, 5, 0, 5), 0, 0));
		
		urlField.selectAll();
		urlField.getDocument().addDocumentListener(validationListener);
		
		JLabel urlLbl = new JLabel(UIUtils.getUIString("LBL_URL"));
		
		// add label and field URL
		contentPanelComp.add(urlLbl,
			new GridBagConstraints(
					// second row, first column, no stretch
					0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					// left padding 5
					new Insets(5, 5, 0, 0), 0, 0));

		contentPanelComp.add(urlField,
			new GridBagConstraints(
					// second row, second column, horizontal fill
					1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					// right padding 5
					new Insets(5, 5, 0, 5), 0, 0));
		
		// lay out validation label and buttons in button panel
		validationLabel.setForeground(Color.RED);
		
		contentPanelComp.add(validationLabel,
				new GridBagConstraints(
						// third row, first column, span 2 columns,
						// horizontal stretch
						0, 2, 2, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						// right padding 5
						new Insets(5, 5, 0, 5), 0, 0));
		
		JPanel buttonsPanelComp = new JPanel(new GridBagLayout());
		
		contentPanelComp.add(buttonsPanelComp,
				new GridBagConstraints(
						// fourth row, first column, span 2 columns,
						// horizontal stretch
						0, 3, 2, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5), 0, 0));
		
		// make the buttons appear after other controls by choosing
		// horizontal stretch for this Component
		buttonsPanelComp.add(Box.createHorizontalGlue(),
				new GridBagConstraints(0, 0, 1, 1, 1, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		
		final JButton okButton = new JButton();
		// disabled until the input is valid
		okAction.setEnabled(false);
		okButton.setAction(okAction);
		final JButton cancelButton = new JButton();
		AbstractAction cancelAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addDialog.dispose();
			}
		};
		UIUtils.initAction(cancelAction, "ACT_Cancel");
		cancelButton.setAction(cancelAction);
		
		// Both buttons have their actions set at this point, so their labels are included in the
		// preferred widths.
		int maxPrefWidth = Math.max(okButton.getPreferredSize().width,
				cancelButton.getPreferredSize().width);
		// give both buttons the same width
		okButton.setPreferredSize(new Dimension(maxPrefWidth, okButton.
				getPreferredSize().height));
		cancelButton.setPreferredSize(new Dimension(maxPrefWidth, cancelButton.
				getPreferredSize().height));

		// add OK and cancel
		buttonsPanelComp.add(okButton,
				new GridBagConstraints(
						// first row, second column, no stretch
						1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		buttonsPanelComp.add(cancelButton,
				new GridBagConstraints(
						// first row, third column, no stretch
						2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						// external distance between OK and cancel
						new Insets(0, 5, 0, 0), 0, 0));
		
		addDialog.getContentPane().add(contentPanelComp);
		
		addDialog.pack();
		
		addDialog.setResizable(false);
		addDialog.setLocationRelativeTo(addDialog.getOwner());
		
		JRootPane rootPane = addDialog.getRootPane();
		
		// set escape to exit
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelAction);
		// The same action object is used as the key in both the input map and the action map,
		// which binds Escape to cancel.
		rootPane.getActionMap().put(cancelAction, cancelAction);
		// make OK default button
		rootPane.setDefaultButton(okButton);
		
		// The dialog is modal, so this call returns only after it is closed.
		addDialog.setVisible(true);
	}
	
	private void validate() {
		String errorKey = null;
		
		// The checks run in priority order, so only the first problem found is shown. The
		// duplicate check uses the name as typed, without trimming.
		if (owner.isServerNameExisting(nameField.getText())) {
			errorKey = "ERR_UpdateServerExists";
		} else if (nameField.getText().trim().length() == 0) {
			errorKey = "ERR_UpdateServerNameEmpty";
		} else if (urlField.getText().trim().length() == 0) {
			errorKey = "ERR_UpdateServerURLEmpty";
		} else {
			try {
				URI uri = new URL(urlField.getText()).toURI();
				// A file URL must give an absolute path, and any other scheme must name a host.
				// Exceptions from URL, toURI or new File all end in the invalid-URL message.
				if ("file".equals(uri.getScheme())) {
					// validate URIs that point to local file system
					if (!(new File(uri)).isAbsolute()) {
						throw new Exception();
					}
				} else if (uri.getHost() == null) {
					// validate URIs that point to a server
					throw new Exception();
				}
			} catch (Throwable t) {
				errorKey = "ERR_UpdateServerURLInvalid";
			}
		}
		
		if (errorKey == null) {
			okAction.setEnabled(true);
			// A single space keeps the label's row height, so the packed, non-resizable dialog
			// keeps its layout when the error clears.
			validationLabel.setText(" ");
		} else {
			okAction.setEnabled(false);
			validationLabel.setText(UIUtils.getUIString(errorKey));
		}
	}
}
