/*
 * The Update button's action: all of its behaviour comes from InstallOrUpdateAction, which it
 * gives the ACT_Update text key.
 */
package javame.sdk.uc.standalone;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTable;

class UpdateAction extends InstallOrUpdateAction {

	public UpdateAction(UpdateCenterPanel ucPanel, UpdateCatalog updateCatalog, AtomicBoolean needsRestart, LicenseAgreementDialog licenseDialog, JTable table) {
		super("ACT_Update", ucPanel, updateCatalog, needsRestart, licenseDialog, table);
	}
	
}
