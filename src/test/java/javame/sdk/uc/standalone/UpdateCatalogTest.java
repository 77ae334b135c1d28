/*
 * Drives UpdateCatalog end to end without the UI. Each test gets fresh home and release folders, a
 * TestProvider over them, and TestRepository folders read as update servers through file: URLs or
 * a local HTTP server. The helpers repeat what the panel's actions do: pick the server, resolve
 * dependencies ahead of the ticked package, then download and install each package in turn. The
 * tests cover saved servers, catalog parsing, install, update, uninstall, broken dependencies and
 * balanced progress calls.
 */
package javame.sdk.uc.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javame.sdk.uc.standalone.progress.ExponentialProgressTask;
import javame.sdk.uc.standalone.progress.PercentBasedTaskProgressListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UpdateCatalogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File release;
	private TestProvider provider;

	@Before
	public void setUp() throws IOException {
		home = tmp.newFolder("home");
		release = tmp.newFolder("release");
		provider = new TestProvider(home, release);
	}

	/** Adds a server and makes it active, as the Settings tab does. */
	private UpdateCatalog catalogOn(String url) {
		// Each call builds a new catalog from the provider, so servers added by earlier calls in
		// the same test are read back too. The server's name is its URL.
		UpdateCatalog catalog = provider.createUpdateCatalog();
		UpdateServer server = new UpdateServer(url, url, false);
		catalog.getUpdateServers().add(server);
		catalog.setActiveUpdateServer(server);
		return catalog;
	}

	/** A file: server with libs 1.0 and apps 1.0, which needs libs in the given version; loaded. */
	private UpdateCatalog libsAndApps(String appsNeeds) throws IOException {
		// Both packages are written to one repository folder; the apps entry depends on libs in
		// the version given.
		TestRepository repository = new TestRepository(tmp.newFolder("repo"))
				.add("libs", "1.0", "OTHER", null, null)
				.add("apps", "1.0", "OTHER", "libs:" + appsNeeds, null);
		UpdateCatalog catalog = catalogOn(repository.fileURL());
		assertTrue(catalog.reload(null));
		return catalog;
	}

	/**
	 * The IDs come back in iteration order, so the assertions on these lists also check the order
	 * of the catalog maps.
	 */
	private static List<String> ids(Iterable<? extends IPackage> packages) {
		List<String> ids = new ArrayList<String>();
		for (IPackage p : packages) {
			ids.add(p.getID());
		}
		return ids;
	}

	/** Installs or updates the packages in order, as InstallOrUpdateAction does. */
	private void install(UpdateCatalog catalog, List<IPackage> packages) throws IOException {
		for (IPackage p : packages) {
			// An update package installs its new side, so the download and install below are the
			// same for both kinds.
			NewPackage newPackage = p instanceof UpdatePackage ? ((UpdatePackage) p).getNewPackage() : (NewPackage) p;
			assertTrue(newPackage.checkWriteAccess(catalog.getToolkitHome()));
			PercentBasedTaskProgressListener progress = new PercentBasedTaskProgressListener();
			progress.taskStarted(1);
			progress.stepStarted(1);
			newPackage.download(catalog.getLocalStoragePath(), progress);
			// The old version is uninstalled only after the download has worked. In the update
			// test this is what removes libs-1.9.txt before libs 1.10 is unpacked.
			if (p instanceof UpdatePackage) {
				((UpdatePackage) p).getInstalledPackage().uninstall(catalog.getToolkitHome(), null, progress);
			}
			// installDownloadedPackage opens its own task inside the outer step, so the listener
			// must accept nested tasks for isFinished to hold.
			assertTrue(newPackage.installDownloadedPackage(catalog.getLocalStoragePath(), catalog.getToolkitHome(), progress, null));
			newPackage.cleanTempData(catalog.getLocalStoragePath());
			progress.stepFinished();
			progress.taskFinished();
			assertTrue("progress calls are balanced", progress.isFinished());
		}
	}

	/** Resolves the dependencies of the ticked packages, then lists them first, as ButtonsAction does. */
	private List<IPackage> withDependencies(UpdateCatalog catalog, IPackage ticked) throws UpdateCatalog.DependencyException {
		LinkedHashMap<String, IPackage> dependencies = new LinkedHashMap<String, IPackage>();
		LinkedHashMap<String, IPackage> selected = new LinkedHashMap<String, IPackage>();
		selected.put(ticked.getID(), ticked);
		if (ticked instanceof NewPackage) {
			// The instanceof chain picks the resolveDependecies overload at compile time through
			// each cast; one call on IPackage could not choose among them.
			catalog.resolveDependecies((NewPackage) ticked, dependencies, selected.keySet());
		} else if (ticked instanceof UpdatePackage) {
			catalog.resolveDependecies((UpdatePackage) ticked, dependencies, selected.keySet());
		} else {
			// For an installed package the map receives the installed packages that depend on it,
			// so result lists dependants before the ticked package (apps, then libs).
			catalog.resolveDependecies((InstalledPackage) ticked, dependencies, selected.keySet());
		}
		List<IPackage> result = new ArrayList<IPackage>(dependencies.values());
		result.add(ticked);
		return result;
	}

	@Test
	public void serversAreSavedAndLoadedBackWithTheActiveOne() throws IOException {
		Files.createDirectories(new File(home, "toolkit-lib").toPath());
		// The toolkit's compatibility version feeds the default server's URL, as the assertion on
		// "9.1" checks.
		Files.write(new File(home, "toolkit-lib/tools.compatibility").toPath(), "version=9.1\n".getBytes(StandardCharsets.UTF_8));
		UpdateCatalog catalog = provider.createUpdateCatalog();
		UpdateServer other = new UpdateServer("Other", "file:/repo/", false);
		catalog.getUpdateServers().add(new UpdateServer("Another", "http://example.invalid/", false));
		catalog.getUpdateServers().add(other);
		catalog.setActiveUpdateServer(other);

		// A fresh catalog proves that adding and activating servers stored them for the next
		// start.
		UpdateCatalog reloaded = provider.createUpdateCatalog();
		List<String> names = new ArrayList<String>();
		for (UpdateServer server : reloaded.getUpdateServers()) {
			names.add(server.getName());
		}
		// The default server is listed first, ahead of the user's servers in the order they were
		// added.
		assertEquals(List.of(UIUtils.getUIString("Default_Server_Name"), "Another", "Other"), names);
		UpdateServer defaultServer = reloaded.getUpdateServers().first();
		assertTrue(defaultServer.getURL().contains("9.1"));
		assertFalse(defaultServer.isActive());
		assertEquals("Other", reloaded.getActiveUpdateServer().getName());
		assertEquals("file:/repo/", reloaded.getActiveUpdateServer().getURL());
		assertTrue(reloaded.getActiveUpdateServer().isActive());
	}

	@Test
	public void catalogIsReadFromServedAndFileRepositories() throws IOException {
		TestRepository repository = new TestRepository(tmp.newFolder("repo"))
				.add("libs", "1.0", "OTHER", null, null)
				.add("skin", "1.0", "SKIN", null, "Skin license")
				.add("apps", "1.0", "BOGUS", "libs:1.0", null);
		HttpServer server = repository.serve();
		String servedURL = "http://localhost:" + server.getAddress().getPort() + "/";
		// a .pkg that can't be parsed is skipped
		Files.write(new File(provider.getUpdatesDir(), "broken.pkg").toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		try {
			// The same repository is checked through HTTP and through a file: URL, and both must
			// give the same results.
			for (String url : new String[] { servedURL, repository.fileURL() }) {
				UpdateCatalog catalog = catalogOn(url);
				PercentBasedTaskProgressListener progress = new PercentBasedTaskProgressListener();
				assertTrue(url, catalog.reload(progress));
				assertTrue("progress calls are balanced", progress.isFinished());
				// New packages keep the catalog's order: libs, skin, apps.
				assertEquals(List.of("libs", "skin", "apps"), ids(catalog.getNewPackages().values()));
				assertTrue(catalog.getInstalledPackages().isEmpty());
				NewPackage apps = catalog.getNewPackages().get("apps");
				assertEquals("About apps", apps.getDescription());
				assertEquals(IPackage.PackageType.OTHER, apps.getType());
				assertEquals("1.0", apps.getDependencies().get("libs"));
				// The license is the license.txt entry of the skin's descriptor archive; apps has
				// none, so getLicense gives null.
				assertEquals("Skin license", new String(catalog.getNewPackages().get("skin").getLicense().readAllBytes(), StandardCharsets.UTF_8));
				assertNull(apps.getLicense());
				try {
					// A missing file must raise IOException on both transports: a 404 from the
					// HTTP server, or an absent path for file:.
					apps.downloadFile(new URL(url + "packages/missing.zip"), null, release, null);
					fail("a file the server lacks is an error");
				} catch (IOException expected) {
				}
			}
		} finally {
			server.stop(0);
		}
		UpdateCatalog catalog = catalogOn(servedURL);
		// Once the server is stopped, reload fails, leaves no new packages, and names the URL in
		// its message.
		assertFalse("stopped server", catalog.reload(null));
		assertTrue(catalog.getNewPackages().isEmpty());
		assertTrue(catalog.getUnableToConnectMessage().contains(servedURL));
	}

	@Test
	public void installPutsDependencyFirstAndRecordsThePackages() throws Exception {
		UpdateCatalog catalog = libsAndApps("1.0");

		List<IPackage> toInstall = withDependencies(catalog, catalog.getNewPackages().get("apps"));
		// Resolving apps puts libs first, so libs is unpacked before the package that needs it.
		assertEquals(List.of("libs", "apps"), ids(toInstall));
		install(catalog, toInstall);

		assertTrue(new File(home, "libs/libs-1.0.txt").isFile());
		assertTrue(new File(home, "apps/apps-1.0.txt").isFile());
		// cleanTempData removed both downloads and then the emptied download folder.
		assertFalse(new File(release, "updates/download").exists());
		// a new start reads the installed packages back from the release dir; a .pkg without a package is skipped
		Files.write(new File(provider.getUpdatesDir(), "empty.pkg").toPath(), "<catalog/>".getBytes(StandardCharsets.UTF_8));
		// A second provider over the same folders stands for a new start. Both packages are
		// installed at the server's version, so nothing is left as new.
		UpdateCatalog restarted = new TestProvider(home, release).createUpdateCatalog();
		assertTrue(restarted.reload(null));
		assertTrue(restarted.getNewPackages().isEmpty());
		InstalledPackage apps = restarted.getInstalledPackages().get("apps");
		// The description comes from the descriptor copy kept beside the .pkg file in the local
		// storage.
		assertEquals("About apps", apps.getDescription());
		assertEquals("1.0", apps.getDependencies().get("libs"));
	}

	@Test
	public void progressEndsWhenTheCopyFails() {
		PercentBasedTaskProgressListener progress = new PercentBasedTaskProgressListener();
		try {
			// The task throws at once, and the exception must still come out of
			// runExponentialProgressTask.
			ExponentialProgressTask.runExponentialProgressTask(progress, () -> {
				throw new IllegalStateException();
			});
			fail();
		} catch (IllegalStateException expected) {
		}
		assertTrue(progress.isFinished());
		// No thread named Progress Update Thread may still be alive, so the helper stops its
		// updater before rethrowing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("Progress Update Thread"));
		}
	}

	@Test
	public void dependencyThatNoVersionMeetsIsBroken() throws Exception {
		// The server has libs only at 1.0 while apps needs 2.0.
		UpdateCatalog catalog = libsAndApps("2.0");
		try {
			withDependencies(catalog, catalog.getNewPackages().get("apps"));
			fail();
		} catch (UpdateCatalog.DependencyException e) {
			assertEquals("libs", e.getID());
			// The exception reports the required version, not the one the server has.
			assertEquals("2.0", e.getVersion());
		}
	}

	@Test
	public void updateReplacesTheOldVersionsFiles() throws Exception {
		// libs moves from 1.9 to 1.10. As strings "1.10" sorts before "1.9", so libs showing up as
		// an update shows the versions are not compared as plain text.
		TestRepository first = new TestRepository(tmp.newFolder("first"))
				.add("libs", "1.9", "OTHER", null, null)
				.add("apps", "1.0", "OTHER", "libs:1.0", null);
		TestRepository second = new TestRepository(tmp.newFolder("second"))
				.add("libs", "1.10", "OTHER", null, null)
				.add("apps", "1.1", "OTHER", "libs:1.10", null);
		UpdateCatalog catalog = catalogOn(first.fileURL());
		assertTrue(catalog.reload(null));
		install(catalog, withDependencies(catalog, catalog.getNewPackages().get("apps")));

		catalog = catalogOn(second.fileURL());
		assertTrue(catalog.reload(null));
		// Both installed packages have newer versions on the second server, so both are listed as
		// updates, libs first.
		assertEquals(List.of("libs", "apps"), ids(catalog.getUpdatePackages().values()));
		List<IPackage> toUpdate = withDependencies(catalog, catalog.getUpdatePackages().get("apps"));
		assertEquals(List.of("libs", "apps"), ids(toUpdate));
		install(catalog, toUpdate);

		assertFalse(new File(home, "libs/libs-1.9.txt").exists());
		assertTrue(new File(home, "libs/libs-1.10.txt").isFile());
		// After reloading, the catalog must show nothing left to update or install, with libs at
		// 1.10.
		assertTrue(catalog.reload(null));
		assertTrue(catalog.getUpdatePackages().isEmpty());
		assertTrue(catalog.getNewPackages().isEmpty());
		assertEquals("1.10", catalog.getInstalledPackages().get("libs").getVersion());
	}

	@Test
	public void uninstallTakesTheDependantsAlong() throws Exception {
		UpdateCatalog catalog = libsAndApps("1.0");
		install(catalog, withDependencies(catalog, catalog.getNewPackages().get("apps")));
		// The reload makes the catalog see the packages just installed as installed packages.
		assertTrue(catalog.reload(null));

		List<IPackage> toUninstall = withDependencies(catalog, catalog.getInstalledPackages().get("libs"));
		assertEquals(List.of("apps", "libs"), ids(toUninstall));
		for (IPackage p : toUninstall) {
			assertTrue(((InstalledPackage) p).uninstall(catalog.getToolkitHome(), null, null));
		}

		// Uninstalling removes the unpacked files and the emptied libs and apps folders from the
		// toolkit home.
		assertArrayEquals(new String[0], home.list());
		// Only the saved server list remains; each package's .pkg file and descriptor copy are
		// gone.
		assertArrayEquals(new String[] { "updateServers.properties" }, provider.getUpdatesDir().list());
		assertTrue(catalog.reload(null));
		assertTrue(catalog.getInstalledPackages().isEmpty());
		// Once uninstalled, both packages are offered as new again, in catalog order.
		assertEquals(List.of("libs", "apps"), ids(catalog.getNewPackages().values()));
	}
}
