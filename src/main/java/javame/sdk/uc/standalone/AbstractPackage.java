/*
 * Base class for an update package whose descriptor is a zip found at
 * "descriptors/<id>_descriptor.zip" under a server URL. The constructor builds that URL and opens
 * it as a local file when it can. Otherwise it downloads the zip to a temporary file under the
 * local directory. It then reads "license.txt" and a locale-specific properties bundle out of the
 * zip, and deletes the temporary copy. The stored id and proxySupplier are reused later by
 * downloadFile, and all zip and network reads go through copyStream for progress reporting. Static
 * helpers follow HTTP redirects, retry file deletion against a shared time budget, and compare
 * dotted version strings.
 */
package javame.sdk.uc.standalone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javame.sdk.uc.standalone.progress.ExponentialProgressTask;
import javame.sdk.uc.standalone.progress.ITaskProgressListener;
import javame.sdk.uc.standalone.progress.SafeTaskProgressListenerProxy;

public abstract class AbstractPackage implements IPackage {
	protected static final String DOWNLOAD_DIR = "download";
	
	protected static final String ID_ATTRIBUTE = "id";
	protected static final String VERSION_ATTRIBUTE = "version";
	protected static final String SKIN_ATTRIBUTE = "skin";
	protected static final String TYPE_ATTRIBUTE = "type";
	protected static final String RESTART_ATTRIBUTE = "restart";
	protected static final String DEPENDS_ON_TAG = "dependsOn";
	protected static final String PACKAGE_TAG = "package";
	protected static final String DESCRIPTOR = "descriptor";
	protected static final String ZIP_EXT = ".zip";
	
	/** stores the time to wait for exclusive access in FS */
	protected static final long DELETE_RETRY_TIMEOUT = 10000;
	/**
	 * Milliseconds slept between failed delete attempts in deleteFile; the measured sleep time is
	 * subtracted from the caller's remaining budget.
	 */
	private static final long DELETE_RETRY_INTERVAL = 100;
	
	/** names for properties */
	private static final String SHORT_NAME_PROPERTY = "Short-Name";
	private static final String FULL_NAME_PROPERTY = "Full-Name";
	private static final String DESCRIPTION_PROPERTY = "Description";
	
	/** package descriptors folder */
	private static final String DESCRIPTORS_FOLDER = "descriptors";
	
	private String id;
	private String version;
	private PackageType type;
	
	private boolean needsRestart;
	
	protected URL descriptor;
	private ResourceBundle descriptorBundle;
	
	/**
	 * getDependencies returns this map itself, so changes made by callers are seen by this
	 * package.
	 */
	private Map<String, String> dependencies = new HashMap<String, String>();
	
	private UpdateCenterProvider.ProxySupplier proxySupplier;
	
	/**
	 * Bytes of "license.txt" from the descriptor zip; null when the descriptor cannot be resolved
	 * to a file, when the entry is absent or when reading it failed.
	 */
	private byte[] licenseContents;
	
	public AbstractPackage(String id, String version, PackageType type,
			boolean restart, String server, File local, UpdateCenterProvider.ProxySupplier proxySupplier)
	throws MalformedURLException {
		// These fields must be set before the URL is built below, because
		// getRelativeDescriptorPath reads id and downloadFile reads getID and proxySupplier.
		this.id = id;
		this.version = version;
		this.type = type;
		this.needsRestart = restart;
		this.proxySupplier = proxySupplier;
		
		descriptor = new URL(server + (server.endsWith("/") ? "" : "/")
				+ getRelativeDescriptorPath("/"));
		
		/**
		 * An array holding optional local copy of the descriptor when server
		 * is remote. An array is used so the inner classes below can
		 * access it.
		 */
		 File tempDescriptoFile[] = { null };
		
		// extract package descriptor
		try {
			// it's either local file:// protocol or http(s) server
			// should be loaded from local file system
			new File(descriptor.toURI());
		} catch (Throwable e) {
			// this means it is a remote descriptor
			// it need to be downloaded
			try {
				// File(URI) throws for any non-file URI, which lands here; the zip is then fetched
				// into a temporary file whose name ends in "_descriptor.zip". The IOException is
				// rewrapped because the constructor declares only MalformedURLException.
				tempDescriptoFile[0] = downloadFile(descriptor, "descriptor", local, null);
			} catch (IOException ioe) {
				throw new MalformedURLException(ioe.toString());
			}
		}
		
		// The license and the bundle are both read before the temporary copy is deleted at the
		// end, since both need the zip on disk.
		loadLicense(tempDescriptoFile[0]);
		
		// load the descriptor properties for the default locale from the zip
		descriptorBundle = ResourceBundle.getBundle("descriptor",
				Locale.getDefault(),
				new URLClassLoader(
						new URL[] {tempDescriptoFile[0] == null ? descriptor : tempDescriptoFile[0].toURI().toURL()}),
						new ResourceBundle.Control() {
					// Restricting formats to properties stops ResourceBundle from trying
					// class-based bundles.
					@SuppressWarnings("all")
					@Override
					public List<String> getFormats(String paramString) {
						return FORMAT_PROPERTIES;
					}

					@Override
					public ResourceBundle newBundle(String baseName, Locale locale,
							String format, ClassLoader loader, boolean reload)
									throws IllegalAccessException, InstantiationException,
									IOException {
						// For each candidate locale the name becomes e.g.
						// "descriptor_en_US.properties". It is looked up as an entry of the zip
						// file directly, not through the class loader.
						String bundleName = toBundleName(baseName, locale);
						String resourceName = toResourceName(bundleName, "properties");
						InputStream stream = null;
						File descriptorFile = null;
						try {
							descriptorFile = tempDescriptoFile[0] == null ?
									new File(descriptor.toURI()) : tempDescriptoFile[0];
						} catch (Throwable e) {
							// means it's a remote descriptor so return null
							return null;
						}
						ZipFile zip = new ZipFile(descriptorFile);
						ZipEntry entry = zip.getEntry(resourceName);
						// A missing entry yields null, so ResourceBundle moves on to the next,
						// less specific candidate such as "descriptor_en" and then "descriptor".
						if (entry == null) {
							zip.close();
						} else {
							try {
								// closing the wrapper stream also closes the zip file
								final InputStream zipIn = zip.getInputStream(entry);
								stream = new InputStream() {
									@Override
									public int read(byte[] b, int off, int len)
									throws IOException {
										return zipIn.read(b, off, len);
									}

									@Override
									public int read() throws IOException {
										return zipIn.read();
									}

									@Override
									public void close() throws IOException {
										try {
											zipIn.close();
										} finally {
											zip.close();
										}
									}
								};
							} catch (IOException ioe) {
								// The wrapper does not own the zip yet when opening the entry
								// fails, so the zip is closed here before rethrowing.
								zip.close();
								throw ioe;
							}
						}
						if (stream != null) {
							try {
								return new PropertyResourceBundle(stream);
							} finally {
								// PropertyResourceBundle reads every property in its constructor,
								// so closing right away releases the zip file and allows the
								// delete below.
								stream.close();
							}
						} else {
							return null;
						}
					}
		});
		
		// delete the descriptor file if not a local instance
		if (tempDescriptoFile[0] != null) {
			// If the file cannot be deleted now, deleteOnExit schedules its removal when the JVM
			// exits.
			if (!tempDescriptoFile[0].delete())
				tempDescriptoFile[0].deleteOnExit();
		}
	}
	
	/**
	 * Any failure (unresolvable URI, bad zip, read error) only leaves licenseContents null, so a
	 * package without a readable license still constructs.
	 */
	private void loadLicense(File localDescriptor) {
		File descriptorFile = null;
		try {
			descriptorFile = localDescriptor == null ?
					new File(descriptor.toURI()) : localDescriptor;
		} catch (Throwable e) {
			// means it's a remote descriptor
			licenseContents = null;
			return;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(descriptorFile);
			ZipEntry entry = zip.getEntry("license.txt");
			if (entry != null) {
				InputStream zipIn = zip.getInputStream(entry);
				try {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					// A length of -1 marks the copy as indefinite, so it runs under
					// ExponentialProgressTask with a null listener wrapped by the safe proxy.
					copyStream(zipIn, o, -1, null); // no progress listener !
					licenseContents = o.toByteArray();
				} finally {
					zipIn.close();
				}
			} else {
				licenseContents = null;
			}
		} catch (Throwable t) {
			licenseContents = null;
		} finally {
			try {
				if (zip != null) {
					zip.close();
				}
			} catch (Throwable t) {
				// ignore
			}
		}
	}
	
	@Override
	public InputStream getLicense() {
		// A new stream over the same bytes is returned on each call, so every reader starts at the
		// first byte.
		return licenseContents == null ? null : new ByteArrayInputStream(licenseContents);
	}


	/**
	 * Streams the URL into a temporary file named from getID() plus "_" + suffix + ".zip" inside
	 * downloadDest/download. createTempFile needs a prefix of at least three characters, so getID
	 * must meet that.
	 */
	public File downloadFile(URL url, String suffix, File downloadDest,
			ITaskProgressListener progressListener)
	throws IOException {
		
		File downloadDestination = new File(downloadDest, DOWNLOAD_DIR);
		downloadDestination.mkdirs();
		
		boolean downloadSuccess = false;
		
		URLConnection connection = null;
		File out = null;
		InputStream in = null;
		OutputStream o = null;
		
		try {
			out = File.createTempFile(getID(),
					(suffix == null ? "" : "_" + suffix) + ZIP_EXT,
					downloadDestination);
			
			connection = openConnection(url, proxySupplier);
			
			// getContentLength is -1 when the server sends no length, which copyStream treats as
			// indefinite progress.
			long size = connection.getContentLength();
			
			in = connection.getInputStream();
			
			o = new FileOutputStream(out);
			
			copyStream(in, o, size, progressListener);
			
			// The flag is set only after the whole copy succeeds. Each nested finally still runs
			// if an earlier close throws, and on failure the partial file and an empty download
			// folder are removed.
			downloadSuccess = true;
			
			return out;
		} finally {
			try {
				if (o != null) {
					o.close();
				}
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} finally {
					try {
						if (connection instanceof HttpURLConnection) {
							((HttpURLConnection) connection).disconnect();
						}
					} finally {
						if (!downloadSuccess) {
							// perform cleanup
							if (out != null && !out.delete()) {
								// try to delete at JVM exit
								out.deleteOnExit();
							}
							deleteEmptyDir(downloadDestination);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Open connection for a URL while following redirects
	 *
	 */
	protected static URLConnection openConnection(URL url,
			final UpdateCenterProvider.ProxySupplier supplier) throws IOException {
		// Starting with OK and a null connection makes the loop run at least once.
		int responseCode = HttpURLConnection.HTTP_OK; // default OK
		URLConnection connection = null;
		
		// follow any redirects till we get the real one
		while (connection == null || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			if (connection != null) {
				// On a 301 or 302 the next URL comes from the Location header and the old
				// connection is disconnected. Only HTTP connections can set a redirect code, so
				// this cast is reached only for them.
				url = new URL(((HttpURLConnection) connection).
					getHeaderField("Location"));
				((HttpURLConnection) connection).disconnect();
			}
			
			if (supplier == null) {
				connection = url.openConnection();
			} else {
				connection = url.openConnection(supplier.getProxyFor(url));
			}
			connection.setUseCaches(false);
			
			// 5 seconds to establish a connection
			connection.setConnectTimeout(5000);
			
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection con = (HttpURLConnection) connection;
				// connect and getResponseCode send the request now. Non-HTTP connections, such as
				// file URLs, are returned unconnected with responseCode left at OK.
				con.connect();
				responseCode = con.getResponseCode();
			}
		}
		
		return connection;
	}
	
	/**
	 * With separator "/" and id "abc" this yields "descriptors/abc_descriptor.zip".
	 */
	protected String getRelativeDescriptorPath(String separator) {
		StringBuilder b = new StringBuilder(DESCRIPTORS_FOLDER);
		b.append(separator).append(id).append("_").append(DESCRIPTOR).
			append(ZIP_EXT);
		return b.toString();
	}
	
	@Override
	public String getShortName() {
		// getString throws MissingResourceException when the key is absent; only getFullName
		// catches it.
		return descriptorBundle.getString(SHORT_NAME_PROPERTY);
	}
	
	@Override
	public String getFullName() {
		try {
			return descriptorBundle.getString(FULL_NAME_PROPERTY);
		} catch (MissingResourceException e) {
			return getShortName(); // default
		}
	}

	@Override
	public String getDescription() {
		return descriptorBundle.getString(DESCRIPTION_PROPERTY);
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public PackageType getType() {
		return type;
	}

	@Override
	public boolean needsRestart() {
		// Language packs always report that a restart is needed, whatever the restart flag says.
		return needsRestart || PackageType.LANGUAGE_PACK == type;
	}

	public Map<String, String> getDependencies() {
		return dependencies;
	}

	/**
	 * Probes access by creating and deleting a temporary file; failing either step returns false,
	 * and a probe that could not be deleted is left for deleteOnExit.
	 */
	public boolean checkWriteAccess(File dest) {
		File f;
		try {
			f = File.createTempFile("testAccess", "tmp", dest);
		} catch (IOException e) {
			return false;
		}
		if (!f.delete()) {
			f.deleteOnExit();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns only once the file is gone. remainingTime is shared through the AtomicLong, so one
	 * budget spans several calls.
	 */
	protected static void deleteFile(UpdateCenterProvider.OpenedDeviceManagerNotifier notifier,
			AtomicLong remainingTime, File file) {
		
		boolean success = false;
		
		while (!success) {
			// Clamping to at least 1 ms lets each outer pass try once more. With a budget of
			// 10000, about 100 attempts of 100 ms run before the first notification. After that,
			// the budget has gone negative, so each pass makes a single attempt and then notifies
			// again.
			remainingTime.set(Math.max(remainingTime.get(), 1L));
			
			// try deleting the file but this is
			// asynchronous so we want to wait
			// until the timeout for the opened
			// cldc/toolkit to close
			while (remainingTime.get() > 0 && !success) {
				if (file.exists()) {
					success = file.delete();
					if (!success) {

						long now = System.currentTimeMillis();
						try {
							Thread.sleep(DELETE_RETRY_INTERVAL);
						} catch (InterruptedException e) {
							// ignore
						}

						remainingTime.set(remainingTime.get() -
									(System.currentTimeMillis() - now));
					}
				} else {
					// A file that no longer exists counts as deleted.
					success = true;
				}
			}
			
			if (!success) {
				// the timeout elapsed and the file is
				// still there, so notify the user
				// before retrying
				notifier.showNotification();
			}
		}
	}
	
	protected static void deleteEmptyDir(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory, and deletion is still
		// attempted then; its result is not checked.
		if (files == null || files.length == 0) {
			// delete directory
			dir.delete();
		}
	}

	public int compareVersion(AbstractPackage pckg) {
		return compareVersion(pckg.getVersion());
	}
	
	/**
	 * Parts are compared as integers, falling back to String.compareTo when either part is not a
	 * number, and the raw difference is returned. Examples: "1.10" vs "1.9" gives 10-9=1; "1.2" vs
	 * "1.2.0" has an equal prefix and gives 2-3=-1.
	 */
	public int compareVersion(String version) {
		String[] thisVersion = getVersion().split("\\.");
		String[] otherVersion = version.split("\\.");
		
		for (int i = 0; i < Math.min(thisVersion.length,
				otherVersion.length); i++) {
			int diff;
			try {
				diff = Integer.parseInt(thisVersion[i]) - Integer.parseInt(otherVersion[i]);
			} catch (NumberFormatException e) {
				diff = thisVersion[i].compareTo(otherVersion[i]);
			}
			if (diff != 0) {
				return diff;
			}
		}

		return thisVersion.length - otherVersion.length;
	}

	protected void copyStream(final InputStream in, final OutputStream out,
			final long length, ITaskProgressListener listener)
	throws IOException {
		final SafeTaskProgressListenerProxy safeListener =
			new SafeTaskProgressListenerProxy(listener);

		// A negative length (-1 from getContentLength or from loadLicense) selects indefinite
		// progress with no per-step reports.
		final boolean indefinite = (length < 0);

		final IOException[] exceptionCaught = { null };
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The buffer is 100 KiB. read starts at 0, so the first pass writes nothing and
				// reports a zero-length step. Each later pass writes the chunk read on the
				// previous pass, and the loop ends when read returns -1.
				byte[] b = new byte[100 * 1024];
				int read = 0;
				try {
					do {
						if (!indefinite)
							safeListener.stepStarted(read);
						out.write(b, 0, read);
						if (!indefinite)
							safeListener.stepFinished();
						read = in.read(b, 0, b.length);
					} while (read != -1);
				} catch (IOException e) {
					// Runnable.run cannot throw a checked exception, so the error is stored and
					// rethrown after the task returns.
					exceptionCaught[0] = e;
				}
			}
		};

		// if the length is known the copy runs directly with step progress,
		// otherwise the exponential progress task runs it and reports
		// taskStarted and taskFinished
		if (indefinite) {
			ExponentialProgressTask.runExponentialProgressTask(safeListener, r);
		} else {
			// With a known length the total is reported first, then each chunk is reported as a
			// step through stepStarted and stepFinished.
			safeListener.taskStarted(length);
			r.run();
			safeListener.taskFinished();
		}

		if (exceptionCaught[0] != null) {
			throw exceptionCaught[0];
		}
	}
}
