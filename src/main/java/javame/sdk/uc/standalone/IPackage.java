package javame.sdk.uc.standalone;

import java.io.InputStream;

/**
 * Interface implemented by all packages (core skins, device skins, etc) that can be retrieved from an update server
 */
public interface IPackage {

	/**
	 * Category reported by getType().
	 */
	public enum PackageType {
		CORE, SKIN, LANGUAGE_PACK, OTHER
	};

	public final static String LICENSE_FILE_NAME = "license.txt";
	
	/**
	 * Returns the short name of the package
	 */
	public String getShortName();
	/**
	 * Returns the full name of the package
	 */
	public String getFullName();
	/**
	 * Returns the description of the package
	 */
	public String getDescription();
	/**
	 * Returns the id of the package
	 */
	public String getID();
	/**
	 * Returns the version of the package
	 */
	public String getVersion();
	/**
	 * Returns the {@link PackageType} of the package
	 */
	public PackageType getType();
	/**
	 * Returns true if the package needs a restart in order to be installed
	 */
	public boolean needsRestart();
	/**
	 * Returns the license of the package
	 */
	public InputStream getLicense();
	
}
