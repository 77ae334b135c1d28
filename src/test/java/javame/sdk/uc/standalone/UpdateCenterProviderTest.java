/*
 * Tests when UpdateCenterProvider grants or refuses its locks. The refusal cases are a toolkit
 * home folder that does not exist, a second provider on the same folders while the first holds the
 * lock, and a lock already held on device-editor.lock in the release folder. The last test serves
 * a DeviceManager MBean in this JVM over an RMI registry and JMX connector. It checks that
 * lockDeviceManager invokes closeDeviceManager only once the port file names that registry.
 * RecordingHandler runs each operation to its end and keeps the last error message, which the
 * tests compare with UIUtils strings.
 */
package javame.sdk.uc.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCenterProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the operation at once and keeps the error it is shown. */
	static class RecordingHandler implements UpdateCenterProvider.LockSupportHandler {
		String error;

		/**
		 * Starts the operation on its own thread but joins it, so the caller continues only after
		 * the operation has ended; an interrupt fails the test.
		 */
		public void showBlockDialogAndRunOperation(Thread operation, String textKey) {
			operation.start();
			try {
				operation.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		public void disposeBlockDialog() {
		}

		public void showError(String title, String message) {
			error = message;
		}
	}

	@Test
	public void startRefusedWithoutWriteAccessToToolkitHome() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		// The "missing" folder is never created, so the provider has no home folder it can write
		// to.
		assertFalse(new TestProvider(new File(tmp.getRoot(), "missing"), tmp.newFolder()).tryUpdateCenterLock(handler));
		assertEquals(UIUtils.getUIString("ERR_NoWriteAccess"), handler.error);
	}

	@Test
	public void secondUpdateCenterRefusedWhileFirstRuns() throws Exception {
		File home = tmp.newFolder();
		File release = tmp.newFolder();
		TestProvider first = new TestProvider(home, release);
		RecordingHandler handler = new RecordingHandler();
		assertTrue(first.tryUpdateCenterLock(handler));
		assertNull(handler.error);

		// Same home and release folders as the first provider, which still holds its lock.
		assertFalse(new TestProvider(home, release).tryUpdateCenterLock(handler));
		assertEquals(UIUtils.getUIString("ERR_AlreadyStarted"), handler.error);

		// Once the first lock is released, a fresh provider on the same folders succeeds, showing
		// the refusal came from the held lock.
		first.releaseUpdateCenterLock();
		assertTrue(new TestProvider(home, release).tryUpdateCenterLock(new RecordingHandler()));
	}

	@Test
	public void startRefusedWhileSkinCreatorRuns() throws Exception {
		File release = tmp.newFolder();
		// The file lock stays held for the whole try block and is released when the block closes
		// it.
		try (RandomAccessFile skinCreator = new RandomAccessFile(new File(release, "device-editor.lock"), "rw");
				FileLock lock = skinCreator.getChannel().lock()) {
			RecordingHandler handler = new RecordingHandler();
			assertFalse(new TestProvider(tmp.newFolder(), release).tryUpdateCenterLock(handler));
			assertEquals(UIUtils.getUIString("ERR_SkinCreatorStarted"), handler.error);
		}
	}

	public interface DeviceManagerMBean {
		void closeDeviceManager();
	}

	@Test
	public void lockingDeviceManagerClosesTheRunningOne() throws Exception {
		File release = tmp.newFolder();
		File portFile = new File(release, "registry.port");
		int port;
		// Binding port 0 yields a free port number; the socket is closed so the registry can bind
		// that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		LocateRegistry.createRegistry(port);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		AtomicBoolean closed = new AtomicBoolean();
		ObjectName name = new ObjectName(mbs.getDefaultDomain() + ":object=DeviceManager");
		// The lambda only flips closed, so the test can tell whether the operation was invoked
		// through the connector.
		mbs.registerMBean(new StandardMBean((DeviceManagerMBean) () -> closed.set(true), DeviceManagerMBean.class), name);
		// The context name testContext and the port must match the arguments given to the provider
		// below.
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/testContext"), null, mbs);
		server.start();
		// the standalone provider is built as UpdateCenterStandaloneFrame.create builds it, without its window
		Constructor<?> standalone = Class.forName(UpdateCenterStandaloneFrame.class.getName() + "$UpdateCenterProviderStandalone")
				.getDeclaredConstructor(File.class, File.class, String.class, File.class, String.class);
		standalone.setAccessible(true);
		UpdateCenterProvider provider = (UpdateCenterProvider) standalone.newInstance(tmp.newFolder(), release, "localhost", portFile, "testContext");
		try {
			// no port file: nothing to close, the lock is still taken
			assertTrue(provider.lockDeviceManager(new RecordingHandler()));
			assertFalse(closed.get());
			provider.releaseDeviceManagerLock();

			// The port is written as ASCII decimal digits, for example "1099".
			Files.write(portFile.toPath(), Integer.toString(port).getBytes("US-ASCII"));
			assertTrue(provider.lockDeviceManager(new RecordingHandler()));
			assertTrue(closed.get());
			provider.releaseDeviceManagerLock();
		} finally {
			// Stopping the connector and unregistering the MBean keeps the platform MBean server
			// free of it for later tests.
			server.stop();
			mbs.unregisterMBean(name);
		}
	}
}
