package javame.sdk.uc.standalone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javame.sdk.uc.standalone.InstalledPackage.PackageDirectory;
import javame.sdk.uc.standalone.progress.ITaskProgressListener;
import javame.sdk.uc.standalone.progress.SafeTaskProgressListenerProxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Package offered by an update server. The server holds "catalog.xml" listing its packages, the
 * descriptor of each package in "descriptors/<id>_descriptor.zip" and the files to unpack into the
 * toolkit home in "packages/<id>.zip".
 */
public class NewPackage extends AbstractPackage {

	/**
	 * The catalog sits at the server root; package archives sit in the packages folder below it.
	 */
	private static final String CATALOG_FILE = "catalog.xml";
	private static final String PACKAGES_FOLDER = "packages";

	private URL packageURL;
	private File downloadedPackage;
	private File downloadedDescriptor;

	private NewPackage(String id, String version, PackageType type, boolean restart, String server,
			File local, UpdateCenterProvider.ProxySupplier proxySupplier) throws MalformedURLException {
		super(id, version, type, restart, server, local, proxySupplier);
		packageURL = new URL(server + (server.endsWith("/") ? "" : "/") + PACKAGES_FOLDER + "/" + id + ZIP_EXT);
	}

	/**
	 * Reads the server's catalog and the descriptor of each package in it. Returns null when the
	 * catalog or a descriptor cannot be read.
	 */
	static List<NewPackage> getRemotePackages(String serverURL, File localStorage, ITaskProgressListener listener, UpdateCenterProvider.ProxySupplier proxySupplier) {
		listener = new SafeTaskProgressListenerProxy(listener);
		NodeList packages;
		try {
			// The catalog URL is built the same way as the package URL. Tests read it over both
			// http: and file: URLs.
			InputStream in = openConnection(new URL(serverURL + (serverURL.endsWith("/") ? "" : "/") + CATALOG_FILE), proxySupplier).getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// The catalog comes from the network, so it may not pull in outside resources.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //NOI18N
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //NOI18N
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //NOI18N
				// Every element with this tag is taken as a package, wherever it sits in the
				// document.
				packages = factory.newDocumentBuilder().parse(in).getElementsByTagName(PACKAGE_TAG);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		List<NewPackage> result = new ArrayList<NewPackage>();
		// One step per package, each loading that package's descriptor.
		listener.taskStarted(packages.getLength());
		try {
			for (int i = 0; i < packages.getLength(); i++) {
				listener.stepStarted(1);
				Element p = (Element) packages.item(i);
				// DOM getAttribute returns "" for a missing attribute, so a missing restart flag
				// reads as false.
				NewPackage np = new NewPackage(p.getAttribute(ID_ATTRIBUTE), p.getAttribute(VERSION_ATTRIBUTE), getType(p),
						Boolean.parseBoolean(p.getAttribute(RESTART_ATTRIBUTE)), serverURL, localStorage, proxySupplier);
				NodeList dependencies = p.getElementsByTagName(DEPENDS_ON_TAG);
				for (int j = 0; j < dependencies.getLength(); j++) {
					Element d = (Element) dependencies.item(j);
					// The dependencies are a map by id, so a repeated dependsOn id keeps the last
					// version.
					np.getDependencies().put(d.getAttribute(ID_ATTRIBUTE), d.getAttribute(VERSION_ATTRIBUTE));
				}
				result.add(np);
				listener.stepFinished();
			}
		} catch (Exception e) {
			return null;
		} finally {
			listener.taskFinished();
		}
		return result;
	}

	/**
	 * An unknown or missing type falls back to the older boolean "skin" attribute, and without it
	 * to OTHER, as for installed packages.
	 */
	private static PackageType getType(Element p) {
		try {
			// valueOf is case-sensitive and throws for "" as well, so a missing or unknown type
			// such as "BOGUS" takes the fallback.
			return PackageType.valueOf(p.getAttribute(TYPE_ATTRIBUTE));
		} catch (IllegalArgumentException e) {
			return Boolean.parseBoolean(p.getAttribute(SKIN_ATTRIBUTE)) ? PackageType.SKIN : PackageType.OTHER;
		}
	}

	/**
	 * Downloads the package archive and its descriptor into the local storage's download folder.
	 */
	public void download(File localStorage, ITaskProgressListener listener) throws IOException {
		// The descriptor is fetched first and without a listener, so progress tracks only the
		// package archive. If it fails, the archive is not fetched.
		downloadedDescriptor = downloadFile(descriptor, DESCRIPTOR, localStorage, null);
		downloadedPackage = downloadFile(packageURL, null, localStorage, listener);
	}

	/**
	 * Unpacks the downloaded archive into the toolkit home, then records the package in the local
	 * storage: "<id>.pkg" lists every unpacked entry for the uninstall, and the descriptor is kept
	 * beside it. Returns false when nothing was downloaded or unpacking fails.
	 */
	public boolean installDownloadedPackage(File localStorage, File toolkitHome, ITaskProgressListener listener,
			UpdateCenterProvider.OpenedDeviceManagerNotifier notifier) {
		// Both must be set by download. cleanTempData clears them, so installing again after a
		// clean returns false.
		if (downloadedPackage == null || downloadedDescriptor == null) {
			return false;
		}
		listener = new SafeTaskProgressListenerProxy(listener);
		PackageDirectory contents = new PackageDirectory(null);
		// One retry budget for the whole archive, not per file, because the same AtomicLong goes
		// to every deleteFile call.
		AtomicLong remainingTime = new AtomicLong(DELETE_RETRY_TIMEOUT);
		try {
			ZipFile zip = new ZipFile(downloadedPackage);
			try {
				// One step per zip entry, directory entries included.
				listener.taskStarted(zip.size());
				try {
					for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
						listener.stepStarted(1);
						ZipEntry entry = entries.nextElement();
						File target = new File(toolkitHome, entry.getName());
						// For "lib/a/b.jar" this gives [lib, a, b.jar], so dirs is 2 and b.jar is
						// recorded under lib/a. For "lib/a/" split drops the trailing empty
						// string, giving [lib, a], and dirs is again 2.
						String[] path = entry.getName().split("/");
						PackageDirectory dir = contents;
						int dirs = entry.isDirectory() ? path.length : path.length - 1;
						for (int i = 0; i < dirs; i++) {
							dir = getSubDirectory(dir, path[i]);
						}
						if (entry.isDirectory()) {
							// A directory entry only creates the directory and adds its node to
							// the tree. No file is recorded for it.
							target.mkdirs();
						} else {
							dir.addFile(path[path.length - 1]);
							// The parent is created here too, because an archive need not hold
							// directory entries.
							target.getParentFile().mkdirs();
							// an older copy may still be held open by a running device manager
							deleteFile(notifier, remainingTime, target);
							InputStream in = zip.getInputStream(entry);
							try {
								OutputStream out = new FileOutputStream(target);
								try {
									copyStream(in, out, entry.getSize(), null);
								} finally {
									out.close();
								}
							} finally {
								in.close();
							}
						}
						listener.stepFinished();
					}
				} finally {
					listener.taskFinished();
				}
			} finally {
				zip.close();
			}
			// The descriptor copy and the .pkg are written only after every entry is unpacked. If
			// unpacking stops midway, the package is not recorded as installed.
			File descriptorCopy = new File(localStorage, getRelativeDescriptorPath(File.separator));
			descriptorCopy.getParentFile().mkdirs();
			Files.copy(downloadedDescriptor.toPath(), descriptorCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			writePackageFile(new File(localStorage, getID() + InstalledPackage.INSTALLED_PACKAGE_EXT), contents);
			return true;
		} catch (IOException | XMLStreamException e) {
			UIUtils.printException(e);
			return false;
		}
	}

	/**
	 * An existing node of the same name is reused, so entries sharing a folder build one tree.
	 */
	private static PackageDirectory getSubDirectory(PackageDirectory parent, String name) {
		for (PackageDirectory each : parent.getSubDirectories()) {
			if (each.getName().equals(name)) {
				return each;
			}
		}
		PackageDirectory result = new PackageDirectory(name);
		parent.addSubDirectory(result);
		return result;
	}

	/**
	 * Writes the package element with its dependencies and content tree, as InstalledPackage
	 * reads it back.
	 */
	private void writePackageFile(File pkgFile, PackageDirectory contents) throws IOException, XMLStreamException {
		OutputStream out = new FileOutputStream(pkgFile);
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			// XMLStreamWriter takes attributes only right after the start tag, so they must come
			// before any child element.
			writer.writeStartElement(PACKAGE_TAG);
			writer.writeAttribute(ID_ATTRIBUTE, getID());
			writer.writeAttribute(VERSION_ATTRIBUTE, getVersion());
			writer.writeAttribute(TYPE_ATTRIBUTE, getType().name());
			writer.writeAttribute(RESTART_ATTRIBUTE, Boolean.toString(needsRestart()));
			for (Map.Entry<String, String> dependency : getDependencies().entrySet()) {
				writer.writeEmptyElement(DEPENDS_ON_TAG);
				writer.writeAttribute(ID_ATTRIBUTE, dependency.getKey());
				writer.writeAttribute(VERSION_ATTRIBUTE, dependency.getValue());
			}
			writeDirectoryContents(writer, contents);
			writer.writeEndElement();
			writer.writeEndDocument();
			// Closing a StAX writer does not close the underlying stream, so out is closed in
			// finally.
			writer.close();
		} finally {
			out.close();
		}
	}

	/**
	 * At each level files come before subdirectories. Recursion goes as deep as the directory
	 * tree.
	 */
	private static void writeDirectoryContents(XMLStreamWriter writer, PackageDirectory dir) throws XMLStreamException {
		for (String file : dir.getFiles()) {
			writer.writeEmptyElement(InstalledPackage.FILE_TAG);
			writer.writeAttribute(InstalledPackage.NAME_ATRRIBUTE, file);
		}
		for (PackageDirectory sub : dir.getSubDirectories()) {
			writer.writeStartElement(InstalledPackage.DIRECTORY_TAG);
			writer.writeAttribute(InstalledPackage.NAME_ATRRIBUTE, sub.getName());
			writeDirectoryContents(writer, sub);
			writer.writeEndElement();
		}
	}

	/**
	 * Removes what download left in the local storage's download folder.
	 */
	public void cleanTempData(File localStorage) {
		for (File f : new File[] { downloadedPackage, downloadedDescriptor }) {
			// A file that cannot be deleted now is deleted when the JVM exits.
			if (f != null && !f.delete()) {
				f.deleteOnExit();
			}
		}
		downloadedPackage = null;
		downloadedDescriptor = null;
		deleteEmptyDir(new File(localStorage, DOWNLOAD_DIR));
	}
}
