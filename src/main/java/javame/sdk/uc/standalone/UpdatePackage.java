/*
 * Describes an update as a pair of the installed package and the new package that replaces it.
 * Every IPackage property, the license and the write-access check come from the new package; only
 * getOldVersion reads the installed one. needsRestart is true when either package needs a restart,
 * so an update is flagged if removing the old package or installing the new one requires it.
 */
package javame.sdk.uc.standalone;

import java.io.File;
import java.io.InputStream;

public class UpdatePackage implements IPackage {

	private InstalledPackage installedPackage;
	private NewPackage newPackage;
	
	public UpdatePackage(InstalledPackage installedPackage, NewPackage newPackage) {
		this.installedPackage = installedPackage;
		this.newPackage = newPackage;
	}
	
	@Override
	public String getShortName() {
		return newPackage.getShortName();
	}

	@Override
	public String getFullName() {
		return newPackage.getFullName();
	}

	@Override
	public String getDescription() {
		return newPackage.getDescription();
	}
	
	@Override
	public String getID() {
		return newPackage.getID();
	}

	@Override
	public String getVersion() {
		return newPackage.getVersion();
	}
	
	public String getOldVersion() {
		return installedPackage.getVersion();
	}

	@Override
	public PackageType getType() {
		return newPackage.getType();
	}

	@Override
	public boolean needsRestart() {
		return newPackage.needsRestart() || installedPackage.needsRestart();
	}

	boolean checkWriteAccess(File root) {
		return newPackage.checkWriteAccess(root);
	}

	public InstalledPackage getInstalledPackage() {
		return installedPackage;
	}

	public NewPackage getNewPackage() {
		return newPackage;
	}

	@Override
	public InputStream getLicense() {
		return  newPackage.getLicense();
	}
}
