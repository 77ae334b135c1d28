package javame.sdk.uc.standalone;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Removes the selected update server, saves the list and refreshes the settings tab.
 */
class RemovePckServerAction extends AbstractAction {

	private final JTable settingsTable;
	private UpdateCenterPanel owner = null;

	public RemovePckServerAction(UpdateCenterPanel owner, JTable settingsTable) {
		UIUtils.initAction(this, "ACT_Remove");
		this.owner = owner;
		this.settingsTable = settingsTable;
	}

	public void actionPerformed(ActionEvent e) {
		final int selRow = settingsTable.getSelectedRow();
		// JTable gives -1 when no row is selected.
		if (selRow < 0) {
			return;
		}
		// The server is read from the model before the tab is regenerated, while selRow still
		// points at it.
		owner.removeServer(((UpdateCenterPanel.SettingsTableModel)settingsTable.getModel()).getUpdateServer(selRow));
		// The default server always stays in row 0 and is never removed, so the row above exists.
		owner.reGenerateSettingsTab(selRow - 1);
	}
}
