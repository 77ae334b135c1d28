package javame.sdk.uc.standalone;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javame.sdk.uc.standalone.progress.ITaskProgressListener;
import javame.sdk.uc.standalone.progress.SafeTaskProgressListenerProxy;

/**
 * This class represents Update Catalog. It contains collection of all installed
 * packages, available new packages and packages which can be updated.
 * 
 */
public class UpdateCatalog {

	/**
	 * Keyed by package ID. Insertion order is kept, so a caller sees entries in the order reload()
	 * added them.
	 */
	private LinkedHashMap<String, InstalledPackage> installedPackages = new LinkedHashMap<String, InstalledPackage>();
	private LinkedHashMap<String, UpdatePackage> updatePackages = new LinkedHashMap<String, UpdatePackage>();
	private LinkedHashMap<String, NewPackage> newPackages = new LinkedHashMap<String, NewPackage>();

	private UpdateCenterProvider updateCenterProvider;

	/**
	 * Default servers sort first, then by name. Two non-default servers with the same name compare
	 * as 0, so the TreeSet keeps only the first one added; contains() also matches by this rule.
	 */
	private TreeSet<UpdateServer> updateServers = new TreeSet<UpdateServer>(new Comparator<UpdateServer>() {
		public int compare(UpdateServer o1, UpdateServer o2) {
			if (o1.isDefault()) {
				if (!o2.isDefault()) {
					return -1;
				}
			} else {
				if (o2.isDefault()) {
					return 1;
				}
			}
			return o1.getName().compareTo(o2.getName());
		}
	});
	private UpdateServer activeUpdateServer;

	public UpdateCatalog(UpdateCenterProvider updateCenterProvider) {
		this.updateCenterProvider = updateCenterProvider;
		loadUpdateServers();
	}

	/**
	 * @return current SDK home dir 
	 */
	public File getToolkitHome() {
		return updateCenterProvider.findToolkitHome();
	}

	/**
	 * @return local storage path where new packages are downloaded
	 */
	public File getLocalStoragePath() {
		return updateCenterProvider.getUpdatesDir();
	}

	/**
	 * @return update center provider assiciated with this Update Catalog
	 */
	public UpdateCenterProvider getUpdateCenterProvider() {
		return updateCenterProvider;
	}

	/**
	 * Recursively check all installed packages and build mapping of packages
	 * which depends on 'p' package. It also checks a constraints.
	 * 
	 * @param p
	 *            currently processing package
	 * @param packages
	 *            all already detected packages which depend on actual target
	 *            package (initialized to empty value)
	 * @param ids
	 *            list of packages IDs which are already in mapping
	 */
	public void resolveDependecies(InstalledPackage p, LinkedHashMap<String, IPackage> packages, Set<String> ids) {
		for (InstalledPackage ip : installedPackages.values()) {
			if (ids.contains(ip.getID())) {
				continue;
			}
			String version = ip.getDependencies().get(p.getID());
			if (version != null && p.compareVersion(version) >= 0) {
				// put() returns null only for an ID not yet in the map, so a package already
				// reached is not expanded again; this also ends a dependency cycle. Removing and
				// re-adding the entry moves it to the end. Packages that depend on it end up
				// before it: if B needs A and C needs B, the order is C, B, A.
				if (packages.put(ip.getID(), ip) == null) {
					resolveDependecies(ip, packages, ids);
					packages.remove(ip.getID());
					packages.put(ip.getID(), ip);
				}
			}
		}
	}

	/**
	 * Recursively resolve packages required by the new version of 'p' package.
	 * 
	 * @param p
	 *            currently processing package
	 * @param packages
	 *            all already detected packages required by actual target
	 *            package (initialized to empty value)
	 * @param ids
	 *            list of packages IDs which are already in mapping
	 * @throws DependencyException if some required package is not available
	 */
	public void resolveDependecies(UpdatePackage p, LinkedHashMap<String, IPackage> packages, Set<String> ids) throws DependencyException {
		resolveDependecies(p.getNewPackage(), packages, ids);
	}

	/**
	 * Recursively resolve packages which 'p' package depends on and which are
	 * not satisfied yet. If a required package is not available in a sufficient
	 * version it throws a DependencyException.
	 * 
	 * @param p
	 *            currently processing package
	 * @param packages
	 *            all already detected packages required by actual target
	 *            package (initialized to empty value)
	 * @param ids
	 *            list of packages IDs which are already in mapping
	 * @throws DependencyException whether conditions are not satisfied
	 */
	public void resolveDependecies(NewPackage p, LinkedHashMap<String, IPackage> packages, Set<String> ids) throws DependencyException {
		for (Iterator<Map.Entry<String, String>> iterator = p.getDependencies().entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> e = iterator.next();
			String id = e.getKey();
			String version = e.getValue();

			// A dependency already met by an installed version is skipped, so nothing is added for
			// it.
			if (checkDependency(id, version)) {
				continue;
			}

			IPackage requiredPacakge = findRequiredPackage(id, version);
			if (requiredPacakge != null) {
				if (!ids.contains(id)) {
					// Each required package is expanded only once. After its own requirements are
					// added, it is moved to the end. Requirements therefore precede the package
					// that needs them: if A needs B and B needs C, the order is C, B. The ids set
					// is only read here; callers use it to exclude IDs.
					if (packages.put(id, requiredPacakge) == null) {
						if (requiredPacakge instanceof NewPackage) {
							resolveDependecies((NewPackage)requiredPacakge, packages, ids);
						} else {
							resolveDependecies((UpdatePackage)requiredPacakge, packages, ids);
						}
						packages.remove(id);
						packages.put(id, requiredPacakge);
					}
				}
			} else {
				// Thrown on the first unmet dependency. Packages found before it stay in the map.
				throw new DependencyException(id, version);
			}
		}

	}

	/**
	 * Check if package dependency is already satisfied
	 * @param id package ID
	 * @param version required package version
	 * @return <code>true</code> if dependency condition is satisfied, othereise <code>false</code>
	 */
	private boolean checkDependency(String id, String version) {
		// For an updatable package, only the installed version counts; the pending new version
		// does not meet the dependency.
		InstalledPackage installedPackage = installedPackages.get(id);
		if (installedPackage != null) {
			return installedPackage.compareVersion(version) >= 0;
		}
		UpdatePackage pkg = updatePackages.get(id);
		if (pkg != null) {
			return pkg.getInstalledPackage().compareVersion(version) >= 0;
		}
		return false;
	}

	/**
	 * Find required {@link IPackage} for specific package ID and package version
	 * @param id package ID
	 * @param version package version
	 * @return instance of {@link NewPackage} or {@link UpdatePackage}, or null if corresponding {@link IPackage} was not found 
	 */
	private IPackage findRequiredPackage(String id, String version) {
		// A new package is preferred. If it exists but is too old, the result is null and
		// updatePackages is not consulted.
		NewPackage newPackage = newPackages.get(id);
		if (newPackage != null) {
			return newPackage.compareVersion(version) >= 0 ? newPackage : null;
		} else {
			UpdatePackage pkg = updatePackages.get(id);
			if (pkg != null) {
				//need to check version
				return pkg.getNewPackage().compareVersion(version) >= 0 ? pkg : null;
			} else {
				//such package is neither updatable nor available as a new package
				return null;
			}
		}
	}

	/**
	 * Clear all current lists and reload them from local storage and the active Update Server.
	 * Reports progress to the specified listener.
	 * @param listener {@link ITaskProgressListener} to notify about progress changes
	 * @return <code>true</code> if list of available packages from the active Update Server 
	 * were retrieved successfully, otherwise <code>false</code>
	 */
	public boolean reload(ITaskProgressListener listener) {
		// Lists are emptied first, so if loading fails or throws they stay empty rather than
		// stale.
		installedPackages.clear();
		updatePackages.clear();
		newPackages.clear();

		SafeTaskProgressListenerProxy progressListener = new SafeTaskProgressListenerProxy(listener);

		boolean connected = false;
		// Progress runs in two outer steps. The second step wraps a nested task of 100 units: 99
		// for fetching the remote list and 1 for sorting it. The finally blocks balance each
		// taskStarted.
		progressListener.taskStarted(2);
		try {
			progressListener.stepStarted(1);
			List<InstalledPackage> installed = InstalledPackage.getInstalledPackages(getLocalStoragePath(), progressListener, updateCenterProvider.getProxySupplier());
			progressListener.stepFinished();

			for (InstalledPackage ip : installed) {
				installedPackages.put(ip.getID(), ip);
			}

			progressListener.stepStarted(1);
			progressListener.taskStarted(100);
			progressListener.stepStarted(99);
			try {
				List<NewPackage> availablePackages = NewPackage.getRemotePackages(activeUpdateServer.getURL(), getLocalStoragePath(), progressListener, updateCenterProvider.getProxySupplier());
				progressListener.stepFinished();

				progressListener.stepStarted(1);
				if (availablePackages != null) {
					// Set to true only when the remote list was returned (non-null). This flag is
					// the method's result.
					connected = true;
					for (NewPackage np : availablePackages) {
						String id = np.getID();
						InstalledPackage ip = installedPackages.get(id);
						// Not installed means a new package. An installed older version means an
						// update. An installed version that is equal or newer goes into neither
						// list.
						if (ip == null) { //such package is not installed yet
							newPackages.put(id, np);
						} else if (ip.compareVersion(np) < 0) { //new version is available for this package
							updatePackages.put(id, new UpdatePackage(ip, np));
						}
					}
				}
				progressListener.stepFinished();
			} finally {
				progressListener.taskFinished();
			}
			progressListener.stepFinished();
		} finally {
			progressListener.taskFinished();
		}
		return connected;
	}

	/**
	 * @return LinkedHashMap (key=packageID, value={@link InstalledPackage})
	 */
	public LinkedHashMap<String, InstalledPackage> getInstalledPackages() {
		return installedPackages;
	}

	/**
	 * @return LinkedHashMap (key=packageID, value={@link UpdatePackage})
	 */
	public LinkedHashMap<String, UpdatePackage> getUpdatePackages() {
		return updatePackages;
	}

	/**
	 * @return LinkedHashMap (key=packageID, value={@link NewPackage})
	 */
	public LinkedHashMap<String, NewPackage> getNewPackages() {
		return newPackages;
	}

	/**
	 * Uninstall specified package from local storage path
	 * @param ip {@link InstalledPackage} to uninstall 
	 */
	public void uninstallPackage(InstalledPackage ip) {
		ip.uninstall(getLocalStoragePath(), null, null);
	}

	/*
	 * Update Servers related methods
	 */

	/**
	 * Save definition of Update Servers to properties file in local storage
	 * specified by {@link #getLocalStoragePath()}
	 */
	public void saveUpdateServers() {
		Properties p = new Properties();
		int id = 1;
		// Default servers are skipped because loadUpdateServers() rebuilds them every time. IDs
		// are renumbered from 1 without gaps, which the loader needs because it stops at the first
		// missing number.
		for (UpdateServer server : updateServers) {
			if (!server.isDefault()) {
				p.setProperty("server." + id + ".name", server.getName());
				p.setProperty("server." + id + ".URL", server.getURL());
				id++;
			}
		}
		// The active server is stored by name and matched by name when loaded.
		p.setProperty("server.active", activeUpdateServer.getName());
		BufferedOutputStream os = null;
		try {
			try {
				os = new BufferedOutputStream(new FileOutputStream(new File(getLocalStoragePath(), "updateServers.properties")));
				p.store(os, null);
			} finally {
				if (os != null)
					os.close();
			}
		} catch (IOException e) {
			UIUtils.printException(e);
		}
	}

	/**
	 * @return sorted set of all configured Update Servers
	 */
	public TreeSet<UpdateServer> getUpdateServers() {
		return updateServers;
	}

	/**
	 * @return current active Update Server 
	 */
	public UpdateServer getActiveUpdateServer() {
		return activeUpdateServer;
	}

	/**
	 * Set specified Update Server as current active
	 * @param us {@link UpdateServer} specified as current active
	 */
	public void setActiveUpdateServer(UpdateServer us) {
		// Servers not in the set are ignored. The choice is saved to disk at once.
		if (updateServers.contains(us)) {
			activeUpdateServer.setActive(false);
			us.setActive(true);
			activeUpdateServer = us;
			saveUpdateServers();
		}
	}

	private void loadUpdateServers() {
		Properties p = new Properties();

		File propFile = new File(getLocalStoragePath(), "updateServers.properties");

		// The default server URL is built by formatting the SDK version into the
		// Default_Server_URL text. It starts as active and is replaced only if a saved server's
		// name matches server.active.
		UpdateServer defaultServer = new UpdateServer(UIUtils.getUIString("Default_Server_Name"), MessageFormat.format(
			UIUtils.getUIString("Default_Server_URL"), updateCenterProvider.getSDKVersion()), true);
		activeUpdateServer = defaultServer;
		updateServers.add(defaultServer);

		if (propFile.exists()) {
			BufferedInputStream is = null;
			try {
				try {
					is = new BufferedInputStream(new FileInputStream(propFile));
					p.load(is);
				} finally {
					if (is != null)
						is.close();
				}
			} catch (IOException e) {
				// A read error is only printed. Loading continues with whatever properties were
				// read, and the default server is always present.
				UIUtils.printException(e);
			}
		}

		int id = 1;
		String active = p.getProperty("server.active");
		while (true) {
			String name = p.getProperty("server." + id + ".name");
			String url = p.getProperty("server." + id + ".URL");
			// Reading stops at the first ID missing a name or URL, so any later entries are
			// ignored.
			if (name != null && url != null) {
				UpdateServer server = new UpdateServer(name, url, false);
				updateServers.add(server);
				if (active != null && active.equals(name)) {
					activeUpdateServer = server;
				}
				id++;
			} else {
				break;
			}
		}

		activeUpdateServer.setActive(true);
	}

	public String getUnableToConnectMessage() {
		return MessageFormat.format(UIUtils.getUIString("ERR_UnableToConnect"), activeUpdateServer.getName(), activeUpdateServer.getURL()) +
			"\n\n" + UIUtils.getUIString("ERR_ServerIsUnavailable");
	}

	/**
	 * This exception describe missing dependecy for module(s)
	 */
	public static class DependencyException extends Exception {

		private String id;
		private String version;

		DependencyException(String id, String version) {
			this.id = id;
			this.version = version;
		}

		public String getID() {
			return id;
		}

		public String getVersion() {
			return version;
		}

	}

}
