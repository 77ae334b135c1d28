/*
 * Base Swing action for the update center's package-table buttons. It holds the panel, license
 * dialog, table, catalog and restart flag that subclasses use. actionPerformed does nothing here,
 * so a subclass supplies the behaviour and calls the helpers. tableHasSelectedItems checks for any
 * ticked row. showActionsToBeDone gathers the ticked packages and their resolved dependencies,
 * shows them in a confirmation dialog and fills a list for the caller. A dependency that cannot be
 * resolved stops the gathering with an error dialog.
 */
package javame.sdk.uc.standalone;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ButtonsAction extends AbstractAction {

	protected UpdateCenterPanel ucPanel = null;
	protected LicenseAgreementDialog licenseDialog = null;
	protected JTable table = null;
	
	protected UpdateCatalog updateCatalog;
	/**
	 * Shared restart flag that subclasses set after installing a package that needs a restart;
	 * subclasses check it for null before use.
	 */
	protected AtomicBoolean needsRestart;
	
	public ButtonsAction(String nameKey, UpdateCatalog updateCatalog, AtomicBoolean needsRestart, UpdateCenterPanel ucPanel, LicenseAgreementDialog licenseDialog, JTable table) {
		UIUtils.initAction(this, nameKey);
		this.ucPanel = ucPanel;
		this.updateCatalog = updateCatalog;
		this.needsRestart = needsRestart;
		this.licenseDialog = licenseDialog;
		this.table = table;
	}
	
	public void actionPerformed(ActionEvent e) {
	}
	
	/**
	 * Fills output with the resolved dependencies first, then the ticked packages, so a loop over
	 * it reaches each dependency before the packages that need it. Output is filled whether or not
	 * the user confirms, so callers must act only on a true return. If a dependency cannot be
	 * resolved, it returns false and leaves output untouched.
	 */
	protected boolean showActionsToBeDone(List<IPackage> output) {
		StringBuilder packsText = new StringBuilder();
		UpdateCenterPanel.PacksTableModel dm = (UpdateCenterPanel.PacksTableModel)table.getModel();
		LinkedHashMap<String, IPackage> packsToInstall = new LinkedHashMap<String, IPackage>();
		for (int i = 0; i < table.getRowCount();i++) {
			// Column 0 holds each row's tick box as a Boolean.
			if (((Boolean)table.getValueAt(i, 0)).booleanValue()) {
				IPackage pck = dm.getPackage(i);
				// Entries are keyed by ID, so two ticked rows with the same ID keep one entry in
				// the first row's position, though both still appear in the dialog text.
				packsToInstall.put(pck.getID(), pck);
				if (packsText.length() > 0) {
					packsText.append("\n");
				}
				packsText.append("    ");
				String msg = null;
				if (pck instanceof UpdatePackage) {
					msg = MessageFormat.format(UIUtils.getUIString("LBL_PACKAGE_UPDATE"), pck.getShortName(), ((UpdatePackage)pck).getOldVersion(), pck.getVersion()); 
				} else {
					msg = MessageFormat.format(UIUtils.getUIString("LBL_PACKAGE"), pck.getShortName(), pck.getVersion());
				}
				packsText.append(msg);
			}
		}
		LinkedHashMap<String,IPackage> dependencies = new LinkedHashMap<String,IPackage>();
		// Every resolve call gets the same selected-ID set and the same dependencies map, so
		// results collect across all ticked packages.
		Set<String> selectedIds = packsToInstall.keySet();
		for (IPackage pck:packsToInstall.values()) {
			try {
				if (pck instanceof NewPackage) {
					updateCatalog.resolveDependecies((NewPackage)pck, dependencies, selectedIds);
				} else if (pck instanceof UpdatePackage) {
					updateCatalog.resolveDependecies((UpdatePackage)pck, dependencies, selectedIds);
				} else {
					updateCatalog.resolveDependecies((InstalledPackage)pck, dependencies, selectedIds);
				}
			} catch(UpdateCatalog.DependencyException e) {
				showDependencyError(pck, e);
				return false;
			}
		}
		ArrayList<IPackage> sortedDependencies = new ArrayList<IPackage>();
		sortedDependencies.addAll(dependencies.values());
		// An UpdatePackage sorts after an AbstractPackage it is compared with; otherwise packages
		// are ordered by short name. This order is used only for the dialog text, since output
		// takes the map's own order.
		Collections.sort(sortedDependencies, new Comparator<IPackage>() {
			public int compare(IPackage o1, IPackage o2) {
				if (o1 instanceof AbstractPackage && o2 instanceof UpdatePackage)
					return -1;
				if (o1 instanceof UpdatePackage && o2 instanceof AbstractPackage)
					return 1;
				return o1.getShortName().compareTo(o2.getShortName());
			}
		});
		
		StringBuilder dependenciesText = new StringBuilder();
		for (IPackage pck:sortedDependencies) {
			if (dependenciesText.length() > 0) {
				dependenciesText.append("\n");
			} 
			dependenciesText.append("    ");
			String msg = null;
			if (pck instanceof UpdatePackage) {
				msg = MessageFormat.format(UIUtils.getUIString("LBL_PACKAGE_UPDATE"), pck.getShortName(), ((UpdatePackage)pck).getOldVersion(), pck.getVersion()); 
			} else {
				msg = MessageFormat.format(UIUtils.getUIString("LBL_PACKAGE"), pck.getShortName(), pck.getVersion());
			}
			dependenciesText.append(msg);
		}
		// The message key depends on whether any dependency text was built, so the dependency
		// section is shown only when there is one. Only OK, which equals YES_OPTION, counts as
		// confirmation.
		boolean rv = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
			SwingUtilities.getWindowAncestor(ucPanel),
			MessageFormat.format(
					UIUtils.getUIString(dm.getPackagesActionUIKey(dependenciesText.length() > 0)),
					packsText,
					dependenciesText
			),
			UIUtils.getUIString("TITLE_QUESTION"),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
		output.addAll(dependencies.values());
		output.addAll(packsToInstall.values());
		return rv;
	}

	 private void showDependencyError(IPackage targetPck, UpdateCatalog.DependencyException e) {
		 JOptionPane.showMessageDialog(
			SwingUtilities.getWindowAncestor(ucPanel),
			MessageFormat.format(UIUtils.getUIString("ERR_BrokenDependency"), e.getID(), e.getVersion(), targetPck.getShortName()),
			UIUtils.getUIString("TITLE_ERROR"),
			JOptionPane.ERROR_MESSAGE
		 );
	 }
	
	/**
	 * Stops at the first ticked row; an empty table gives false.
	 */
	protected boolean tableHasSelectedItems() {
		boolean found = false;
		for (int i = 0; i < table.getRowCount();i++) {
			found = ((Boolean)table.getValueAt(i, 0)).booleanValue();
			if (found) {
				break;
			}
		}
		return found;
	}

}
